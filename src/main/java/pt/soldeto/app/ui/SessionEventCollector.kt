/*
 * Acts as a FlowCollector that copies each overlay session event into three Compose state holders,
 * so collecting a flow with it drives the UI. An active event with a non-blank session id stores
 * the id and a driving status, and any other event clears the id. The device name is updated on
 * its own, and only when the event carries one.
 */
package pt.soldeto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import pt.soldeto.app.R
import pt.soldeto.app.core.OverlaySessionEvent

class SessionEventCollector(
    private val context: Context,
    private val activeSessionId: MutableState<String>,
    private val drivingStatus: MutableState<String>,
    private val currentDeviceName: MutableState<String>,
) : FlowCollector<OverlaySessionEvent> {
    override suspend fun emit(event: OverlaySessionEvent) {
        // An event marked active but with a null or blank session id takes the else branch and is
        // treated as no active drive.
        if (event.active && !event.sessionId.isNullOrBlank()) {
            activeSessionId.value = event.sessionId
            // The event's own message wins; otherwise the localized drive text is filled with the
            // device name, or the fallback name when it is null.
            drivingStatus.value = event.message ?: context.getString(
                R.string.drive_active,
                event.deviceName ?: context.getString(R.string.device_fallback),
            )
        } else {
            activeSessionId.value = ""
            drivingStatus.value = event.message ?: context.getString(R.string.no_active_drive)
        }

        // A null or blank name leaves the previous value, so an ending event without a device
        // keeps the last known name.
        if (!event.deviceName.isNullOrBlank()) {
            currentDeviceName.value = event.deviceName
        }
    }
}
