package pt.soldeto.app.network

object ApiConfig {
    /**
     * The trailing slash is required: Retrofit rejects base URLs without one. The JVM system
     * property soldeto.api.url, when set, points the app at another backend (the stub in stubs/).
     */
    val BASE_URL: String = System.getProperty("soldeto.api.url", "https://www.backend.example/soldeto-api/")
}
