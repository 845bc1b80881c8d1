/*
 * Tests the floating driving buttons, from the home screen's show button through the service to
 * the overlay window, against the backend stub. Each test grants the draw-over-apps permission
 * through ShadowSettings and logs in a fresh driver. showOverlayFromHome presses the show button
 * and takes the service intent that Robolectric records instead of running. It then builds and
 * starts FloatingOverlayService by hand and waits for an enabled Start button. Overlay buttons are
 * found among the views held by Robolectric's window manager and pressed with raw touch events;
 * backend state is then read back through ApiClient.
 */
package pt.soldeto.app

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.StartSessionRequest
import pt.soldeto.app.overlay.FloatingOverlayManager
import pt.soldeto.app.overlay.FloatingOverlayService
import pt.soldeto.app.storage.SessionStorage

/** The floating driving button: the home's show button, its service and the overlay against the stub. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val windowManager get() = context.getSystemService(WindowManager::class.java)
    private lateinit var driver: TestBackend.Driver

    init {
        TestBackend.url
    }

    @Before
    fun logIn() {
        // Granted before each test, since the show flow expects the permission-enabled text; the
        // last test revokes it.
        ShadowSettings.setCanDrawOverlays(true)
        driver = TestBackend.newDriver()
        SessionStorage.saveLogin(context, driver.token, driver.email)
    }

    /** The overlay's box is the window whose root is a LinearLayout (the activity's is its DecorView). */
    private fun overlayButtons(): List<Button> =
        Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<LinearLayout>().flatMap { box ->
            (0 until box.childCount).map { box.getChildAt(it) as Button }
        }

    /** Contains, since the Finish button's text flashes between ")))" and "(((" every 30 s. */
    private fun overlayButton(label: String): Button? = overlayButtons().firstOrNull { it.text.contains(label) }

    /** The overlay's buttons take touches (a press and release without moving), not clicks. */
    private fun tap(view: View) {
        // Both events use downTime 0 and the point (0, 0); the up event's eventTime of 50 makes a
        // short press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Presses the home's show button and runs the service it started. */
    private fun showOverlayFromHome() {
        compose.onNodeWithText(context.getString(R.string.overlay_permission_enabled)).assertExists()
        compose.onNodeWithText(context.getString(R.string.overlay_show_button)).performScrollTo().performClick()
        // Robolectric records a started service instead of running it, so the intent is taken from
        // the application's shadow.
        val started = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(FloatingOverlayService::class.java.name, started.component?.className)
        // create() and then startCommand(0, 1) run the service lifecycle by hand; get() returns
        // the service instance.
        val service = Robolectric.buildService(FloatingOverlayService::class.java, started).create().startCommand(0, 1).get()

        // startCommand must have posted a foreground notification on the driving channel.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(SoldeToApplication.DRIVING_CHANNEL_ID, notification.channelId)
        compose.onNodeWithText(context.getString(R.string.overlay_service_running)).assertExists()
        // Loops the main thread until the overlay holds an enabled Start button, so the service's
        // pending backend replies are handled.
        waitFor { overlayButton(context.getString(R.string.overlay_start))?.isEnabled == true }
    }

    @Test
    fun startWithBoltThenFinishFollowsTheBackendAndTheHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            showOverlayFromHome()
            // Taps Start and then the Bolt button; the wait ends once a Finish button appears.
            tap(overlayButton(context.getString(R.string.overlay_start))!!)
            tap(overlayButton("Bolt")!!)
            waitFor { overlayButton(context.getString(R.string.overlay_finish)) != null }

            val active = runBlocking { ApiClient.sessionApi.getActiveSession(driver.auth) }
            assertTrue(active.active)
            assertEquals("Bolt", active.session?.platform)
            // single() also checks that this driver has exactly one linked device, named after the
            // chosen platform.
            val device = runBlocking { ApiClient.deviceApi.listDevices(driver.auth) }.devices.single()
            assertEquals("Bolt", device.deviceName)
            // The session must point at that same device.
            assertEquals(device.id, active.session?.deviceId)
            // The home screen must show the drive started from the overlay.
            waitFor { shows(context.getString(R.string.drive_active, "Bolt")) }

            tap(overlayButton(context.getString(R.string.overlay_finish))!!)
            waitFor { overlayButton(context.getString(R.string.overlay_start)) != null }
            assertFalse(runBlocking { ApiClient.sessionApi.getActiveSession(driver.auth) }.active)
            // Formatted with an empty argument and matched as a substring, so the check holds
            // whatever value fills that place on screen.
            val finished = context.getString(R.string.drive_finished, "")
            waitFor { compose.onAllNodes(hasText(finished, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aSessionOfAnotherDeviceLocksStartAfterASync() {
        ActivityScenario.launch(MainActivity::class.java).use {
            showOverlayFromHome()
            // A session is started on another device of the same driver, straight through
            // ApiClient rather than through the overlay.
            runBlocking {
                val otherDevice = TestBackend.linkDevice(driver, "Tablet", "another-phone")
                ApiClient.sessionApi.startSession(driver.auth, StartSessionRequest(otherDevice, "Uber"))
            }
            waitFor {
                // Each round moves the main looper's clock 2 s forward, so work the overlay
                // scheduled for later can run; the loop ends once Start is disabled.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                overlayButton(context.getString(R.string.overlay_start))?.isEnabled == false
            }
        }
    }

    @Test
    fun withoutThePermissionShowAddsNoWindow() {
        // Overrides the grant made in @Before, for this test only.
        ShadowSettings.setCanDrawOverlays(false)
        // The manager is used directly, without the activity or the service.
        FloatingOverlayManager(context).show()
        shadowOf(Looper.getMainLooper()).idle()
        // No activity was launched, so the window manager must hold no views at all.
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.isEmpty())
    }
}
