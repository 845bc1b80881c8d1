/*
 * Rename result: a success flag, an optional message and an optional device.
 */
package pt.soldeto.app.network

data class RenameDeviceResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val device: DeviceDto? = null
)
