package pt.soldeto.app.network

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {

    /**
     * Paths have no leading slash, so they resolve under soldeto-api/.
     */
    @POST("auth/register")
    suspend fun register(
        @Body request: RegisterRequest
    ): AuthResponse

    @POST("auth/login")
    suspend fun login(
        @Body request: LoginRequest
    ): AuthResponse
}
