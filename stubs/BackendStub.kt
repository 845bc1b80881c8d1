/*
 * Stand-in for the SoldeTo REST backend (ApiConfig.BASE_URL), a host that can't be had here.
 * Written from the app's own callers (the Api interfaces in network): every path, method, header, body and reply
 * field there. It keeps drivers, tokens, devices and sessions in memory, builds the inspection
 * report PDF with PDFBox and reads promotions and app updates from the JSON files beside it.
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=pt.soldeto.stub.BackendStubKt
 */
package pt.soldeto.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

private const val BASE_PATH = "/soldeto-api/"
private const val WINDOW_SECONDS = 24 * 3600L
private val LISBON: ZoneId = ZoneId.of("Europe/Lisbon")
private val TEXT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(LISBON)

private class ApiError(val status: Int, message: String) : Exception(message)

private class Driver(
    val id: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val password: String,
    val tvdeCardNumber: String,
    val tvdeCardExpiresAt: String,
    val preferredLanguage: String,
) {
    var lastSyncAt: Instant? = null

    fun toJson() = mapOf(
        "id" to id, "firstName" to firstName, "lastName" to lastName, "email" to email,
        "tvdeCardNumber" to tvdeCardNumber, "tvdeCardExpiresAt" to tvdeCardExpiresAt,
        "preferredLanguage" to preferredLanguage, "emailVerified" to false,
    )
}

private class Device(val id: String, val driverId: String, var deviceName: String, val deviceFingerprint: String, val createdAt: Instant) {
    var lastSeenAt: Instant = createdAt

    fun toJson() = mapOf(
        "id" to id, "deviceName" to deviceName, "deviceFingerprint" to deviceFingerprint,
        "lastSeenAt" to lastSeenAt.toString(), "createdAt" to createdAt.toString(),
    )
}

private class Session(val id: String, val driverId: String, val deviceId: String, val deviceName: String, val platform: String?, val startedAt: Instant) {
    var endedAt: Instant? = null
    var endReason: String? = null

    val open get() = endedAt == null

    fun seconds(now: Instant) = Duration.between(startedAt, endedAt ?: now).seconds

    /** The seconds of this session inside [from, to]. */
    fun secondsWithin(from: Instant, to: Instant): Long {
        val start = maxOf(startedAt, from)
        val end = minOf(endedAt ?: to, to)
        return if (end.isAfter(start)) Duration.between(start, end).seconds else 0
    }

    fun toJson(now: Instant, extra: Map<String, Any?> = emptyMap()) = mapOf(
        "id" to id, "deviceId" to deviceId, "deviceName" to deviceName, "platform" to platform,
        "startedAt" to startedAt.toString(), "endedAt" to endedAt?.toString(),
        "status" to if (open) "active" else "finished", "endReason" to endReason,
        "durationSeconds" to if (open) null else seconds(now),
        "elapsedSeconds" to if (open) seconds(now) else null,
    ) + extra
}

class BackendStub(private val dataDir: File = File("stubs")) {
    private val gson = Gson()
    private val drivers = mutableListOf<Driver>()
    private val tokens = mutableMapOf<String, Driver>()
    private val devices = mutableListOf<Device>()
    private val sessions = mutableListOf<Session>()
    private var reportCount = 0
    private var server: HttpServer? = null

    /** Serves on host:port (0 takes a free port) and returns the base URL the app should use. */
    fun start(host: String = "127.0.0.1", port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(host, port), 0)
        http.createContext(BASE_PATH) { exchange -> serve(exchange) }
        http.executor = Executors.newFixedThreadPool(4)
        http.start()
        server = http
        return "http://$host:${http.address.port}$BASE_PATH"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun serve(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path.removePrefix(BASE_PATH).trimEnd('/')
            val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (request.isBlank()) JsonObject() else JsonParser.parseString(request).asJsonObject
            200 to synchronized(this) { route(exchange, path, json) }
        } catch (error: ApiError) {
            error.status to mapOf("ok" to false, "message" to error.message)
        } catch (error: Exception) {
            400 to mapOf("ok" to false, "message" to (error.message ?: "Pedido inválido"))
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, path: String, body: JsonObject): Map<String, Any?> {
        val method = exchange.requestMethod
        when ("$method $path") {
            "POST auth/register" -> return register(body)
            "POST auth/login" -> return login(body)
            "GET monetization/active" -> return promotions()
            "GET public/app-update" -> return appUpdate(queryParam(exchange, "channel") ?: "production")
        }
        val driver = authorize(exchange)
        val now = Instant.now()
        return when {
            method == "GET" && path == "profile" -> mapOf("ok" to true, "driver" to driver.toJson())
            method == "GET" && path == "devices" ->
                mapOf("ok" to true, "devices" to devices.filter { it.driverId == driver.id }.map { it.toJson() })
            method == "POST" && path == "devices/link" -> linkDevice(driver, body, now)
            method == "PATCH" && path.startsWith("devices/") -> renameDevice(driver, path.removePrefix("devices/"), body)
            method == "POST" && path == "sessions/start" -> startSession(driver, body, now)
            method == "POST" && path == "sessions/heartbeat" -> heartbeat(driver, body, now)
            method == "POST" && path == "sessions/finish" -> finishSession(driver, body, now)
            method == "GET" && path == "sessions/active" -> {
                val open = openSession(driver)
                mapOf("ok" to true, "active" to (open != null), "session" to open?.toJson(now))
            }
            method == "GET" && path == "sessions/last-24h" -> last24Hours(driver, now)
            method == "POST" && path == "reports/inspection" -> inspectionReport(driver, now)
            else -> throw ApiError(404, "Caminho desconhecido: $method $path")
        }
    }

