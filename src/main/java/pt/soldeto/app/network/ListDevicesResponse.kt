/*
 * Reply with a success flag, optional message and a device list that defaults to empty.
 */
package pt.soldeto.app.network

data class ListDevicesResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val devices: List<DeviceDto> = emptyList(),
)
