/*
 * Links a device through the device API. The request pairs the manager's current
 * selectedOverlayPlatform with the given fingerprint, so the result depends on that value at call
 * time.
 */
package pt.soldeto.app.overlay

import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.LinkDeviceRequest
import pt.soldeto.app.network.LinkDeviceResponse

internal suspend fun FloatingOverlayManager.fetchLinkDeviceResponse(authorization: String, deviceFingerprint: String): LinkDeviceResponse {
        return ApiClient.deviceApi.linkDevice(authorization, LinkDeviceRequest(selectedOverlayPlatform, deviceFingerprint))
    }