    private fun JsonObject.text(name: String): String =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()

    private fun required(body: JsonObject, vararg names: String): List<String> = names.map { name ->
        body.text(name).ifEmpty { throw ApiError(400, "Campo em falta: $name") }
    }

    private fun queryParam(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.query?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }?.getOrNull(1)

    private fun authorize(exchange: HttpExchange): Driver {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        return tokens[header.removePrefix("Bearer ").trim()] ?: throw ApiError(401, "Sessão inválida")
    }

    private fun newToken(driver: Driver): String = UUID.randomUUID().toString().also { tokens[it] = driver }

    private fun register(body: JsonObject): Map<String, Any?> {
        val fields = required(body, "firstName", "lastName", "email", "password", "tvdeCardNumber", "tvdeCardExpiresAt")
        if (drivers.any { it.email.equals(fields[2], ignoreCase = true) }) throw ApiError(409, "Email já registado")
        val driver = Driver(
            UUID.randomUUID().toString(), fields[0], fields[1], fields[2], fields[3], fields[4], fields[5],
            body.text("preferredLanguage").ifEmpty { "pt" },
        )
        drivers += driver
        return mapOf("ok" to true, "token" to newToken(driver), "driver" to driver.toJson(), "message" to "Conta criada")
    }

    private fun login(body: JsonObject): Map<String, Any?> {
        val email = body.text("email")
        val driver = drivers.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password == body.text("password") }
            ?: throw ApiError(401, "Email ou PIN incorretos")
        return mapOf("ok" to true, "token" to newToken(driver), "driver" to driver.toJson())
    }

    private fun linkDevice(driver: Driver, body: JsonObject, now: Instant): Map<String, Any?> {
        val (deviceName, fingerprint) = required(body, "deviceName", "deviceFingerprint")
        val device = devices.firstOrNull { it.driverId == driver.id && it.deviceFingerprint == fingerprint }
            ?: Device(UUID.randomUUID().toString(), driver.id, deviceName, fingerprint, now).also { devices += it }
        device.lastSeenAt = now
        return mapOf("ok" to true, "device" to device.toJson())
    }

    private fun renameDevice(driver: Driver, deviceId: String, body: JsonObject): Map<String, Any?> {
        val (deviceName) = required(body, "deviceName")
        val device = ownDevice(driver, deviceId)
        device.deviceName = deviceName
        return mapOf("ok" to true, "device" to device.toJson())
    }

    private fun ownDevice(driver: Driver, deviceId: String): Device =
        devices.firstOrNull { it.id == deviceId && it.driverId == driver.id } ?: throw ApiError(404, "Dispositivo não encontrado")

    private fun openSession(driver: Driver): Session? = sessions.firstOrNull { it.driverId == driver.id && it.open }

    private fun startSession(driver: Driver, body: JsonObject, now: Instant): Map<String, Any?> {
        val (deviceId) = required(body, "deviceId")
        val device = ownDevice(driver, deviceId)
        if (openSession(driver) != null) throw ApiError(409, "Já existe uma condução ativa")
        val session = Session(UUID.randomUUID().toString(), driver.id, device.id, device.deviceName, body.text("platform").ifEmpty { null }, now)
        sessions += session
        device.lastSeenAt = now
        driver.lastSyncAt = now
        return mapOf("ok" to true, "session" to session.toJson(now))
    }

    private fun heartbeat(driver: Driver, body: JsonObject, now: Instant): Map<String, Any?> {
        val sessionId = body.text("sessionId")
        val open = openSession(driver)?.takeIf { sessionId.isEmpty() || it.id == sessionId }
        driver.lastSyncAt = now
        return mapOf("ok" to true, "active" to (open != null), "session" to open?.toJson(now))
    }

    private fun finishSession(driver: Driver, body: JsonObject, now: Instant): Map<String, Any?> {
        val (sessionId) = required(body, "sessionId")
        val session = sessions.firstOrNull { it.id == sessionId && it.driverId == driver.id && it.open }
            ?: throw ApiError(404, "Sessão não encontrada ou já terminada")
        session.endedAt = now
        session.endReason = body.text("endReason").ifEmpty { "manual" }
        driver.lastSyncAt = now
        return mapOf("ok" to true, "session" to session.toJson(now), "message" to "Condução terminada")
    }

    /** The driver's sessions within the 24 h before now, each with its seconds inside the window. */
    private fun window(driver: Driver, now: Instant): Map<String, Any?> {
        val start = now.minusSeconds(WINDOW_SECONDS)
        val inWindow = sessions.filter { it.driverId == driver.id && !(it.endedAt ?: now).isBefore(start) }
        val driving = inWindow.sumOf { it.secondsWithin(start, now) }
        return mapOf(
            "timezone" to LISBON.id,
            "windowStart" to start.atZone(LISBON).toOffsetDateTime().toString(),
            "windowEnd" to now.atZone(LISBON).toOffsetDateTime().toString(),
            "windowDuration" to "24h00min",
            "totalDrivingSeconds" to driving,
            "totalRestSeconds" to WINDOW_SECONDS - driving,
            "sessions" to inWindow.map { it.toJson(now, mapOf("durationSeconds" to it.secondsWithin(start, now))) },
        )
    }

    private fun last24Hours(driver: Driver, now: Instant) = mapOf("ok" to true) + window(driver, now)

    private fun inspectionReport(driver: Driver, now: Instant): Map<String, Any?> {
        reportCount += 1
        val window = window(driver, now)
        val reportNumber = "RF-%s-%04d".format(DateTimeFormatter.ofPattern("yyyyMMdd").format(now.atZone(LISBON)), reportCount)
        @Suppress("UNCHECKED_CAST")
        val sessionRows = window["sessions"] as List<Map<String, Any?>>
        val officialText = buildList {
            add("Relatório de fiscalização TVDE n.º $reportNumber")
            add("Motorista: ${driver.firstName} ${driver.lastName}")
            add("Cartão TVDE: ${driver.tvdeCardNumber}, válido até ${driver.tvdeCardExpiresAt}")
            add("Período: ${TEXT_TIME.format(now.minusSeconds(WINDOW_SECONDS))} a ${TEXT_TIME.format(now)} (${LISBON.id})")
            add("Tempo de condução: ${hours(window["totalDrivingSeconds"] as Long)}")
            add("Tempo de descanso: ${hours(window["totalRestSeconds"] as Long)}")
            add("Sessões: ${sessionRows.size}")
            sessionRows.forEachIndexed { index, row ->
                val end = (row["endedAt"] as String?)?.let { TEXT_TIME.format(Instant.parse(it)) } ?: "em curso"
                add("${index + 1}. ${row["deviceName"]}: ${TEXT_TIME.format(Instant.parse(row["startedAt"] as String))} a $end, ${hours(row["durationSeconds"] as Long)}")
            }
        }
        val report = window + mapOf(
            "reportNumber" to reportNumber,
            "generatedAt" to now.atZone(LISBON).toOffsetDateTime().toString(),
            "driver" to mapOf(
                "firstName" to driver.firstName, "lastName" to driver.lastName,
                "tvdeCardNumber" to driver.tvdeCardNumber, "tvdeCardExpiresAt" to driver.tvdeCardExpiresAt,
            ),
            "lastSyncAt" to driver.lastSyncAt?.atZone(LISBON)?.toOffsetDateTime()?.toString(),
            "officialText" to officialText.joinToString("\n"),
            "pdf" to mapOf(
                "filename" to "$reportNumber.pdf",
                "mimeType" to "application/pdf",
                "base64" to Base64.getEncoder().encodeToString(pdf(officialText)),
            ),
        )
        return mapOf("ok" to true, "report" to report)
    }

    private fun hours(seconds: Long) = "%dh%02dmin".format(seconds / 3600, (seconds % 3600) / 60)

    /** One line of text per row, a new A4 page every 48 lines. */
    private fun pdf(lines: List<String>): ByteArray = PDDocument().use { document ->
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        lines.chunked(48).forEach { pageLines ->
            val page = PDPage()
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                content.beginText()
                content.setFont(font, 10f)
                content.setLeading(14f)
                content.newLineAtOffset(50f, page.mediaBox.height - 60f)
                pageLines.forEach { line ->
                    content.showText(line)
                    content.newLine()
                }
                content.endText()
            }
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    private fun dataFile(name: String): JsonObject =
        JsonParser.parseString(File(dataDir, name).readText()).asJsonObject

    private fun promotions(): Map<String, Any?> {
        val data = dataFile("promotions.json")
        fun isActive(item: JsonObject) = item.get("active")?.asBoolean == true
        val popup = data.getAsJsonObject("popup")?.takeIf { isActive(it) }
        val homeCards = data.getAsJsonArray("homeCards").map { it.asJsonObject }.filter { isActive(it) }
        return mapOf("ok" to true, "popup" to popup, "homeCards" to homeCards)
    }

    private fun appUpdate(channel: String): Map<String, Any?> {
        val entry = dataFile("app-update.json").getAsJsonObject(channel) ?: throw ApiError(404, "Canal desconhecido: $channel")
        return mapOf("ok" to true, "channel" to channel) + gson.fromJson<Map<String, Any?>>(entry, Map::class.java)
    }
}

/** Serves the stub on 127.0.0.1 (port from the first argument, else 8080) until stopped. */
fun main(args: Array<String>) {
    val url = BackendStub().start(port = args.firstOrNull()?.toInt() ?: 8080)
    println("Backend stub at $url (run the app with -Dsoldeto.api.url=$url)")
}
