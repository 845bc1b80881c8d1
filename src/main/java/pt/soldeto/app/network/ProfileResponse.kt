/*
 * Profile reply with a success flag, optional driver details and optional message.
 */
package pt.soldeto.app.network

data class ProfileResponse(
    val ok: Boolean = false,
    val driver: DriverDto? = null,
    val message: String? = null,
)
