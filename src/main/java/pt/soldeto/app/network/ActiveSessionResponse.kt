/*
 * Active-session reply with ok and active flags, an optional message and session details.
 */
package pt.soldeto.app.network

data class ActiveSessionResponse(
    val ok: Boolean = false,
    val active: Boolean = false,
    val message: String? = null,
    val session: DrivingSessionDto? = null
)
