/*
 * Start result: a success flag, an optional message and the session, when present.
 */
package pt.soldeto.app.network

data class StartSessionResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val session: DrivingSessionDto? = null
)
