/*
 * Hosts the floating overlay inside a foreground service with an ongoing notification. Each start
 * command reuses or creates one FloatingOverlayManager and shows it, and destroying the service
 * hides the overlay.
 */
package pt.soldeto.app.overlay

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import pt.soldeto.app.R
import pt.soldeto.app.SoldeToApplication

/**
 * Foreground service that keeps the floating driving button over other apps: it shows the
 * overlay on start and removes it when stopped.
 */
class FloatingOverlayService : Service() {

    /**
     * Null before the first start command and again after destroy.
     */
    private var overlayManager: FloatingOverlayManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Notification.Builder(this, SoldeToApplication.DRIVING_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.active_driving_notification))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must enter the foreground soon after it
        // starts, so this runs first on every start command.
        startForeground(NOTIFICATION_ID, notification)

        // Repeated start commands reuse the existing manager and call show on it again.
        val manager = overlayManager ?: FloatingOverlayManager(this).also { overlayManager = it }
        manager.show()
        // If the system kills the service, it recreates it and calls onStartCommand again, with a
        // null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        overlayManager?.hide()
        overlayManager = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1001
    }
}
