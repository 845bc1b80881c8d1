/*
 * Registers the low-importance driving-session notification channel when the application process
 * starts, before any component posts to it.
 */
package pt.soldeto.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class SoldeToApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val drivingChannel = NotificationChannel(
            DRIVING_CHANNEL_ID,
            "SoldeTo Driving",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Sessão de condução TVDE ativa"
            setShowBadge(false)
        }

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(drivingChannel)
    }

    companion object {
        /**
         * Notifications for the driving session must use this exact id to land in the channel
         * created at startup.
         */
        const val DRIVING_CHANNEL_ID = "soldeto_driving"
    }
}
