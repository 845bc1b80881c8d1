/*
 * Process-wide shared flow that carries overlay session events from publishers to collectors.
 */
package pt.soldeto.app.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object OverlaySessionBus {

    /**
     * Replay of one gives late collectors the latest event, and the extra buffer lets tryEmit
     * avoid suspending.
     */
    private val _events = MutableSharedFlow<OverlaySessionEvent>(
        replay = 1,
        extraBufferCapacity = 8
    )

    val events: SharedFlow<OverlaySessionEvent> = _events.asSharedFlow()

    fun publish(event: OverlaySessionEvent) {
        _events.tryEmit(event)
    }
}
