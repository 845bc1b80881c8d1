/*
 * Overlay session state, whose id, device name and message may be null.
 */
package pt.soldeto.app.core

data class OverlaySessionEvent(
    val active: Boolean,
    val sessionId: String?,
    val deviceName: String?,
    val message: String?
)
