/*
 * Calls each ApiClient service directly against the in-memory backend stub and checks both its
 * normal reply and its main error status. The httpStatus helper turns a call into a number: 200
 * when the call returns, or the code of the HttpException that Retrofit throws for a non-2xx
 * reply. Expected failures can therefore be asserted as plain integers. Each test registers a
 * fresh driver through TestBackend. Its random email keeps the tests apart, even though the stub
 * keeps all drivers, tokens, devices and sessions for the life of the JVM.
 */
package pt.soldeto.app

import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.FinishSessionRequest
import pt.soldeto.app.network.HeartbeatSessionRequest
import pt.soldeto.app.network.LinkDeviceRequest
import pt.soldeto.app.network.LoginRequest
import pt.soldeto.app.network.RegisterRequest
import pt.soldeto.app.network.RenameDeviceRequest
import pt.soldeto.app.network.StartSessionRequest
import retrofit2.HttpException

/** Every ApiClient interface against the backend stub, with its main error reply. */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    /**
     * Touching the object starts the stub, unless soldeto.api.url is already set, before the first
     * ApiClient call in this class.
     */
    init {
        TestBackend.url
    }

    /**
     * Only HttpException is caught; an IOException or any other error propagates and fails the
     * test.
     */
    private fun httpStatus(call: suspend () -> Unit): Int = runBlocking {
        try {
            call()
            200
        } catch (error: HttpException) {
            error.code()
        }
    }

    @Test
    fun authRegistersOnceAndChecksThePin() = runBlocking {
        val driver = TestBackend.newDriver()
        // This request reuses the email of the driver just created, so the stub's case-insensitive
        // email check answers 409.
        val again = RegisterRequest("Rui", "Costa", driver.email, "654321", "1/2021", "2031-01-01", "pt")
        assertEquals(409, httpStatus { ApiClient.authApi.register(again) })
        // A new email with a blank first name fails the stub's required-field check, which answers
        // 400.
        assertEquals(400, httpStatus { ApiClient.authApi.register(again.copy(email = "x@example.pt", firstName = "")) })
        // The stub matches email and password together, so a known email with the wrong PIN gives
        // 401.
        assertEquals(401, httpStatus { ApiClient.authApi.login(LoginRequest(driver.email, "000000", "f")) })

        val login = ApiClient.authApi.login(LoginRequest(driver.email, driver.pin, "f"))
        assertTrue(login.ok)
        // The card number comes from the registration done in TestBackend.newDriver, not from the
        // request above.
        assertEquals("12345678/2020", login.driver?.tvdeCardNumber)
    }

    @Test
    fun profileNeedsAKnownToken() = runBlocking {
        val driver = TestBackend.newDriver()
        assertEquals(driver.email, ApiClient.profileApi.getProfile(driver.auth).driver?.email)
        // The stub strips "Bearer " and looks the rest up among issued tokens; an unknown token
        // gives 401.
        assertEquals(401, httpStatus { ApiClient.profileApi.getProfile("Bearer unknown") })
    }

    @Test
    fun devicesLinkOncePerFingerprintAndRenameOnlyOwnOnes() = runBlocking {
        val driver = TestBackend.newDriver()
        val id = TestBackend.linkDevice(driver, "Uber", "phone-1")
        // Linking the same fingerprint again returns the existing device and ignores the new name
        // "Other", which is why the list below holds one entry.
        assertEquals(id, ApiClient.deviceApi.linkDevice(driver.auth, LinkDeviceRequest("Other", "phone-1")).device?.id)
        assertEquals("Bolt", ApiClient.deviceApi.renameDevice(driver.auth, id, RenameDeviceRequest("Bolt")).device?.deviceName)
        assertEquals(listOf("Bolt"), ApiClient.deviceApi.listDevices(driver.auth).devices.map { it.deviceName })

        val stranger = TestBackend.newDriver()
        // The stub looks a device up by id and owner together, so a rename by another driver finds
        // nothing and gets 404.
        assertEquals(404, httpStatus { ApiClient.deviceApi.renameDevice(stranger.auth, id, RenameDeviceRequest("Mine")) })
    }

    @Test
    fun sessionsOpenOneAtATimeAndCountInTheLast24Hours() = runBlocking {
        val driver = TestBackend.newDriver()
        val deviceId = TestBackend.linkDevice(driver, "Uber", "phone-1")
        val api = ApiClient.sessionApi
        // An unknown device id is rejected with 404 before the stub checks for an open session.
        assertEquals(404, httpStatus { api.startSession(driver.auth, StartSessionRequest("no-such-device", "Uber")) })

        val session = api.startSession(driver.auth, StartSessionRequest(deviceId, "Uber")).session!!
        // The driver already has an open session, so a second start gets 409 even with another
        // platform.
        assertEquals(409, httpStatus { api.startSession(driver.auth, StartSessionRequest(deviceId, "Bolt")) })
        assertTrue(api.heartbeatSession(driver.auth, HeartbeatSessionRequest(session.id)).active)
        assertEquals(session.id, api.getActiveSession(driver.auth).session?.id)

        // Duration.seconds counts whole seconds, so the sleep of just over one second makes the
        // duration at least 1.
        Thread.sleep(1100)
        val finished = api.finishSession(driver.auth, FinishSessionRequest(session.id!!)).session!!
        // No endReason is sent, so the stub fills in "manual".
        assertEquals("manual", finished.endReason)
        assertTrue(finished.durationSeconds!! >= 1)
        // The session is no longer open, so finishing it again finds nothing and gives 404.
        assertEquals(404, httpStatus { api.finishSession(driver.auth, FinishSessionRequest(session.id!!)) })
        assertFalse(api.getActiveSession(driver.auth).active)

        val last24 = api.getLast24Hours(driver.auth)
        assertEquals(finished.durationSeconds, last24.totalDrivingSeconds)
        // Rest is the 24 h window of 86,400 s minus driving; for example, 1 s driven leaves 86,399
        // s.
        assertEquals(86_400 - last24.totalDrivingSeconds, last24.totalRestSeconds)
        assertEquals(listOf(session.id), last24.sessions.map { it.id })
    }

    @Test
    fun inspectionReportCarriesTheTextAndItsPdf() = runBlocking {
        val driver = TestBackend.newDriver()
        val report = ApiClient.reportApi.createInspectionReport(driver.auth).report!!
        assertTrue(report.officialText!!.contains("Ana Silva"))
        assertEquals("application/pdf", report.pdf?.mimeType)
        // The PDF arrives as Base64; once decoded, its first four bytes must be the PDF header.
        assertEquals("%PDF", String(Base64.getDecoder().decode(report.pdf!!.base64)).take(4))
        assertEquals(401, httpStatus { ApiClient.reportApi.createInspectionReport("Bearer unknown") })
    }

    @Test
    fun publicCallsReadTheStubData() = runBlocking {
        val promotions = ApiClient.publicApi.getActivePromotions()
        // These values come from the promotions.json and app-update.json files that the stub reads
        // from its data directory; only promotion entries with "active" set to true are returned.
        assertEquals(listOf("Carregamentos mais baratos"), promotions.homeCards.map { it.title })
        assertEquals("Ver oficinas", promotions.popup?.ctaText)
        assertEquals("1.0.0", ApiClient.publicApi.getPublicAppUpdate().latestVersion)
        // The stub answers 404 for any channel that has no key in app-update.json.
        assertEquals(404, httpStatus { ApiClient.publicApi.getPublicAppUpdate("nightly") })
    }
}
