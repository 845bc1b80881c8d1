/*
 * Holds the new name used when renaming a device.
 */
package pt.soldeto.app.network

data class RenameDeviceRequest(
    val deviceName: String
)
