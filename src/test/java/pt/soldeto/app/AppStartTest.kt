/*
 * Launches MainActivity under Robolectric and checks which screen it opens on. With nothing saved,
 * it must show the login screen with its invalid-login text and the account button, and the
 * notification channel named by SoldeToApplication.DRIVING_CHANNEL_ID must be registered. With a
 * token saved through SessionStorage, it must show the home screen with logout and no active
 * drive. The init block touches TestBackend.url, which starts the backend stub once and stores its
 * address as a system property.
 */
package pt.soldeto.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.soldeto.app.storage.SessionStorage

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    init {
        TestBackend.url
    }

    @Test
    fun startsOnTheLoginScreenAndCreatesTheDrivingChannel() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(context.getString(R.string.login)).assertExists()
            compose.onNodeWithText(context.getString(R.string.login_invalid)).assertExists()
            compose.onNodeWithText("Criar conta").assertExists()
            val manager = context.getSystemService(NotificationManager::class.java)
            // The channel must already exist right after launch, before any drive is started.
            assertNotNull(manager.getNotificationChannel(SoldeToApplication.DRIVING_CHANNEL_ID))
        }
    }

    @Test
    fun startsOnTheHomeScreenWithAStoredToken() {
        val driver = TestBackend.newDriver()
        // The login is saved before launch, so it is present when the activity first starts.
        SessionStorage.saveLogin(context, driver.token, driver.email)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(context.getString(R.string.logout)).assertExists()
            compose.onNodeWithText(context.getString(R.string.no_active_drive)).assertExists()
        }
    }
}
