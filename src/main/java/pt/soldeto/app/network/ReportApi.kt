/*
 * Retrofit call that creates an inspection report; the caller supplies the full Authorization
 * header value.
 */
package pt.soldeto.app.network

import retrofit2.http.Header
import retrofit2.http.POST

interface ReportApi {
    @POST("reports/inspection")
    suspend fun createInspectionReport(
        @Header("Authorization") authorization: String
    ): InspectionReportResponse
}
