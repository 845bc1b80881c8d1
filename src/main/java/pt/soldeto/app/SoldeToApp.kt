/*
 * Picks the first screen from whether a login token is stored, then switches between login,
 * register and home through callbacks that write one shared screen state. The login and register
 * screens keep their form fields in local state holders and pass them to content builders from the
 * ui package, which run the network calls on the app-wide coroutine scope. While it is shown, the
 * home screen listens for overlay session events, loads promotion cards once, and checks the
 * overlay permission again on each resume. It can also start or stop the floating overlay service.
 * The inspection report is written into a set of home-screen state holders by
 * generateInspectionReport and read back by an in-place report view that replaces the home
 * content.
 */
package pt.soldeto.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pt.soldeto.app.core.OverlaySessionBus
import pt.soldeto.app.files.PdfSharer
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.PromotionItemResponse
import pt.soldeto.app.overlay.FloatingOverlayService
import pt.soldeto.app.overlay.OverlayPermissionHelper
import pt.soldeto.app.storage.SessionStorage
import pt.soldeto.app.ui.AppLanguage
import pt.soldeto.app.ui.AppScreen
import pt.soldeto.app.ui.LoginScreenColumnContent
import pt.soldeto.app.ui.LusoBlueDark
import pt.soldeto.app.ui.LusoMuted
import pt.soldeto.app.ui.LusoText
import pt.soldeto.app.ui.PromotionCardContent
import pt.soldeto.app.ui.RegisterCardContent
import pt.soldeto.app.ui.SessionEventCollector
import pt.soldeto.app.ui.formatDuration
import pt.soldeto.app.ui.generateInspectionReport
import pt.soldeto.app.ui.loadLast24Hours
import pt.soldeto.app.ui.lusoReportFormatHour
import pt.soldeto.app.ui.lusoReportFormatShortDate
import pt.soldeto.app.ui.normalizeExpiryDate

/**
 * The app's screens: login while no token is stored, home with one, and the register form opened
 * from the login screen.
 */
@Composable
fun SoldeToApp() {
    // Used to read and clear the stored token; logout calls clearToken with it.
    val context = LocalContext.current
    // Outlives each screen, so a login or register call still finishes after the screen changes.
    val coroutineScope = rememberCoroutineScope()
    // The token is read only on first composition, because it sits inside remember; after that
    // only the callbacks below change the screen. A null or blank token such as "" opens LOGIN.
    val screen = remember {
        mutableStateOf(if (SessionStorage.getToken(context).isNullOrBlank()) AppScreen.LOGIN else AppScreen.HOME)
    }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            // Each branch leaves composition when the screen changes, so its remembered fields are
            // lost: going back to login from register starts with empty fields.
            when (screen.value) {
                AppScreen.LOGIN -> LoginScreen(
                    coroutineScope = coroutineScope,
                    onLoginSuccess = { screen.value = AppScreen.HOME },
                    onCreateAccount = { screen.value = AppScreen.REGISTER }
                )
                AppScreen.REGISTER -> RegisterScreen(
                    coroutineScope = coroutineScope,
                    onBack = { screen.value = AppScreen.LOGIN }
                )
                // The token is cleared before the screen changes, so a relaunch also opens LOGIN.
                // The last email is kept, so the login screen can still offer it.
                AppScreen.HOME -> HomeScreen(
                    coroutineScope = coroutineScope,
                    onLogout = {
                        SessionStorage.clearToken(context)
                        screen.value = AppScreen.LOGIN
                    }
                )
            }
        }
    }
}

/**
 * Shared frame for every screen: a full-size column that scrolls vertically, has 16dp padding and
 * a bold title, with the caller's items placed below the title in the same ColumnScope.
 */
@Composable
private fun ScreenColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = LusoBlueDark
        )
        content()
    }
}

@Composable
private fun LoginScreen(coroutineScope: CoroutineScope, onLoginSuccess: () -> Unit, onCreateAccount: () -> Unit) {
    val context = LocalContext.current
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val loginStatus = remember { mutableStateOf("") }
    // Read once each time the login screen enters composition, so the value saved by the last
    // successful login shows up after a logout.
    val lastEmail = remember { SessionStorage.getLastEmail(context) }

    val emailSuggestions = listOfNotNull(lastEmail).filter { it != email.value }
    // The PIN must be exactly 6 characters and the email must contain '@'. For example, "a@b" with
    // "12345" is invalid, and "a@b" with "123456" is valid.
    val isLoginValid = email.value.contains('@') && password.value.length == 6

    ScreenColumn(stringResource(R.string.app_name)) {
        Text(stringResource(R.string.subtitle), color = LusoMuted)
        // The built content is invoked with this column as its receiver, so its items stack under
        // the subtitle.
        LoginScreenColumnContent(
            emailSuggestions = emailSuggestions,
            isLoginValid = isLoginValid,
            coroutineScope = coroutineScope,
            context = context,
            onLoginSuccess = onLoginSuccess,
            onCreateAccount = onCreateAccount,
            email = email,
            password = password,
            isLoading = isLoading,
            loginStatus = loginStatus
        ).invoke(this)
    }
}

