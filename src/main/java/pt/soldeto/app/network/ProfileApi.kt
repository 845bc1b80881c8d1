/*
 * Retrofit GET of the profile that sends the Authorization value exactly as the caller passes it.
 */
package pt.soldeto.app.network

import retrofit2.http.GET
import retrofit2.http.Header

interface ProfileApi {
    @GET("profile")
    suspend fun getProfile(@Header("Authorization") authorization: String): ProfileResponse
}
