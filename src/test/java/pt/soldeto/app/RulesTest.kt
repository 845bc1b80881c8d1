/*
 * Checks standalone helper functions one rule at a time: date typing and expiry conversion,
 * error-to-message mapping, report times in Lisbon, promotion address schemes, and where a Base64
 * PDF is saved. Each assertion pairs an input with the exact output expected.
 */
package pt.soldeto.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.soldeto.app.files.PdfStorage
import pt.soldeto.app.ui.formatDateInput
import pt.soldeto.app.ui.friendlyErrorMessage
import pt.soldeto.app.ui.lusoReportFormatHour
import pt.soldeto.app.ui.lusoReportFormatShortDate
import pt.soldeto.app.ui.normalizeExpiryDate
import pt.soldeto.app.ui.normalizePromotionUrl
import retrofit2.HttpException
import retrofit2.Response

/** The rules the jobs rest on, where a slip gives a wrong result without a screen noticing. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun expiryDateIsTypedAsDigitsAndSentOnlyWhenReal() {
        assertEquals("12-05", formatDateInput("1205"))
        // Input past the date is cut off; the trailing space and digits add nothing.
        assertEquals("12-05-2030", formatDateInput("12-05-2030 99"))
        assertEquals("2030-05-12", normalizeExpiryDate("12-05-2030"))
        // 31 February is not a real day, so the result is empty; a two-digit year also gives
        // empty.
        assertEquals("", normalizeExpiryDate("31-02-2030"))
        assertEquals("", normalizeExpiryDate("12-05-20"))
    }

    @Test
    fun errorsBecomeTheirMessages() {
        // Builds a Retrofit HttpException with the given status and an empty body.
        fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))
        assertEquals(context.getString(R.string.http_409), friendlyErrorMessage(context, http(409), R.string.account_failed))
        // A status without its own message, such as 418, gives the generic HTTP text; an exception
        // of no known kind gives the caller's fallback resource, as the last assertion shows.
        assertEquals(context.getString(R.string.http_unknown), friendlyErrorMessage(context, http(418), R.string.account_failed))
        assertEquals(context.getString(R.string.connection_error), friendlyErrorMessage(context, IOException(), R.string.account_failed))
        assertEquals(context.getString(R.string.account_failed), friendlyErrorMessage(context, IllegalStateException(), R.string.account_failed))
    }

    @Test
    fun reportTimesAreShownInLisbon() {
        // Summer time: 23:30 UTC is already the next day in Lisbon.
        assertEquals("02/07/2026", lusoReportFormatShortDate("2026-07-01T23:30:00Z"))
        assertEquals("00:30", lusoReportFormatHour("2026-07-01T23:30:00Z"))
        // A null or unparsable time is shown as a dash.
        assertEquals("—", lusoReportFormatHour(null))
        assertEquals("—", lusoReportFormatShortDate("ontem"))
    }

    @Test
    fun promotionAddressesGetAScheme() {
        assertEquals("", normalizePromotionUrl("  "))
        assertEquals("https://energia.example.pt", normalizePromotionUrl("energia.example.pt"))
        assertEquals("http://x.example.pt", normalizePromotionUrl("http://x.example.pt"))
    }

    @Test
    fun savedReportStaysInItsDirectory() {
        // The ../ parts of the name are dropped, so the file lands directly in inspection-reports;
        // the Base64 text decodes to the four bytes %PDF.
        val file = PdfStorage.saveBase64Pdf(context, "../../evil.pdf", "JVBERg==")
        assertEquals(File(context.filesDir, "inspection-reports/evil.pdf"), file)
        assertEquals("%PDF", file.readText())
    }
}
