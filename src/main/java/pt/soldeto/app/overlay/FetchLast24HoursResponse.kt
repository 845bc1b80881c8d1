/*
 * Returns the session API's last-24-hours response for this authorization value, adding no
 * handling of its own.
 */
package pt.soldeto.app.overlay

import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.Last24HoursResponse

internal suspend fun fetchLast24HoursResponse(authorization: String): Last24HoursResponse {
    return ApiClient.sessionApi.getLast24Hours(authorization)
}
