/*
 * Retrofit interface for driving sessions: the start, heartbeat and finish calls, plus queries for
 * the active session and the last 24 hours. Each call takes the whole Authorization header value
 * from the caller, so any scheme prefix must already be part of the string passed in.
 */
package pt.soldeto.app.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface SessionApi {
    /**
     * The body carries the device id and an optional platform.
     */
    @POST("sessions/start")
    suspend fun startSession(
        @Header("Authorization") authorization: String,
        @Body request: StartSessionRequest
    ): StartSessionResponse

    @POST("sessions/heartbeat")
    suspend fun heartbeatSession(
        @Header("Authorization") authorization: String,
        @Body request: HeartbeatSessionRequest
    ): HeartbeatSessionResponse

    @POST("sessions/finish")
    suspend fun finishSession(
        @Header("Authorization") authorization: String,
        @Body request: FinishSessionRequest
    ): FinishSessionResponse

    @GET("sessions/active")
    suspend fun getActiveSession(
        @Header("Authorization") authorization: String
    ): ActiveSessionResponse

    @GET("sessions/last-24h")
    suspend fun getLast24Hours(
        @Header("Authorization") authorization: String
    ): Last24HoursResponse
}
