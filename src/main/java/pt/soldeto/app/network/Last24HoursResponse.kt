/*
 * Holds a time window's driving and rest totals plus its individual driving sessions.
 */
package pt.soldeto.app.network

/**
 * Every field has a default: false, null, zero or an empty list.
 */
data class Last24HoursResponse(
    val ok: Boolean = false,
    val timezone: String? = null,
    val windowStart: String? = null,
    val windowEnd: String? = null,
    val windowDuration: String? = null,
    val totalDrivingSeconds: Long = 0,
    val totalRestSeconds: Long = 0,
    val sessions: List<DrivingSessionDto> = emptyList(),
    val message: String? = null,
)
