/*
 * Renders the body of a login form as an object that can stand in for a composable column lambda:
 * an email field with tap-to-fill suggestions, a PIN field, a hint line, a login button, a status
 * line and a create-account button. All editable values live in MutableState holders supplied by
 * the caller, so edits made here are visible to whoever owns those holders. isLoginValid is a
 * plain value fixed per instance, so a changed verdict only appears when a new instance is built.
 * Tapping login launches performLogin in the supplied coroutine scope with the same state holders,
 * and this form displays isLoading and loginStatus from them.
 */
package pt.soldeto.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.soldeto.app.R

/**
 * The suppression lets the class extend the function type ColumnScope.() -> Unit, so an instance
 * can be passed wherever a composable column-scoped lambda is expected.
 */
@Suppress("SUPERTYPE_IS_EXTENSION_FUNCTION_TYPE")
internal class LoginScreenColumnContent(
    private val emailSuggestions: List<String>,
    private val isLoginValid: Boolean,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onLoginSuccess: () -> Unit,
    private val onCreateAccount: () -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val loginStatus: MutableState<String>
) : @Composable ColumnScope.() -> Unit {
    /**
     * Lays out its content inside its own nested Column with 20 dp padding on every side, rather
     * than placing it directly in the receiving scope.
     */
    @Composable
    override fun invoke(
        cardScope: ColumnScope
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp)
        ) {
            // Each keystroke is written straight into the shared email state, with no trimming or
            // validation here.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null) },
                shape = RoundedCornerShape(18.dp),
                singleLine = true
            )
            // One full-width button per suggestion, in list order. Tapping it replaces the whole
            // email value with that suggestion. An empty list draws no buttons.
            for (suggestion in emailSuggestions) {
                OutlinedButton(
                    onClick = { email.value = suggestion },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    LoginSuggestionLabel(suggestion)
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Filtering runs before truncation. For example, pasting "12a34567" stores "123456":
            // the letter is dropped first, then the first six digits are kept. Truncating first
            // would let the dropped characters count toward the six.
            OutlinedTextField(
                value = password.value,
                onValueChange = {
                    // Only digits, at most six of them
                    password.value = it.filter(Character::isDigit).take(6)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                trailingIcon = { Icon(Icons.Filled.Info, contentDescription = null) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )
            // The hint text and the login button's enabled flag both come from the same
            // isLoginValid value, so they always agree.
            Text(
                text = if (isLoginValid) {
                    stringResource(R.string.login_ready)
                } else {
                    stringResource(R.string.login_invalid)
                },
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = LusoMuted
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Every enabled tap starts a new coroutine in the caller's scope, so the login runs
            // outside composition.
            Button(
                onClick = {
                    coroutineScope.launch {
                        // performLogin receives the same state objects that this form displays.
                        // Any value it writes to isLoading or loginStatus shows up in the button
                        // label and the status line on the next recomposition.
                        performLogin(
                            context = context,
                            onLoginSuccess = onLoginSuccess,
                            isLoading = isLoading,
                            loginStatus = loginStatus,
                            email = email,
                            password = password
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(62.dp),
                enabled = isLoginValid,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LusoBlue,
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFFD7DEE8),
                    disabledContentColor = Color(0xFF6B7280)
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp)
            ) {
                // Reading isLoading.value during composition makes the label recompose whenever
                // that state changes.
                LoginScreenButtonLabel(isLoading = isLoading.value)
            }
            // The status text is shown only when it contains non-whitespace characters. A blank
            // string hides the text along with its top padding.
            if (loginStatus.value.isNotBlank()) {
                Text(
                    text = loginStatus.value,
                    modifier = Modifier.padding(top = 14.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = LusoMuted
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // This button is always enabled, ignores isLoginValid, and calls onCreateAccount
            // directly without launching a coroutine.
            OutlinedButton(
                onClick = onCreateAccount,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.White,
                    contentColor = LusoBlueDark
                )
            ) {
                Text("Criar conta")
            }
        }
    }
}
