/*
 * Driving session record in which every field is nullable; start and end times are plain strings,
 * and both second counts are nullable Long values.
 */
package pt.soldeto.app.network

data class DrivingSessionDto(
    val id: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val platform: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val status: String? = null,
    val endReason: String? = null,
    val durationSeconds: Long? = null,
    val elapsedSeconds: Long? = null
)
