/*
 * Login body that sends the email and password together with the device's fingerprint.
 */
package pt.soldeto.app.network

data class LoginRequest(
    val email: String,
    val password: String,
    val deviceFingerprint: String,
)
