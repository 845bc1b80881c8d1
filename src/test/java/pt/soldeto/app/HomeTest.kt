/*
 * Drives the home screen of a logged-in driver through MainActivity, with the backend stub
 * answering its calls. Before each test a fresh driver is registered and its token saved, so the
 * activity opens logged in. Helpers find text on screen, click a node after scrolling to it, and
 * record one finished session on a newly linked device straight through ApiClient. Replies arrive
 * asynchronously, so checks on loaded content go through waitFor, which idles the main looper
 * until the text appears. Intents the activity starts are read back from Robolectric's shadow
 * application.
 */
package pt.soldeto.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.soldeto.app.core.OverlaySessionBus
import pt.soldeto.app.core.OverlaySessionEvent
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.FinishSessionRequest
import pt.soldeto.app.network.StartSessionRequest
import pt.soldeto.app.storage.SessionStorage
import pt.soldeto.app.ui.formatDuration

/** The home screen of a logged-in driver, through MainActivity against the backend stub. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var driver: TestBackend.Driver

    init {
        TestBackend.url
    }

    @Before
    fun logIn() {
        driver = TestBackend.newDriver()
        SessionStorage.saveLogin(context, driver.token, driver.email)
    }

    /**
     * Collects all matching nodes instead of asserting on one, so it returns false while content
     * is still loading and does not throw when several nodes match.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Scrolls before clicking, so a node outside the visible area can still be pressed.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Each name gets its own fingerprint, so each call links a new device instead of reusing an
     * earlier one.
     */
    private fun driveOnce(deviceName: String) = runBlocking {
        val deviceId = TestBackend.linkDevice(driver, deviceName, "phone-$deviceName")
        val session = ApiClient.sessionApi.startSession(driver.auth, StartSessionRequest(deviceId, "Uber")).session!!
        ApiClient.sessionApi.finishSession(driver.auth, FinishSessionRequest(session.id!!))
    }

    @Test
    fun aPublishedSessionEventShowsAsTheDrivingStatus() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The event is published straight on the bus; no session exists on the backend.
            OverlaySessionBus.publish(OverlaySessionEvent(active = true, sessionId = "s-1", deviceName = "Bolt", message = null))
            waitFor { shows(context.getString(R.string.drive_active, "Bolt")) }
            compose.onNodeWithText("${context.getString(R.string.current_phone)}: Bolt").assertExists()
        }
    }

    @Test
    fun last24HoursShowsTheStubSummary() {
        driveOnce("Uber")
        ActivityScenario.launch(MainActivity::class.java).use {
            click(context.getString(R.string.last_24))
            // Fetched again only to build the expected text; the single session is already
            // finished, so its totals no longer change with time.
            val summary = runBlocking { ApiClient.sessionApi.getLast24Hours(driver.auth) }
            assertEquals(1, summary.sessions.size)
            waitFor {
                // The last argument, 1, is the session count expected in the summary text.
                shows(context.getString(R.string.last_24_summary_text, formatDuration(summary.totalDrivingSeconds), formatDuration(summary.totalRestSeconds), 1))
            }
        }
    }

    @Test
    fun inspectionReportSavesThePdfShowsItAndShares() {
        driveOnce("Minivan")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click(context.getString(R.string.inspection_report))
            waitFor { shows(context.getString(R.string.report_title)) }
            compose.onNodeWithText("Ana Silva").assertExists()
            compose.onNodeWithText("Minivan").assertExists()

            // single() also checks that exactly one PDF was written to the inspection-reports
            // folder under filesDir.
            val pdf = File(context.filesDir, "inspection-reports").listFiles()!!.single()
            // Checks the first four bytes so that the file is known to hold decoded PDF, not the
            // Base64 text.
            assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())

            click(context.getString(R.string.share_pdf))
            // The chooser wraps the real share intent, whose type and stream are checked inside
            // it; the stream must be a content URI under the app's file provider, not a file path.
            scenario.onActivity { activity ->
                val chooser = shadowOf(activity.application).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals("application/pdf", share.type)
                val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
                assertEquals("content://pt.soldeto.app.fileprovider/inspection_reports/${pdf.name}", uri.toString())
            }

            click(context.getString(R.string.back))
            compose.onNodeWithText(context.getString(R.string.report_generated)).assertExists()
        }
    }

    @Test
    fun promotionCardOpensItsNormalizedAddress() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor { shows("Carregamentos mais baratos") }
            click("Saber mais")
            scenario.onActivity { activity ->
                val view = shadowOf(activity.application).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, view.action)
                // The expected address has a scheme, as normalizePromotionUrl gives for an address
                // without one.
                assertEquals("https://energia.example.pt/tvde", view.dataString)
            }
        }
    }

    @Test
    fun withoutAStoredTokenTheLoadersAskForANewLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The token is cleared after launch, so the home screen is already showing when both
            // loaders run without it.
            SessionStorage.clearToken(context)
            click(context.getString(R.string.last_24))
            click(context.getString(R.string.inspection_report))
            // Both the 24-hour summary and the report must show the session-not-found text, so two
            // nodes are awaited.
            waitFor { compose.onAllNodes(hasText(context.getString(R.string.session_not_found))).fetchSemanticsNodes().size == 2 }
            // Neither request succeeds, so the reports folder must be missing or empty.
            assertTrue(File(context.filesDir, "inspection-reports").listFiles().isNullOrEmpty())
        }
    }
}
