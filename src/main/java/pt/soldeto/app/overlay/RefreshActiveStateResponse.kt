/*
 * Makes the same active-session request as getActiveSessionResponse and returns the response as it
 * is.
 */
package pt.soldeto.app.overlay

import pt.soldeto.app.network.ActiveSessionResponse
import pt.soldeto.app.network.ApiClient

internal suspend fun refreshActiveStateResponse(authorization: String): ActiveSessionResponse {
    return ApiClient.sessionApi.getActiveSession(authorization)
}
