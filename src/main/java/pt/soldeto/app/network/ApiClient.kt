/*
 * Builds one Retrofit instance, using an OkHttp client that logs requests and Gson for conversion,
 * and exposes typed API proxies created from it. All of them share the base URL from ApiConfig and
 * the same HTTP client.
 */
package pt.soldeto.app.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private val loggingInterceptor =
        HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, not headers or bodies, so Authorization
            // values stay out of the log.
            level = HttpLoggingInterceptor.Level.BASIC
        }

    private val httpClient =
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .build()

    private val retrofit: Retrofit =
        Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    val authApi: AuthApi =
        retrofit.create(AuthApi::class.java)

    val profileApi: ProfileApi =
        retrofit.create(ProfileApi::class.java)

    val deviceApi: DeviceApi =
        retrofit.create(DeviceApi::class.java)

    val sessionApi: SessionApi =
        retrofit.create(SessionApi::class.java)

    val reportApi: ReportApi =
        retrofit.create(ReportApi::class.java)

    val publicApi: PublicApi =
        retrofit.create(PublicApi::class.java)
}
