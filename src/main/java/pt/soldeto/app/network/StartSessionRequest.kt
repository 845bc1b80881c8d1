/*
 * Identifies the device that starts a session; the platform may be left null.
 */
package pt.soldeto.app.network

data class StartSessionRequest(
    val deviceId: String,
    val platform: String? = null
)