@Composable
private fun RegisterScreen(coroutineScope: CoroutineScope, onBack: () -> Unit) {
    val context = LocalContext.current
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val tvdeCardNumber = remember { mutableStateOf("") }
    val showTvdeYearPicker = remember { mutableStateOf(false) }
    val tvdeCardYear = remember { mutableStateOf("") }
    // Holds the typed text together with its selection, unlike the plain String fields.
    val tvdeCardExpiresAt = remember { mutableStateOf(TextFieldValue("")) }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val registerStatus = remember { mutableStateOf("") }
    val showSuccessDialog = remember { mutableStateOf(false) }
    // The stored code, "pt" when none is saved, together with its name in the device's default
    // locale. For example, "pt" on an English device gives "Portuguese".
    val selectedLanguage = remember {
        val code = SessionStorage.getSelectedLanguage(context)
        AppLanguage(code, Locale.forLanguageTag(code).displayLanguage)
    }

    // Recomputed on every recomposition. A complete real date such as "12-05-2030" becomes
    // "2030-05-12", while "12-05" or "31-02-2030" give "" and block registration.
    val normalizedExpiryDate = normalizeExpiryDate(tvdeCardExpiresAt.value.text)
    // Every field must be non-blank, the expiry date must parse, and the password must be exactly
    // 6 characters.
    val isRegisterValid = firstName.value.isNotBlank() &&
        lastName.value.isNotBlank() &&
        email.value.contains('@') &&
        tvdeCardNumber.value.isNotBlank() &&
        tvdeCardYear.value.isNotBlank() &&
        normalizedExpiryDate.isNotBlank() &&
        password.value.length == 6

    ScreenColumn(stringResource(R.string.create_account)) {
        // The card content is built from all the state holders and invoked inside this column, so
        // it can read and write the form directly.
        with(
            RegisterCardContent(
                isRegisterValid = isRegisterValid,
                coroutineScope = coroutineScope,
                context = context,
                normalizedExpiryDate = normalizedExpiryDate,
                selectedLanguage = selectedLanguage,
                onBack = onBack,
                firstName = firstName,
                lastName = lastName,
                email = email,
                tvdeCardNumber = tvdeCardNumber,
                showTvdeYearPicker = showTvdeYearPicker,
                tvdeCardYear = tvdeCardYear,
                tvdeCardExpiresAt = tvdeCardExpiresAt,
                password = password,
                isLoading = isLoading,
                registerStatus = registerStatus,
                showSuccessDialog = showSuccessDialog
            )
        ) { invoke() }
    }

    // Drawn outside ScreenColumn as a dialog, and only while the flag is set. The flag is cleared
    // on confirm or dismiss.
    if (showTvdeYearPicker.value) {
        TvdeYearPicker(tvdeCardYear, showTvdeYearPicker)
    }

    // onDismissRequest does nothing, so a tap outside or the back key cannot close the dialog.
    // Only the button closes it, and that button also returns to login.
    if (showSuccessDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            text = { Text(stringResource(R.string.account_created)) },
            confirmButton = {
                TextButton(onClick = {
                    showSuccessDialog.value = false
                    onBack()
                }) { Text(stringResource(R.string.back_login)) }
            }
        )
    }
}

/**
 * Years from this one back to 2018, when TVDE cards started; the chosen one goes to tvdeCardYear.
 */
@Composable
private fun TvdeYearPicker(tvdeCardYear: MutableState<String>, showTvdeYearPicker: MutableState<Boolean>) {
    val currentYear = LocalDate.now().year
    // The dialog leaves composition when it closes, so each opening starts fresh. It starts from
    // the stored year, or from the current year while none is stored.
    val pickedYear = remember { mutableStateOf(tvdeCardYear.value.ifBlank { currentYear.toString() }) }

    AlertDialog(
        onDismissRequest = { showTvdeYearPicker.value = false },
        title = { Text(stringResource(R.string.tvde_year_title)) },
        text = {
            Column(modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.tvde_year_help), color = LusoMuted)
                // downTo includes both ends, so the list shows current year − 2018 + 1 buttons,
                // newest first.
                for (year in currentYear downTo 2018) {
                    // A tap only marks the year. tvdeCardYear changes only on confirm, so a
                    // dismiss discards the choice.
                    TextButton(onClick = { pickedYear.value = year.toString() }) {
                        Text(
                            text = year.toString(),
                            fontWeight = if (pickedYear.value == year.toString()) FontWeight.Bold else FontWeight.Normal,
                            color = if (pickedYear.value == year.toString()) LusoBlueDark else LusoMuted
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                tvdeCardYear.value = pickedYear.value
                showTvdeYearPicker.value = false
            }) { Text(stringResource(R.string.tvde_year_choose)) }
        }
    )
}

