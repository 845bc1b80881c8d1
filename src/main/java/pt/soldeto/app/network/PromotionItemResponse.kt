/*
 * One promotion entry with display text, an active flag and a call-to-action link.
 */
package pt.soldeto.app.network

data class PromotionItemResponse(
    val _id: String = "",
    val active: Boolean = false,
    val emoji: String = "🎁",
    val title: String = "",
    val description: String = "",
    val ctaText: String = "",
    val ctaUrl: String = "",
)
