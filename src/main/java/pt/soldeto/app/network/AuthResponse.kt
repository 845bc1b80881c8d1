/*
 * Reply to register and login, carrying an optional token, driver and message.
 */
package pt.soldeto.app.network

data class AuthResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val driver: DriverDto? = null,
    val message: String? = null
)
