/*
 * Provides the login button's pieces: labels for a suggestion and for the button, the suspend
 * login call that stores the session, and a mapping from failures to resource texts. performLogin
 * moves isLoading and loginStatus from start to finish, and any thrown error ends in
 * friendlyErrorMessage.
 */
package pt.soldeto.app.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.IOException
import pt.soldeto.app.R
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.LoginRequest
import pt.soldeto.app.storage.SessionStorage
import retrofit2.HttpException

@Composable
internal fun LoginSuggestionLabel(suggestion: String) {
    Text(text = suggestion, color = LusoBlueDark)
}

@Composable
internal fun LoginScreenButtonLabel(isLoading: Boolean) {
    if (isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
    } else {
        Text(stringResource(R.string.login))
    }
}

/**
 * Logs in with the typed email and PIN from this phone (its ANDROID_ID, or the same fallback the
 * overlay uses). On success the token and email are stored and onLoginSuccess is called.
 */
internal suspend fun performLogin(
    context: Context,
    onLoginSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    loginStatus: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>
) {
    // isLoading is set before the request so the button label shows a spinner during the call.
    isLoading.value = true
    loginStatus.value = context.getString(R.string.logging_in)

    try {
        val typedEmail = email.value.trim()
        val deviceFingerprint = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "android-device"
        val response = ApiClient.authApi.login(LoginRequest(typedEmail, password.value, deviceFingerprint))
        val token = response.token

        // Both the ok flag and a non-blank token are required; ok with a null token counts as a
        // failure.
        if (response.ok && !token.isNullOrBlank()) {
            SessionStorage.saveLogin(context, token, typedEmail)
            loginStatus.value = context.getString(R.string.login_success)
            onLoginSuccess()
        } else {
            // The server's own message is preferred over the generic text.
            loginStatus.value = response.message ?: context.getString(R.string.login_failed)
        }
    } catch (e: Exception) {
        loginStatus.value = friendlyErrorMessage(context, e, R.string.login_failed)
    } finally {
        // Runs after success and failure alike, so the button never stays in the loading state.
        isLoading.value = false
    }
}

/**
 * An HTTP error's code as its R.string.http_* text, a failed connection as connection_error, and
 * anything else as the given fallback.
 */
fun friendlyErrorMessage(context: Context, error: Throwable, fallback: Int): String {
    // HTTP errors are checked first. For example, a 401 gives http_401, a 418 gives http_unknown,
    // a timeout is an IOException and gives connection_error, and any other error gives the
    // fallback.
    val messageRes = when (error) {
        is HttpException -> when (error.code()) {
            400 -> R.string.http_400
            401 -> R.string.http_401
            403 -> R.string.http_403
            404 -> R.string.http_404
            409 -> R.string.http_409
            500 -> R.string.http_500
            else -> R.string.http_unknown
        }
        is IOException -> R.string.connection_error
        else -> fallback
    }
    return context.getString(messageRes)
}
