/*
 * Finishes a session through the session API, building the request from the session id and the
 * fixed string "manual".
 */
package pt.soldeto.app.overlay

import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.FinishSessionRequest
import pt.soldeto.app.network.FinishSessionResponse

internal suspend fun fetchFinishSessionResponse(authorization: String, sessionId: String): FinishSessionResponse {
    return ApiClient.sessionApi.finishSession(authorization, FinishSessionRequest(sessionId, "manual"))
}