@Composable
private fun HomeScreen(coroutineScope: CoroutineScope, onLogout: () -> Unit) {
    val context = LocalContext.current
    val activeSessionId = remember { mutableStateOf("") }
    val drivingStatus = remember { mutableStateOf(context.getString(R.string.no_active_drive)) }
    val currentDeviceName = remember { mutableStateOf(context.getString(R.string.device_fallback)) }
    val last24hStatus = remember { mutableStateOf(context.getString(R.string.last_24_not_loaded)) }
    val homeCards = remember { mutableStateOf(emptyList<PromotionItemResponse>()) }
    val overlayGranted = remember { mutableStateOf(OverlayPermissionHelper.canDrawOverlays(context)) }
    val overlayRunning = remember { mutableStateOf(false) }

    // The report holders are written by generateInspectionReport and read by the report view.
    // Because they are remembered here, leaving the report view keeps the last report.
    val reportStatus = remember { mutableStateOf(context.getString(R.string.report_not_generated)) }
    val reportPdfFile = remember { mutableStateOf<File?>(null) }
    val reportText = remember { mutableStateOf<String?>(null) }
    val reportNumberUi = remember { mutableStateOf("") }
    val reportGeneratedAtUi = remember { mutableStateOf("") }
    val reportTimezoneUi = remember { mutableStateOf("") }
    val reportWindowStartUi = remember { mutableStateOf("") }
    val reportWindowEndUi = remember { mutableStateOf("") }
    val reportWindowDurationUi = remember { mutableStateOf("") }
    val reportLastSyncAtUi = remember { mutableStateOf("") }
    val reportTotalDrivingSecondsUi = remember { mutableStateOf(0L) }
    val reportTotalRestSecondsUi = remember { mutableStateOf(0L) }
    val reportDriverFullNameUi = remember { mutableStateOf("") }
    val reportDriverTvdeCardNumberUi = remember { mutableStateOf("") }
    val reportDriverTvdeCardExpiresAtUi = remember { mutableStateOf("") }
    val reportSessionsLinesUi = remember { mutableStateOf("") }
    // Switches this composable between the report view and the home content.
    val showReportScreen = remember { mutableStateOf(false) }

    // Collects overlay session events for as long as the home screen stays in composition; the
    // collection is cancelled when it leaves, for example on logout. The collector writes the
    // session id, the driving status and the device name.
    LaunchedEffect(Unit) {
        OverlaySessionBus.events.collect(
            SessionEventCollector(context, activeSessionId, drivingStatus, currentDeviceName)
        )
    }
    // Fetched once per entry to the home screen. Any exception gives an empty list, which hides
    // the benefits section.
    LaunchedEffect(Unit) {
        homeCards.value = try {
            ApiClient.publicApi.getActivePromotions().homeCards
        } catch (e: Exception) {
            emptyList()
        }
    }
    // The permission is granted in the system settings, so it is read again on every return.
    LifecycleResumeEffect(Unit) {
        overlayGranted.value = OverlayPermissionHelper.canDrawOverlays(context)
        // Nothing needs undoing on pause, so the cleanup block is empty.
        onPauseOrDispose { }
    }

    if (showReportScreen.value) {
        // Joins date and hour in Lisbon time. A field still "" or unreadable shows "— —".
        fun dateAndHour(iso: String) = "${lusoReportFormatShortDate(iso)} ${lusoReportFormatHour(iso)}"

        ScreenColumn(stringResource(R.string.report_title)) {
            ReportField("Relatório n.º", reportNumberUi.value)
            ReportField("Gerado em", dateAndHour(reportGeneratedAtUi.value))
            ReportField("Fuso horário", reportTimezoneUi.value)
            ReportField("Início da janela", dateAndHour(reportWindowStartUi.value))
            ReportField("Fim da janela", dateAndHour(reportWindowEndUi.value))
            ReportField("Duração da janela", reportWindowDurationUi.value)
            ReportField("Última sincronização", dateAndHour(reportLastSyncAtUi.value))
            // For example, 3725 seconds shows "1h 02min".
            ReportField("Tempo de condução", formatDuration(reportTotalDrivingSecondsUi.value))
            ReportField("Tempo de descanso", formatDuration(reportTotalRestSecondsUi.value))
            ReportField(stringResource(R.string.driver), reportDriverFullNameUi.value)
            ReportField(stringResource(R.string.tvde_card_number), reportDriverTvdeCardNumberUi.value)
            ReportField(stringResource(R.string.validity_label), reportDriverTvdeCardExpiresAtUi.value)
            Spacer(Modifier.height(8.dp))
            // Each non-blank line is one row. Cells are split on '|' and given equal weight, so
            // "a|b|c" gives three equal columns.
            for (line in reportSessionsLinesUi.value.lines().filter { it.isNotBlank() }) {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    for (cell in line.split('|')) {
                        Text(cell, modifier = Modifier.weight(1f), color = LusoText, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(reportText.value.orEmpty(), color = LusoText, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            // Does nothing while no PDF file has been produced.
            Button(
                onClick = { reportPdfFile.value?.let { PdfSharer.sharePdf(context, it) } },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.share_pdf)) }
            // Only hides the report view; the report state stays as it is.
            OutlinedButton(
                onClick = { showReportScreen.value = false },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.back)) }
        }
        // Returning here keeps the home content from also being drawn while the report view is
        // shown.
        return
    }

    ScreenColumn(stringResource(R.string.app_name)) {
        HomeSectionTitle(stringResource(R.string.driving_status))
        Text(drivingStatus.value, color = LusoText)
        Text("${stringResource(R.string.current_phone)}: ${currentDeviceName.value}", color = LusoMuted)

        HomeSectionTitle(stringResource(R.string.last_24_summary))
        Text(last24hStatus.value, color = LusoText)
        // Runs on the scope from SoldeToApp; the result text is written into last24hStatus.
        Button(
            onClick = { coroutineScope.launch { loadLast24Hours(context, last24hStatus) } },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.last_24)) }

        HomeSectionTitle(stringResource(R.string.home_report_compact_title))
        Text(reportStatus.value, color = LusoText)
        Button(
            onClick = {
                coroutineScope.launch {
                    // Receives every report holder and showReportScreen. Apart from the back
                    // button, this is the only code shown that is given that flag.
                    generateInspectionReport(
                        context,
                        reportStatus,
                        reportPdfFile,
                        reportText,
                        reportNumberUi,
                        reportGeneratedAtUi,
                        reportTimezoneUi,
                        reportWindowStartUi,
                        reportWindowEndUi,
                        reportWindowDurationUi,
                        reportLastSyncAtUi,
                        reportTotalDrivingSecondsUi,
                        reportTotalRestSecondsUi,
                        reportDriverFullNameUi,
                        reportDriverTvdeCardNumberUi,
                        reportDriverTvdeCardExpiresAtUi,
                        reportSessionsLinesUi,
                        showReportScreen
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.inspection_report)) }

        HomeSectionTitle(stringResource(R.string.overlay_permission_title))
        Text(
            stringResource(if (overlayGranted.value) R.string.overlay_permission_enabled else R.string.overlay_permission_missing),
            color = LusoText
        )
        // Without the permission, this opens the system's overlay settings for this package. The
        // resume effect refreshes overlayGranted when the user comes back.
        if (!overlayGranted.value) {
            Button(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.overlay_permission_button)) }
        } else {
            // onStartCommand calls startForeground, which a service started this way must do.
            // overlayRunning only records taps on these two buttons and starts false each time the
            // home screen enters composition.
            Button(
                onClick = {
                    context.startForegroundService(Intent(context, FloatingOverlayService::class.java))
                    overlayRunning.value = true
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.overlay_show_button)) }
            // Stopping the service runs its onDestroy, which hides the overlay.
            OutlinedButton(
                onClick = {
                    context.stopService(Intent(context, FloatingOverlayService::class.java))
                    overlayRunning.value = false
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.overlay_hide_button)) }
            Text(
                stringResource(if (overlayRunning.value) R.string.overlay_service_running else R.string.overlay_service_stopped),
                color = LusoMuted
            )
        }

        // Shown only when the promotion fetch returned at least one card.
        if (homeCards.value.isNotEmpty()) {
            HomeSectionTitle(stringResource(R.string.benefits_home_title))
            for (promotion in homeCards.value) {
                Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // Each promotion's card content is built with the context and drawn by calling
                    // Content().
                    with(PromotionCardContent(promotion, context)) { Content() }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // onLogout comes from SoldeToApp and clears the token before switching to login.
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.logout))
        }
    }
}

@Composable
private fun HomeSectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = LusoBlueDark
    )
}

/**
 * One row with a bold "label: " followed by the value.
 */
@Composable
private fun ReportField(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text("$label: ", fontWeight = FontWeight.Bold, color = LusoText)
        Text(value, color = LusoText)
    }
}
