package pt.soldeto.app.overlay

import android.content.Context
import android.provider.Settings

object OverlayPermissionHelper {
    /**
     * Whether the user has allowed this app to draw over other apps.
     */
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)
}
