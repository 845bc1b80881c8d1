package pt.soldeto.app.overlay

import android.content.Context
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.StartSessionRequest
import pt.soldeto.app.network.StartSessionResponse

/**
 * Opens a session on the device for the platform chosen on the overlay.
 */
internal suspend fun FloatingOverlayManager.startSession(authorization: String, deviceId: String, context: Context): StartSessionResponse {
    return ApiClient.sessionApi.startSession(authorization, StartSessionRequest(deviceId, selectedOverlayPlatform))
}
