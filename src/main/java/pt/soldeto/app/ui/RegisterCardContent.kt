/*
 * Draws a Compose registration form and sends its contents to the auth API. The caller constructs
 * the class with MutableState holders it owns, so every edit made here is written straight back
 * into the caller's state. Validity and the normalized expiry date come in as plain values, fixed
 * at construction. The register button launches submitRegistration in the caller's coroutine
 * scope. That function sets isLoading, registerStatus and showSuccessDialog, and those changes are
 * what the form then shows on recomposition.
 */
package pt.soldeto.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.soldeto.app.R
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.RegisterRequest

/**
 * The Boolean and String parameters are read as given, so the form only reflects new validity or
 * expiry values when the caller supplies a new instance. The MutableState parameters are shared
 * with the caller in both directions.
 */
internal class RegisterCardContent(
    private val isRegisterValid: Boolean,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val normalizedExpiryDate: String,
    private val selectedLanguage: AppLanguage,
    private val onBack: () -> Unit,
    private val firstName: MutableState<String>,
    private val lastName: MutableState<String>,
    private val email: MutableState<String>,
    private val tvdeCardNumber: MutableState<String>,
    private val showTvdeYearPicker: MutableState<Boolean>,
    private val tvdeCardYear: MutableState<String>,
    private val tvdeCardExpiresAt: MutableState<TextFieldValue>,
    private val password: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val registerStatus: MutableState<String>,
    private val showSuccessDialog: MutableState<Boolean>
) {
    /**
     * Declared as an operator extension on ColumnScope, so a caller with this instance in scope
     * can invoke it like a function inside a Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name, surname and email fields store input unchanged; trimming happens only when
            // the request is built.
            OutlinedTextField(
                value = firstName.value,
                onValueChange = { firstName.value = it },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                label = { Text("Nome") },
                leadingIcon = { Text("Nome") },
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = lastName.value,
                onValueChange = { lastName.value = it },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                label = { Text("Apelido") },
                leadingIcon = { Text("Apelido") },
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                label = { Text("Email") },
                leadingIcon = { Text("Email") },
                singleLine = true
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Non-digits are dropped and the result is capped at 8 characters, so typing
                // "12a345678901" stores "12345678". A weight of 2 against the button's 1 gives
                // this field two thirds of the row.
                OutlinedTextField(
                    value = tvdeCardNumber.value,
                    onValueChange = { tvdeCardNumber.value = it.filter { char -> char.isDigit() }.take(8) },
                    modifier = Modifier.weight(2f),
                    shape = RoundedCornerShape(18.dp),
                    label = { Text("TVDE nº") },
                    leadingIcon = { Text("ID") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Clicking only sets the flag to true; no picker is drawn in this class. The label
                // shows whatever tvdeCardYear currently holds.
                OutlinedButton(
                    onClick = { showTvdeYearPicker.value = true },
                    modifier = Modifier.weight(1f).height(64.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFFEAF7FF), contentColor = LusoBlueDark),
                ) {
                    Text(tvdeCardYear.value)
                }
            }
            Spacer(Modifier.height(10.dp))
            // A TextFieldValue is used here so the selection can be set after reformatting.
            // Because the cursor is always placed at the end, editing in the middle of the text
            // moves the cursor to the end. Separators in pasted text are stripped before
            // formatting, so pasting "01-12-2025" passes "01122025" to formatDateInput.
            OutlinedTextField(
                value = tvdeCardExpiresAt.value,
                onValueChange = { field ->
                    // Keep up to 8 digits, format them as a date and move the cursor to the end
                    val raw = field.text.filter { it.isDigit() }.take(8)
                    val formatted = formatDateInput(raw)
                    tvdeCardExpiresAt.value = TextFieldValue(text = formatted, selection = TextRange(formatted.length))
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                label = { Text("Expira em") },
                leadingIcon = { Text("ddmmyyyy / dd-mm-yyyy") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            // Only digits are kept, capped at 6, so "12ab3456789" becomes "123456". The
            // NumberPassword keyboard and the password transformation mask what is typed.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it.filter { char -> char.isDigit() }.take(6) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                label = { Text("Senha") },
                leadingIcon = { Text(stringResource(R.string.password_input_placeholder)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            // Shows one of two string resources depending on isRegisterValid, as a hint next to
            // the button, which uses the same flag.
            Text(
                text = if (isRegisterValid) stringResource(R.string.register_ready) else stringResource(R.string.register_invalid),
                modifier = Modifier.padding(top = 16.dp),
                color = LusoMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // Enablement follows isRegisterValid. The request runs in the caller's scope, so it
            // lives as long as that scope does, not this composition.
            Button(
                onClick = {
                    coroutineScope.launch {
                        submitRegistration(
                            context = context,
                            normalizedExpiryDate = normalizedExpiryDate,
                            selectedLanguage = selectedLanguage,
                            isLoading = isLoading,
                            registerStatus = registerStatus,
                            firstName = firstName,
                            lastName = lastName,
                            email = email,
                            password = password,
                            tvdeCardNumber = tvdeCardNumber,
                            tvdeCardYear = tvdeCardYear,
                            tvdeCardExpiresAt = tvdeCardExpiresAt,
                            showSuccessDialog = showSuccessDialog
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(62.dp),
                enabled = isRegisterValid,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LusoBlue,
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFFD7DEE8),
                    disabledContentColor = Color(0xFF6B7280),
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp),
            ) {
                // isLoading is set true at the start of submitRegistration and false in its
                // finally block, so the spinner replaces the label for exactly the span of the
                // request.
                if (isLoading.value) {
                    CircularProgressIndicator(color = Color.White)
                } else {
                    Text("Registar")
                }
            }
            // A successful submission sets the status to an empty string, which hides this text.
            // Failure messages stay visible until the next attempt replaces them.
            if (registerStatus.value.isNotBlank()) {
                Text(
                    text = registerStatus.value,
                    modifier = Modifier.padding(top = 14.dp),
                    color = LusoMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(8.dp))
            // onBack is passed straight through, with no check of loading state or entered data.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = LusoBlueDark),
            ) { Text("Voltar") }
        }
    }
}

/**
 * Runs on the caller's coroutine. It marks loading, shows a progress status, sends one register
 * request and then routes the outcome into one of three paths: success dialog, server message or
 * mapped exception message. Loading is cleared on all three paths.
 */
private suspend fun submitRegistration(
    context: Context,
    normalizedExpiryDate: String,
    selectedLanguage: AppLanguage,
    isLoading: MutableState<Boolean>,
    registerStatus: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    tvdeCardNumber: MutableState<String>,
    tvdeCardYear: MutableState<String>,
    tvdeCardExpiresAt: MutableState<TextFieldValue>,
    showSuccessDialog: MutableState<Boolean>
) {
    isLoading.value = true
    // This status replaces any earlier error message while the request is in flight.
    registerStatus.value = context.getString(R.string.creating_account)

    try {
        // Names and email are trimmed, but the password is sent as stored. The card number is
        // joined to the year with a slash, so "12345678" with year value "Y" is sent as
        // "12345678/Y". The expiry sent is normalizedExpiryDate, not the text in the expiry field.
        val response = ApiClient.authApi.register(
            RegisterRequest(
                firstName = firstName.value.trim(),
                lastName = lastName.value.trim(),
                email = email.value.trim(),
                password = password.value,
                tvdeCardNumber = "${tvdeCardNumber.value}/${tvdeCardYear.value}",
                tvdeCardExpiresAt = normalizedExpiryDate,
                preferredLanguage = selectedLanguage.code
            )
        )

        // The flag is set only when the response reports ok.
        if (response.ok) {
            registerStatus.value = ""
            showSuccessDialog.value = true
        } else {
            // A message from the server is preferred. When it is null, the localized
            // account_failed string is shown instead.
            registerStatus.value = response.message ?: context.getString(R.string.account_failed)
        }
    } catch (e: Exception) {
        // Any Exception thrown by the call is turned into a status text by friendlyErrorMessage,
        // which is given the context, the exception and the account_failed resource id.
        registerStatus.value = friendlyErrorMessage(context, e, R.string.account_failed)
    } finally {
        // The finally block clears loading on success, on a failed response and after an exception
        // alike, so the button always returns from spinner to label.
        isLoading.value = false
    }
}
