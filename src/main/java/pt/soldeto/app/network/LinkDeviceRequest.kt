/*
 * Request body that names a device and gives its fingerprint for linking.
 */
package pt.soldeto.app.network

data class LinkDeviceRequest(
    val deviceName: String,
    val deviceFingerprint: String,
)
