package pt.soldeto.app.overlay

import android.content.Context
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.RenameDeviceRequest
import pt.soldeto.app.network.RenameDeviceResponse

/**
 * Names the device after the platform chosen on the overlay, read from selectedOverlayPlatform at
 * call time.
 */
internal suspend fun FloatingOverlayManager.renameDevice(authorization: String, deviceId: String, context: Context): RenameDeviceResponse {
    return ApiClient.deviceApi.renameDevice(authorization, deviceId, RenameDeviceRequest(selectedOverlayPlatform))
}
