/*
 * Reads and writes one private SharedPreferences file through short calls that each open the file
 * by name. A login writes the token and the email in one edit. A logout removes only the token, so
 * the email outlives it. The language falls back to "pt".
 */
package pt.soldeto.app.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The login token, the email that last logged in on this phone and the app language, kept in
 * private SharedPreferences.
 */
object SessionStorage {

    private const val PREFS_NAME = "soldeto_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_LAST_EMAIL = "last_email"
    private const val KEY_LANGUAGE = "selected_language"
    private const val DEFAULT_LANGUAGE = "pt"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    /**
     * apply writes asynchronously, but later reads in this process already see the new values.
     */
    fun saveLogin(context: Context, token: String, email: String) {
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_LAST_EMAIL, email)
            .apply()
    }

    /**
     * KEY_LAST_EMAIL is left in place so the login screen can offer it again.
     */
    fun clearToken(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).apply()
    }

    fun getLastEmail(context: Context): String? = prefs(context).getString(KEY_LAST_EMAIL, null)

    fun getSelectedLanguage(context: Context): String =
        prefs(context).getString(KEY_LANGUAGE, null) ?: DEFAULT_LANGUAGE
}
