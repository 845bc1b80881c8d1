package pt.soldeto.app

import android.os.Looper
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import pt.soldeto.app.network.ApiClient
import pt.soldeto.app.network.LinkDeviceRequest
import pt.soldeto.app.network.LoginRequest
import pt.soldeto.app.network.RegisterRequest
import pt.soldeto.stub.BackendStub

/**
 * Starts the backend stub once per test JVM on a free loopback port and points the app at it,
 * before ApiClient (which reads the URL once) is first used.
 */
object TestBackend {
    val url: String = System.getProperty("soldeto.api.url")
        ?: BackendStub().start().also { System.setProperty("soldeto.api.url", it) }

    class Driver(val email: String, val pin: String, val token: String) {
        val auth get() = "Bearer $token"
    }

    /** A new driver registered and logged in through the app's own client. */
    fun newDriver(pin: String = "123456"): Driver = runBlocking {
        val email = "driver-${UUID.randomUUID()}@example.pt"
        ApiClient.authApi.register(RegisterRequest("Ana", "Silva", email, pin, "12345678/2020", "2030-05-12", "pt"))
        Driver(email, pin, ApiClient.authApi.login(LoginRequest(email, pin, "test-phone")).token!!)
    }

    /** A device of the driver's, linked through the app's own client; returns its id. */
    fun linkDevice(driver: Driver, name: String, fingerprint: String): String = runBlocking {
        ApiClient.deviceApi.linkDevice(driver.auth, LinkDeviceRequest(name, fingerprint)).device!!.id!!
    }
}

/** Runs the main looper until the condition holds (network replies resume on it). */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
