/*
 * Driver profile record in which every field is nullable with a null default, so emailVerified may
 * be true, false or null.
 */
package pt.soldeto.app.network

data class DriverDto(
    val id: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val tvdeCardNumber: String? = null,
    val tvdeCardExpiresAt: String? = null,
    val preferredLanguage: String? = null,
    val emailVerified: Boolean? = null
)
