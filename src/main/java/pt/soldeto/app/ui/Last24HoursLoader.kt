/*
 * Fetches driving and rest totals for the last 24 hours using the stored session token. It writes
 * either a one-line summary or an error message into the single status state.
 */
package pt.soldeto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import pt.soldeto.app.R
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.storage.SessionStorage

suspend fun loadLast24Hours(
    context: Context,
    last24hStatus: MutableState<String>
) {
    last24hStatus.value = context.getString(R.string.loading_last_24)

    try {
        val token = SessionStorage.getToken(context)
        // A missing or blank token stops here, before any request is made.
        if (token.isNullOrBlank()) {
            last24hStatus.value = context.getString(R.string.session_not_found)
            return
        }

        val response = ApiClient.sessionApi.getLast24Hours("Bearer $token")

        if (response.ok) {
            // Fills the summary template with the formatted driving time, the formatted rest time,
            // and the number of sessions returned.
            last24hStatus.value = context.getString(
                R.string.last_24_summary_text,
                formatDuration(response.totalDrivingSeconds),
                formatDuration(response.totalRestSeconds),
                response.sessions.size
            )
        } else {
            // The server's own message is shown when present.
            last24hStatus.value = response.message ?: context.getString(R.string.last_24_failed)
        }
    } catch (e: Exception) {
        last24hStatus.value = friendlyErrorMessage(context, e, R.string.last_24_error)
    }
}
