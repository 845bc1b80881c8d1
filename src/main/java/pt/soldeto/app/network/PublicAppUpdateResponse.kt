/*
 * Update details from the app-update endpoint, including the latest version and whether it is
 * mandatory.
 */
package pt.soldeto.app.network

data class PublicAppUpdateResponse(
    val ok: Boolean = false,
    val channel: String = "",
    val latestVersion: String = "",
    val apkUrl: String = "",
    val downloadPageUrl: String = "",
    val mandatory: Boolean = false
)
