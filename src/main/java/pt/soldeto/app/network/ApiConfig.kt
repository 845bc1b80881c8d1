package pt.soldeto.app.network

object ApiConfig {
    /**
     * The trailing slash is required: Retrofit rejects base URLs without one.
     */
    const val BASE_URL = "https://www.backend.example/soldeto-api/"
}
