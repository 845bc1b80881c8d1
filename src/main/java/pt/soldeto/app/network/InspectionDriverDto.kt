/*
 * Holds driver identity and TVDE card fields; each is nullable and defaults to null.
 */
package pt.soldeto.app.network

data class InspectionDriverDto(
    val firstName: String? = null,
    val lastName: String? = null,
    val tvdeCardNumber: String? = null,
    val tvdeCardExpiresAt: String? = null,
)
