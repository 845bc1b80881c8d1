package pt.soldeto.app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import java.util.Locale
import kotlin.math.abs
import pt.soldeto.app.R
import pt.soldeto.app.core.OverlaySessionBus
import pt.soldeto.app.core.OverlaySessionEvent
import pt.soldeto.app.storage.SessionStorage

class FloatingOverlayManager(private val context: Context) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. hide cancels only
     * busJob and syncJob, not this scope.
     */
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal var finishButtonAnimationJob: Job? = null

    private var overlayBox: LinearLayout? = null
    private var overlayParams: WindowManager.LayoutParams? = null
    internal var activeSessionId: String? = null
    private var busy = false
    private var selectorExpanded = false
    internal var selectedOverlayPlatform = "Uber"
    private var busJob: Job? = null
    private var syncJob: Job? = null
    private var hasForeignActiveSession = false
    private var last24DrivingSeconds: Long = 0

    // Cor do anel do botão Finish conforme as horas de condução nas últimas 24h (7h, 9h, 10h).
    private fun finishRingColor(): Int {
        return when {
            // Checked from the highest threshold down, so the first match wins. 36_000 s = 10 h,
            // 32_400 s = 9 h, 25_200 s = 7 h.
            last24DrivingSeconds >= 36_000L -> Color.rgb(239, 59, 48)
            last24DrivingSeconds >= 32_400L -> Color.rgb(255, 140, 0)
            last24DrivingSeconds >= 25_200L -> Color.rgb(255, 255, 0)
            else -> Color.parseColor("#16A34A")
        }
    }

    private suspend fun refreshLast24DrivingSeconds(authHeader: String) {
        try {
            val response = withContext(Dispatchers.IO) {
                fetchLast24HoursResponse(authHeader)
            }

            // On a failed response or any exception, the previous total is kept rather than reset
            // to zero.
            if (response.ok) {
                last24DrivingSeconds = response.totalDrivingSeconds
            }
        } catch (_: Throwable) {
        }
    }

    private fun localizedContext(): Context {
        val code = SessionStorage.getSelectedLanguage(context)
        val locale = Locale.forLanguageTag(code)
        // Also changes the process-wide default locale, on every redraw that calls this.
        Locale.setDefault(locale)

        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)

        return context.createConfigurationContext(config)
    }

    /**
     * Cria e mostra a bolinha flutuante sobre outras aplicações.
     *
     * Depois de desenhar o botão, subscreve o barramento global de eventos de sessão,
     * consulta o estado ativo e arranca uma sincronização periódica com o backend.
     */
    fun show() {
        // Without the overlay permission, addView would fail, so nothing is shown or started.
        if (!OverlayPermissionHelper.canDrawOverlays(context)) return
        // Repeated show() calls reuse the existing window instead of adding a second one.
        if (overlayBox == null) {
            overlayBox = createOverlayBox(32, 220)
        }
        updateVisualState(activeSessionId != null)
        startBusListener()
        refreshActiveState()
        startRealtimeSync()
    }

    /**
     * Remove a bolinha do ecrã e cancela os jobs associados para não ficar nenhuma corrotina
     * a correr em segundo plano.
     */
    fun hide() {
        // Jobs are cancelled before the view is removed. Clearing overlayBox afterwards turns
        // later redraws into no-ops.
        syncJob?.cancel()
        syncJob = null
        busJob?.cancel()
        busJob = null
        overlayBox?.let { box ->
            runCatching { windowManager.removeView(box) }
        }
        overlayBox = null
        overlayParams = null
        // activeSessionId is kept, so the next show() first draws the last known state.
        selectorExpanded = false
    }

    /**
     * Escuta eventos de sessão publicados pela app noutras páginas, para manter a bolinha
     * alinhada com o estado atual da condução.
     */
    private fun startBusListener() {
        // Cancelling first keeps repeated show() calls from stacking collectors.
        busJob?.cancel()
        busJob = scope.launch {
            OverlaySessionBus.events.collectLatest { event ->
                handleOverlaySessionEvent(event)
            }
        }
    }

    /**
     * Inicia uma sessão a partir da bolinha usando o mesmo fluxo essencial do backend:
     * token guardado -> device do telemóvel -> nome da plataforma -> endpoint start.
     *
     * A UI só fica ativa depois do start responder com sessionId, para evitar mostrar “A conduzir”
     * quando o backend recusou o pedido.
     */
    private fun startDrivingFromOverlay() {
        if (busy || activeSessionId != null) return

        scope.launch {
            busy = true
            setButtonsBusy()

            try {
                val token = SessionStorage.getToken(context)
                // Every early return still passes through finally, which clears busy and redraws.
                if (token.isNullOrBlank()) {
                    showToast(context.getString(R.string.session_not_found))
                    return@launch
                }

                val authHeader = "Bearer $token"
                val deviceId = resolveDeviceId(authHeader)
                if (deviceId.isBlank()) {
                    showToast(context.getString(R.string.device_invalid))
                    return@launch
                }

                // renameDevice and startSession both send selectedOverlayPlatform, which the Uber or
                // Bolt button set just before this call. A failed rename aborts the start, so no
                // session is opened under a stale device name.
                val renamed = withContext(Dispatchers.IO) {
                    renameDevice(authHeader, deviceId, context)
                }
                if (!renamed.ok) {
                    showToast(renamed.message ?: context.getString(R.string.phone_save_failed))
                    return@launch
                }

                val response = withContext(Dispatchers.IO) {
                    startSession(authHeader, deviceId, context)
                }

                val backendSessionId = response.session?.id
                // Both ok and an id are required. An ok response without a session id is treated
                // as a failure.
                if (response.ok && backendSessionId != null) {
                    activeSessionId = backendSessionId
                    val deviceName = response.session?.deviceName ?: selectedOverlayPlatform
                    val message = context.getString(R.string.drive_active, deviceName)
                    updateVisualState(true)
                    // This manager's own bus listener also receives this event and sets the same
                    // id.
                    OverlaySessionBus.publish(
                        OverlaySessionEvent(
                            active = true,
                            sessionId = backendSessionId,
                            deviceName = deviceName,
                            message = message,
                        )
                    )
                } else {
                    showToast(response.message ?: context.getString(R.string.start_drive_failed))
                }
            } catch (error: Exception) {
                showToast(error.message ?: context.getString(R.string.start_drive_failed))
            } finally {
                // The redraw also restores the alpha that setButtonsBusy lowered.
                busy = false
                updateVisualState(activeSessionId != null)
            }
        }
    }

    /**
     * Termina a sessão atual pedindo ao backend para a fechar.
     */
    private fun finishDrivingFromOverlay() {
        if (busy || activeSessionId == null) return

        scope.launch {
            busy = true
            setButtonsBusy()

            try {
                val token = SessionStorage.getToken(context)
                if (token.isNullOrBlank()) {
                    showToast(context.getString(R.string.session_not_found))
                    return@launch
                }

                val authHeader = "Bearer $token"
                // The guard above saw a session, but the bus or the sync loop may have cleared it
                // before this coroutine ran. In that case ask the backend, which returns "" when
                // nothing is open.
                val sessionId = activeSessionId ?: getActiveSessionId(authHeader)
                // With no open session there is nothing to finish, so only the local state is
                // cleared and no finish request is sent.
                if (sessionId.isNullOrBlank()) {
                    activeSessionId = null
                    updateVisualState(false)
                    return@launch
                }

                val response = withContext(Dispatchers.IO) {
                    fetchFinishSessionResponse(
                        authorization = authHeader,
                        sessionId = sessionId,
                    )
                }

                if (response.ok) {
                    activeSessionId = null
                    // A missing duration is shown as 00h 00min 00s.
                    val duration = response.session?.durationSeconds ?: 0L
                    val message = context.getString(R.string.drive_finished, formatDuration(duration))
                    updateVisualState(false)
                    OverlaySessionBus.publish(
                        OverlaySessionEvent(
                            active = false,
                            sessionId = null,
                            deviceName = response.session?.deviceName,
                            message = message,
                        )
                    )
                } else {
                    showToast(response.message ?: context.getString(R.string.finish_drive_failed))
                }
            } catch (error: Exception) {
                showToast(error.message ?: context.getString(R.string.finish_drive_error))
            } finally {
                busy = false
                updateVisualState(activeSessionId != null)
            }
        }
    }

    /**
     * Consulta o backend para descobrir se este telemóvel já tem uma sessão ativa aberta.
     */
    private fun refreshActiveState() {
        scope.launch {
            try {
                val token = SessionStorage.getToken(context)
                if (token.isNullOrBlank()) {
                    activeSessionId = null
                    updateVisualState(false)
                    return@launch
                }

                val authHeader = "Bearer $token"
                // Refreshed before the redraw below so the Finish ring uses a current total.
                refreshLast24DrivingSeconds(authHeader)

                val myDeviceId = resolveDeviceId(authHeader)
                val response = withContext(Dispatchers.IO) {
                    refreshActiveStateResponse(authHeader)
                }

                val backendSession = response.session
                val backendSessionId = backendSession?.id
                val backendDeviceId = backendSession?.deviceId

                // A bolinha deste telemóvel só fica ativa se a sessão aberta pelo backend
                // pertencer exatamente ao device atual. Se for outro aparelho, o "Iniciar" fica bloqueado.
                if (response.ok && response.active && backendSessionId != null) {
                    // myDeviceId is "" when linking returned no device. A session from a known
                    // device then counts as foreign.
                    if (backendDeviceId == myDeviceId) {
                        activeSessionId = backendSessionId
                        hasForeignActiveSession = false
                    } else {
                        activeSessionId = null
                        hasForeignActiveSession = true
                    }
                } else {
                    activeSessionId = null
                    hasForeignActiveSession = false
                }

                updateVisualState(activeSessionId != null)
            } catch (_: Exception) {
                updateVisualState(activeSessionId != null)
            }
        }
    }

    /**
     * Mantém a bolinha “viva” consultando o backend a cada 2 segundos.
     *
     * Se outro dispositivo do mesmo utilizador abrir ou fechar a sessão,
     * esta rotina deteta a alteração e atualiza o botão flutuante.
     */
    private fun startRealtimeSync() {
        syncJob?.cancel()
        syncJob = scope.launch {
            // Runs until syncJob is cancelled; each delay is a cancellation point. Both branches
            // wait 2000 ms.
            while (true) {
                try {
                    val token = SessionStorage.getToken(context)
                    if (token.isNullOrBlank()) {
                        delay(2000)
                        continue
                    }

                    val authHeader = "Bearer $token"
                    refreshLast24DrivingSeconds(authHeader)
                    val myDeviceId = resolveDeviceId(authHeader)
                    val response = withContext(Dispatchers.IO) {
                        getActiveSessionResponse(authHeader)
                    }

                    val backendSession = response.session
                    val backendSessionId = backendSession?.id
                    val backendDeviceId = backendSession?.deviceId

                    val nextActiveSessionId =
                        if (response.ok && response.active && backendDeviceId == myDeviceId) {
                            backendSessionId
                        } else {
                            null
                        }

                    val nextHasForeignActiveSession =
                        response.ok && response.active && backendSessionId != null && backendDeviceId != myDeviceId

                    // Redraw only on a change, because updateVisualState rebuilds every view and
                    // restarts the Finish pulse. The ring colour therefore repaints only when the
                    // session state changes, not when the 24h total alone changes.
                    if (nextActiveSessionId != activeSessionId || nextHasForeignActiveSession != hasForeignActiveSession) {
                        activeSessionId = nextActiveSessionId
                        hasForeignActiveSession = nextHasForeignActiveSession
                        updateVisualState(activeSessionId != null)
                    }
                } catch (_: Exception) {
                }

                delay(2000)
            }
        }
    }

    /**
     * Resolve o deviceId que a bolinha deve usar.
     *
     * 1) Tenta encontrar um device já ligado ao utilizador com o mesmo ANDROID_ID.
     * 2) Se não existir, faz link do dispositivo atual e usa o deviceId devolvido.
     */
    private suspend fun resolveDeviceId(authHeader: String): String {
        // When ANDROID_ID is unavailable, a fixed fallback fingerprint is used, so such phones all
        // match the same device entry.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "android-device"

        val devicesResponse = withContext(Dispatchers.IO) {
            fetchListDevicesResponse(authHeader)
        }

        // The first linked device whose fingerprint matches this phone's ANDROID_ID wins.
        devicesResponse.devices.firstOrNull { it.deviceFingerprint == androidId }?.id?.let {
            return it
        }

        // When no device matches, this phone is linked again. A response without a device yields
        // "", which callers treat as invalid.
        val linkResponse = withContext(Dispatchers.IO) {
            fetchLinkDeviceResponse(authHeader, androidId)
        }

        return linkResponse.device?.id.orEmpty()
    }

    /**
     * Consulta rápida para saber se já existe sessão ativa no backend.
     */
    private suspend fun getActiveSessionId(authHeader: String): String {
        val active = withContext(Dispatchers.IO) {
            getActiveSessionResponse(authHeader)
        }

        return if (active.ok && active.active) active.session?.id.orEmpty() else ""
    }

    /**
     * Esbate temporariamente a bolinha enquanto uma operação está em curso.
     */
    private fun setButtonsBusy() {
        overlayBox?.alpha = 0.45f
    }

    /**
     * Reconstrói a bolinha conforme o estado atual:
     * - inativa: botão Start;
     * - ativa: botão Finish com anel colorido pelas horas de condução nas últimas 24h;
     * - selector expandido: Uber/Bolt para escolher a plataforma antes do start.
     */
    internal fun updateVisualState(isActive: Boolean) {
        val box = overlayBox ?: return
        // Busy or a session on another device dims the box and disables every button.
        val selectable = !busy && !hasForeignActiveSession

        // Stop any pulse or resize animation in progress and reset the scale, otherwise the box
        // could stay at 1.03 or 0.98.
        box.animate().cancel()
        box.scaleX = 1f
        box.scaleY = 1f
        box.alpha = if (selectable) 0.98f else 0.45f
        box.removeAllViews()
        box.orientation = LinearLayout.HORIZONTAL

        if (isActive) {
            selectorExpanded = false
            // Sizes are raw pixels, not dp.
            resizeOverlayBox(176, 64)
            val finishButton = makeButton(
                label = "■ ${localizedContext().getString(R.string.overlay_finish)}",
                color = Color.rgb(239, 59, 48),
                weight = 1f,
                enabled = selectable,
                strokeColor = finishRingColor()
            ) {
                // busy is read again at tap time, because the enabled flag was fixed when the
                // button was built.
                if (!busy) finishDrivingFromOverlay()
            }
            box.addView(finishButton)
            animateFinishButton(box, finishButton, finishButton.text.toString())
            return
        }

        if (selectorExpanded) {
            resizeOverlayBox(372, 83)
            // The selector closes before starting; the start coroutine's finally redraws with the
            // result.
            box.addView(makeButton("Uber", Color.rgb(17, 17, 17), 1f, selectable) {
                selectedOverlayPlatform = "Uber"
                selectorExpanded = false
                startDrivingFromOverlay()
            })
            box.addView(makeButton("Bolt", Color.rgb(0, 200, 83), 1f, selectable) {
                selectedOverlayPlatform = "Bolt"
                selectorExpanded = false
                startDrivingFromOverlay()
            })
            return
        }

        resizeOverlayBox(156, 64)
        box.addView(makeButton("▶ ${localizedContext().getString(R.string.overlay_start)}", Color.rgb(20, 184, 166), 1f, selectable) {
            // Rechecked at tap time for the same reason: enabled reflects the state when the
            // button was built.
            if (!busy && !hasForeignActiveSession) {
                selectorExpanded = true
                updateVisualState(false)
            }
        })
    }

    /**
     * Anima o botão Finish enquanto a sessão está ativa e o botão continua no ecrã.
     */
    private fun animateFinishButton(button: Button) {
        val baseText = button.text.toString()
        val currentBox = overlayBox ?: return
        scope.launch {
            var pulse = false
            // The loop ends once the session is cleared or this button is detached by the next
            // rebuild's removeAllViews, so at most one loop keeps pulsing. It scales the whole
            // box, and each pulse is 600 ms in each direction.
            while (activeSessionId != null && button.isAttachedToWindow) {
                pulse = !pulse
                val scale = if (pulse) 1.03f else 1f
                currentBox.animate().setDuration(600).scaleX(scale).scaleY(scale).start()
                delay(600)
            }
            button.text = baseText
        }
    }

    /**
     * Cria o contentor principal da bolinha e adiciona-o ao WindowManager.
     */
    private fun createOverlayBox(x: Int, y: Int): LinearLayout {
        val box = LinearLayout(context)
        box.orientation = LinearLayout.HORIZONTAL
        box.alpha = 0.98f
        box.setPadding(0, 0, 0, 0)

        // Same as the Start state's size, so the first resize there is a no-op.
        val widthPx = 156
        val heightPx = 64

        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and touches outside the box
        // pass through to it.
        val params = WindowManager.LayoutParams(
            widthPx,
            heightPx,
            overlayType(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // TOP|START makes x and y offsets from the top-left, which the drag and resize arithmetic
        // relies on.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = x
        params.y = y

        // Drag and resize mutate this same params object and push it with updateViewLayout.
        overlayParams = params
        windowManager.addView(box, params)

        return box
    }

    /**
     * Cria um botão pill com a cor e o anel indicados e permite arrastar a bolinha a partir dele.
     */
    private fun makeButton(
        label: String,
        color: Int,
        weight: Float,
        enabled: Boolean,
        strokeColor: Int? = null,
        onClick: () -> Unit
    ): Button {
        val button = Button(context)

        button.text = label
        button.textSize = 13f
        button.isAllCaps = false
        button.isEnabled = enabled
        button.alpha = 0.98f
        button.setTextColor(Color.WHITE)


        button.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A radius far above half the height gives fully rounded pill ends.
            cornerRadius = 999f
            setColor(color)
            // An 8 px ring. Buttons without a strokeColor get the same green used for the under-7h
            // Finish ring.
            setStroke(
                8,
                strokeColor ?: Color.parseColor("#16A34A")
            )
        }

        // Zero width with a weight splits the box width between the buttons.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
        params.setMargins(3, 0, 3, 0)
        button.layoutParams = params

        makeButtonDraggable(button, onClick)
        return button
    }

    /**
     * Permite arrastar a bolinha pelo ecrã enquanto diferencia arrasto de toque.
     *
     * O botão interno representa a bolinha completa; o listener move overlayParams,
     * atualiza a janela no WindowManager e chama onClick apenas quando não houve arrasto.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun makeButtonDraggable(button: Button, onClick: () -> Unit) {
        var startX = 0
        var startY = 0
        var startTouchX = 0f
        var startTouchY = 0f
        var moved = false

        // This listener replaces the normal click handling. Returning true consumes every event,
        // so the button's own click never fires and onClick is called only from ACTION_UP below.
        button.setOnTouchListener { _, event ->
            val params = overlayParams ?: return@setOnTouchListener false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the button moves with the window, so
                    // coordinates relative to the view would shift during the drag.
                    startX = params.x
                    startY = params.y
                    startTouchX = event.rawX
                    startTouchY = event.rawY
                    moved = false
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = (event.rawX - startTouchX).toInt()
                    val dy = (event.rawY - startTouchY).toInt()

                    // Movements within 8 px still count as a tap. Once the slop is exceeded, moved
                    // stays true until the next ACTION_DOWN, even if the finger returns.
                    if (abs(dx) > 8 || abs(dy) > 8) {
                        moved = true
                    }

                    params.x = startX + dx
                    params.y = startY + dy

                    overlayBox?.let {
                        windowManager.updateViewLayout(it, params)
                    }

                    true
                }

                MotionEvent.ACTION_UP -> {
                    // ACTION_CANCEL falls through to the else branch, so a cancelled gesture never
                    // triggers onClick.
                    if (!moved) {
                        onClick()
                    }
                    true
                }

                else -> true
            }
        }
    }

    /**
     * Altera o tamanho real da janela overlay de forma fluida e mantém o centro visual estável.
     *
     * Guarda-se o centro antigo e recentra-se a nova largura antes de atualizar o ViewLayout.
     */
    private fun resizeOverlayBox(widthPx: Int, heightPx: Int) {
        val box = overlayBox ?: return
        val params = overlayParams ?: return

        // Same size means no window update and no bounce animation, so redraws in an unchanged
        // state do not flicker.
        if (params.width == widthPx && params.height == heightPx) return

        // Keeps the horizontal centre fixed. For example, at x=32 and width 156 the centre is 110;
        // growing to 372 gives x = 110 - 186 = -76.
        val oldCenterX = params.x + (params.width / 2)

        params.width = widthPx
        params.height = heightPx
        params.x = oldCenterX - (widthPx / 2)

        box.animate().cancel()
        box.scaleX = 1f
        box.scaleY = 1f

        runCatching {
            windowManager.updateViewLayout(box, params)
        }

        // A 120 ms shrink to 0.98, then 90 ms back to full size.
        box.animate()
            .setDuration(120)
            .scaleX(0.98f)
            .scaleY(0.98f)
            .withEndAction {
                box.animate()
                    .setDuration(90)
                    .scaleX(1f)
                    .scaleY(1f)
                    .start()
            }
            .start()
    }

    /**
     * Mostra mensagens curtas dentro do serviço overlay sem depender de uma Activity visível.
     */
    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Retorna o tipo de janela compatível com overlay em cima de outras apps.
     */
    private fun overlayType(): Int {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }

    /**
     * Formata segundos como "HHh MMmin SSs".
     */
    private fun formatDuration(totalSeconds: Long): String {
        // Negative input is clamped to zero. For example, 3725 s gives "01h 02min 05s"; hours
        // above 99 take more digits.
        val safeSeconds = totalSeconds.coerceAtLeast(0)
        val h = safeSeconds / 3600
        val m = (safeSeconds % 3600) / 60
        val s = safeSeconds % 60
        return "${h.toString().padStart(2, '0')}h ${m.toString().padStart(2, '0')}min ${s.toString().padStart(2, '0')}s"
    }
}
