/*
 * Retrofit endpoints sent without an Authorization header: active promotions, and app update
 * details for a release channel that defaults to "production".
 */
package pt.soldeto.app.network

import retrofit2.http.GET
import retrofit2.http.Query

interface PublicApi {
    @GET("monetization/active")
    suspend fun getActivePromotions(): ActivePromotionsResponse

    @GET("public/app-update")
    suspend fun getPublicAppUpdate(
        @Query("channel") channel: String = "production"
    ): PublicAppUpdateResponse
}
