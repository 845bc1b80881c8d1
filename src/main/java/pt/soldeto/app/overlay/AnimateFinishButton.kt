/*
 * Pulses the finish button's container on the manager's coroutine scope while a session is active,
 * and adds a stronger flash about every 30 seconds. Only one such job is kept in
 * finishButtonAnimationJob. The loop stops once the button leaves its parent or activeSessionId
 * becomes null, and the box is then restored to full scale, full alpha and plain text.
 */
package pt.soldeto.app.overlay

import android.widget.Button
import android.widget.LinearLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun FloatingOverlayManager.animateFinishButton(box: LinearLayout, button: Button, baseText: String) {
        // Cancel any earlier loop so that two jobs never animate the same box.
        finishButtonAnimationJob?.cancel()
        finishButtonAnimationJob = scope.launch {
            var elapsedMs = 0L
            box.animate().cancel()
            box.scaleX = 1f
            box.scaleY = 1f
            box.alpha = 1f
            button.text = baseText
            // Each pass fades to 0.78 over 650 ms and back over 650 ms, so one pulse fills the
            // 1300 ms delay.
            while (button.parent != null && activeSessionId != null) {
                box.animate()
                    .alpha(0.78f)
                    .setDuration(650L)
                    .withEndAction {
                        box.animate().alpha(1f).setDuration(650L).start()
                    }
                    .start()
                delay(1300L)
                elapsedMs += 1300L
                // 24 passes give 31,200 ms, the first count at or above 30,000, so the burst
                // follows the 24th pulse. It shows three one-second flashes with the marked text.
                if (elapsedMs >= 30_000L && button.parent != null && activeSessionId != null) {
                    repeat(3) {
                        button.text = ")))  ${baseText}  ((("
                        box.animate()
                            .alpha(0.35f)
                            .setDuration(180L)
                            .withEndAction {
                                box.animate().alpha(1f).setDuration(180L).start()
                            }
                            .start()
                        delay(500L)
                        button.text = baseText
                        delay(500L)
                    }
                    elapsedMs = 0L
                }
            }
            // This reset runs only when the loop condition fails; cancelling the job makes delay
            // throw, so this code is skipped.
            box.animate().cancel()
            box.scaleX = 1f
            box.scaleY = 1f
            box.alpha = 1f
            button.text = baseText
        }
    }
