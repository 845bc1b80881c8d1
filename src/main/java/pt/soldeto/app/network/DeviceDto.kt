/*
 * Device record in which every field is nullable and defaults to null.
 */
package pt.soldeto.app.network

data class DeviceDto(
    val id: String? = null,
    val deviceName: String? = null,
    val deviceFingerprint: String? = null,
    val lastSeenAt: String? = null,
    val createdAt: String? = null
)
