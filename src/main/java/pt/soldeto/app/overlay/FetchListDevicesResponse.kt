/*
 * Returns the device API's device list for this authorization, without transforming the response.
 */
package pt.soldeto.app.overlay

import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.ListDevicesResponse

internal suspend fun fetchListDevicesResponse(authorization: String): ListDevicesResponse {
    return ApiClient.deviceApi.listDevices(authorization)
}
