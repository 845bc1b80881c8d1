/*
 * Requests an inspection report from the server using the stored session token, saves the returned
 * base64 PDF to a file, and copies the report's fields into the Compose state holders the report
 * screen reads. Progress and failures are written only to reportStatus. The other states are
 * filled, and showReportScreen is set true, only when the response is ok, carries a report, and
 * that report has a non-blank PDF. Session rows are flattened into one newline-separated string of
 * pipe-separated fields. Any exception is turned into a status message by friendlyErrorMessage.
 */
package pt.soldeto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import pt.soldeto.app.R
import pt.soldeto.app.files.PdfStorage
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.storage.SessionStorage

/**
 * Must run in a coroutine. On every early return or failure, the state holders other than
 * reportStatus keep whatever values they held before.
 */
suspend fun generateInspectionReport(
    context: Context,
    reportStatus: MutableState<String>,
    reportPdfFile: MutableState<File?>,
    reportText: MutableState<String?>,
    reportNumberUi: MutableState<String>,
    reportGeneratedAtUi: MutableState<String>,
    reportTimezoneUi: MutableState<String>,
    reportWindowStartUi: MutableState<String>,
    reportWindowEndUi: MutableState<String>,
    reportWindowDurationUi: MutableState<String>,
    reportLastSyncAtUi: MutableState<String>,
    reportTotalDrivingSecondsUi: MutableState<Long>,
    reportTotalRestSecondsUi: MutableState<Long>,
    reportDriverFullNameUi: MutableState<String>,
    reportDriverTvdeCardNumberUi: MutableState<String>,
    reportDriverTvdeCardExpiresAtUi: MutableState<String>,
    reportSessionsLinesUi: MutableState<String>,
    showReportScreen: MutableState<Boolean>
) {
    reportStatus.value = context.getString(R.string.generating_report)

    try {
        val token = SessionStorage.getToken(context)
        // With no token the request is never sent.
        if (token.isNullOrBlank()) {
            reportStatus.value = context.getString(R.string.session_not_found)
            return
        }

        val response = ApiClient.reportApi.createInspectionReport("Bearer $token")

        val report = response.report

        if (response.ok && report != null) {
            val reportNumber = report.reportNumber ?: context.getString(R.string.report_no_number)
            // When the server gives no filename, the report number is used, so a number "R-12"
            // gives "R-12.pdf". If the number is also missing, the no-number string resource is
            // used instead.
            val filename = report.pdf?.filename ?: "$reportNumber.pdf"

            val base64 = report.pdf?.base64
            // Returning here skips the save and all state updates, so a previously shown PDF and
            // its fields stay in place.
            if (base64.isNullOrBlank()) {
                reportStatus.value = context.getString(R.string.report_no_pdf)
                return
            }

            val file = PdfStorage.saveBase64Pdf(
                context,
                filename,
                base64
            )

            reportPdfFile.value = file
            reportText.value = report.officialText ?: context.getString(R.string.report_no_text)

            reportNumberUi.value = report.reportNumber ?: ""
            reportGeneratedAtUi.value = report.generatedAt ?: ""
            reportTimezoneUi.value = report.timezone ?: "Europe/Lisbon"
            reportWindowStartUi.value = report.windowStart ?: ""
            reportWindowEndUi.value = report.windowEnd ?: ""
            reportWindowDurationUi.value = report.windowDuration ?: "24h00min"
            reportLastSyncAtUi.value = report.lastSyncAt ?: ""
            reportTotalDrivingSecondsUi.value = report.totalDrivingSeconds
            reportTotalRestSecondsUi.value = report.totalRestSeconds

            // Null and blank name parts are dropped before joining. A first name "Ana" with a null
            // last name gives "Ana", with no trailing space.
            reportDriverFullNameUi.value = listOfNotNull(
                report.driver?.firstName,
                report.driver?.lastName
            )
                .filter { it.isNotBlank() }
                .joinToString(" ")

            reportDriverTvdeCardNumberUi.value = report.driver?.tvdeCardNumber ?: ""
            reportDriverTvdeCardExpiresAtUi.value = report.driver?.tvdeCardExpiresAt ?: ""

            // One line per session: number|device|date|start|end|duration
            reportSessionsLinesUi.value = report.sessions.mapIndexed { index, session ->
                val deviceName = session.deviceName ?: "—"
                // Prefers durationSeconds, then elapsedSeconds, and falls back to 0 when both are
                // null.
                val durationSeconds = session.durationSeconds ?: session.elapsedSeconds ?: 0L

                // Numbering starts at 1. A second session with no device name begins "2|—|",
                // followed by its date, start hour, end hour and duration.
                listOf(
                    (index + 1).toString(),
                    deviceName,
                    lusoReportFormatShortDate(session.startedAt),
                    lusoReportFormatHour(session.startedAt),
                    lusoReportFormatHour(session.endedAt),
                    lusoReportFormatDuration(durationSeconds)
                ).joinToString("|")
            }.joinToString("\n")

            reportStatus.value = context.getString(R.string.report_generated)
            // Set last, after every field is filled, so the report screen opens with complete
            // data.
            showReportScreen.value = true
        } else {
            reportStatus.value = response.message ?: context.getString(R.string.report_failed)
        }
    } catch (e: Exception) {
        // Also covers failures from reading the token and from saving the PDF, not only from the
        // network call.
        reportStatus.value = friendlyErrorMessage(context, e, R.string.report_error)
    }
}
