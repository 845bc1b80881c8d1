/*
 * Stores the event's session id and then redraws from its active flag; a null id also ends the
 * finish-button pulse loop.
 */
package pt.soldeto.app.overlay

import pt.soldeto.app.core.OverlaySessionEvent

internal fun FloatingOverlayManager.handleOverlaySessionEvent(payload: OverlaySessionEvent) {
        activeSessionId = payload.sessionId
        updateVisualState(payload.active)
    }
