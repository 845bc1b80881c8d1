/*
 * Retrofit declarations for linking, listing and renaming devices. Each call takes its
 * Authorization header value from the caller.
 */
package pt.soldeto.app.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface DeviceApi {

    @POST("devices/link")
    suspend fun linkDevice(
        @Header("Authorization") authorization: String,
        @Body request: LinkDeviceRequest
    ): LinkDeviceResponse

    @GET("devices")
    suspend fun listDevices(
        @Header("Authorization") authorization: String
    ): ListDevicesResponse

    /**
     * deviceId fills the {id} path segment, and Retrofit URL-encodes it.
     */
    @PATCH("devices/{id}")
    suspend fun renameDevice(
        @Header("Authorization") authorization: String,
        @Path("id") deviceId: String,
        @Body request: RenameDeviceRequest
    ): RenameDeviceResponse
}
