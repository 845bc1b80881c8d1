/*
 * Gathers one inspection report: report metadata, the driver, a time window with its duration, the
 * listed driving sessions, official text and an optional PDF.
 */
package pt.soldeto.app.network

data class InspectionReportDto(
    val reportNumber: String? = null,
    val generatedAt: String? = null,
    val timezone: String? = null,
    val driver: InspectionDriverDto? = null,
    val windowStart: String? = null,
    val windowEnd: String? = null,
    val windowDuration: String? = null,
    val lastSyncAt: String? = null,
    val totalDrivingSeconds: Long = 0,
    val totalRestSeconds: Long = 0,
    val sessions: List<DrivingSessionDto> = emptyList(),
    val officialText: String? = null,
    val pdf: InspectionPdfDto? = null,
)
