/*
 * Request to end a session: sessionId must be given, and endReason defaults to "manual".
 */
package pt.soldeto.app.network

data class FinishSessionRequest(
    val sessionId: String,
    val endReason: String = "manual"
)
