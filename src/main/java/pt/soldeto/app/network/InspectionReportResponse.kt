/*
 * Wraps an inspection report reply with a success flag, a nullable report and a message.
 */
package pt.soldeto.app.network

data class InspectionReportResponse(
    val ok: Boolean = false,
    val report: InspectionReportDto? = null,
    val message: String? = null,
)
