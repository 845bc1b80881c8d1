/*
 * Result of finishing a session: ok defaults to false, while message and session default to null.
 */
package pt.soldeto.app.network

data class FinishSessionResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val session: DrivingSessionDto? = null
)
