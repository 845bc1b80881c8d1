/*
 * Registration data: name, email, password, TVDE card number and expiry, and preferred language.
 */
package pt.soldeto.app.network

data class RegisterRequest(
    val firstName: String,
    val lastName: String,
    val email: String,
    val password: String,
    val tvdeCardNumber: String,
    val tvdeCardExpiresAt: String,
    val preferredLanguage: String
)
