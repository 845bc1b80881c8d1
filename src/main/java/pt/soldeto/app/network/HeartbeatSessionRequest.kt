/*
 * Heartbeat request carrying an optional sessionId that defaults to null.
 */
package pt.soldeto.app.network

data class HeartbeatSessionRequest(
    val sessionId: String? = null
)
