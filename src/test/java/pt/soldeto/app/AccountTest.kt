/*
 * Robolectric tests that launch MainActivity and drive its Compose screens by visible text against
 * a test backend. They reach the backend only through TestBackend: its url is read before each
 * test, and newDriver gives an existing account. Network results are awaited by polling waitFor
 * with shows, while checks of state already on screen use assertExists or SessionStorage directly.
 */
package pt.soldeto.app

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.soldeto.app.storage.SessionStorage

/** Register, log in and log out through MainActivity against the backend stub. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * JUnit creates a new instance for each test, so TestBackend.url is read before every test.
     */
    init {
        TestBackend.url
    }

    private fun text(id: Int) = context.getString(id)

    /**
     * Returns a boolean instead of failing, which lets waitFor poll it until the backend answers.
     */
    private fun SemanticsNodeInteractionsProvider.shows(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Finds the editable field that carries the label text, scrolls it into view, and types into
     * it.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)

    private fun registerOnScreen(email: String) {
        compose.onNodeWithText("Criar conta").performClick()
        type("Nome", "Ana")
        type("Apelido", "Silva")
        type("Email", email)
        type("TVDE nº", "12345678")
        // Raw digits; the screen shows them as "12-05-2030", which is checked below.
        type("Expira em", "12052030")
        type("Senha", "123456")
        // The year button shows the chosen year, none yet.
        compose.onNode(hasClickAction() and hasText("")).performClick()
        // Picks 2020 in the year dialog and confirms it, which fills the last required field.
        compose.onNodeWithText("2020").performClick()
        compose.onNodeWithText(text(R.string.tvde_year_choose)).performClick()
        compose.onNodeWithText("12-05-2030").assertExists()
        // Registar is enabled only when every field is valid, so this click reaches the backend.
        compose.onNodeWithText("Registar").performScrollTo().performClick()
    }

    private fun login(email: String, pin: String) {
        type("Email", email)
        type("PIN", pin)
        compose.onNodeWithText(text(R.string.login)).performScrollTo().performClick()
    }

    @Test
    fun registersADriverOnceThenTheSameEmailGets409() {
        // A random UUID makes the first registration new on every run; the second registration
        // with the same email must then get 409.
        val email = "new-${UUID.randomUUID()}@example.pt"
        ActivityScenario.launch(MainActivity::class.java).use {
            registerOnScreen(email)
            waitFor { compose.shows(text(R.string.account_created)) }
            compose.onNodeWithText(text(R.string.back_login)).performClick()

            registerOnScreen(email)
            waitFor { compose.shows(text(R.string.http_409)) }
        }
    }

    @Test
    fun logsInToTheHomeAndLogsOutBackToLogin() {
        val driver = TestBackend.newDriver()
        ActivityScenario.launch(MainActivity::class.java).use {
            login(driver.email, driver.pin)
            // The logout button appears only on the home screen, so seeing it means the login
            // succeeded.
            waitFor { compose.shows(text(R.string.logout)) }
            assertEquals(driver.email, SessionStorage.getLastEmail(context))

            compose.onNodeWithText(text(R.string.logout)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.login_invalid)).assertExists()
            assertNull(SessionStorage.getToken(context))
            // The email that logged in last is offered on the login screen.
            compose.onNodeWithText(driver.email).assertExists()
        }
    }

    @Test
    fun aWrongPinShowsThe401Text() {
        val driver = TestBackend.newDriver()
        ActivityScenario.launch(MainActivity::class.java).use {
            // "000000" has 6 characters, so the button is enabled and the wrong PIN reaches the
            // server.
            login(driver.email, "000000")
            waitFor { compose.shows(text(R.string.http_401)) }
            assertNull(SessionStorage.getToken(context))
        }
    }
}
