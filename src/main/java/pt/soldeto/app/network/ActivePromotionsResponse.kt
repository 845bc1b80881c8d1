/*
 * Promotion reply holding an ok flag, an optional popup and home cards.
 */
package pt.soldeto.app.network

data class ActivePromotionsResponse(
    val ok: Boolean = false,
    val popup: PromotionItemResponse? = null,
    val homeCards: List<PromotionItemResponse> = emptyList()
)
