/*
 * Reply to a link request with a success flag, optional message and the device.
 */
package pt.soldeto.app.network

data class LinkDeviceResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val device: DeviceDto? = null,
)
