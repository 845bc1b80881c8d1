/*
 * Holds a heartbeat reply: flags default to false and the message and session to null.
 */
package pt.soldeto.app.network

data class HeartbeatSessionResponse(
    val ok: Boolean = false,
    val active: Boolean = false,
    val message: String? = null,
    val session: DrivingSessionDto? = null,
)
