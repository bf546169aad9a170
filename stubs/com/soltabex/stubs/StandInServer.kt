/*
 * Every HTTP request runs handle while holding the object's lock, the same lock that guards start,
 * stop and reset, so requests take turns with one another and with those calls. Health, version,
 * login and access requests are answered before any token check; every other /api route needs a
 * Bearer token that login put into tokens. A channel_id in the body must name a loaded channel, or
 * the answer is 404. Favourites, history and streams are kept per email. A stream start gets 409
 * while the account's last stream is not stopped and its last start or heartbeat is less than 90
 * seconds old. reset reads base when it loads the data file, so it runs only after start has set
 * base.
 */
package com.soltabex.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin

/**
 * Stand-in for the SoltaBex service API at Config.API_BASE, which cannot be had here. Written from ApiClient's
 * calls, it does the real work on the data in stubs/standin-data.json (accounts, channels, app version) with its
 * state in memory, and serves the channels' streams itself: /media/tone.wav is a minute of PCM tone; every other
 * stream and every logo is 404. It listens on 127.0.0.1 at the address that the system property soltabex.api_base names,
 * or on a free port that it then writes to that property.
 */
object StandInServer {
    const val PROPERTY = "soltabex.api_base"
    private const val STREAM_TIMEOUT_MS = 90_000
    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    class Account(val email: String, val name: String)
    class Version(val version_name: String, var version_code: Int, val download_url: String)
    class Channel(
        val channel_id: Int, val name: String, val group_title: String, val logo: String?,
        val country_code: String, val urls: List<String>, var url: String?
    )
    private class Data(val accounts: List<Account>, val app_version: Version, val channels: List<Channel>)
    /** An account's stream: started or kept alive at [seen], until [stopped]. */
    private class Stream(var seen: Long, var stopped: Boolean = false)
    class Report(val email: String, val channelId: Int, val url: String)

    private val gson = Gson()
    private var server: HttpServer? = null
    lateinit var base: String
        private set
    lateinit var version: Version
        private set
    private lateinit var accounts: Map<String, Account>
    private lateinit var channels: Map<Int, Channel>
    private val tokens = mutableMapOf<String, String>()
    private val requests = mutableSetOf<String>()
    private val favourites = mutableMapOf<String, LinkedHashSet<Int>>()
    private val history = mutableMapOf<String, MutableList<Int>>()
    private val streams = mutableMapOf<String, Stream>()
    val reports = mutableListOf<Report>()
    val heartbeats = mutableListOf<String>()
    val stops = mutableListOf<String>()

    /** Starts the server, with its data loaded the first time, and returns its address. */
    @Synchronized
    fun start(): String {
        if (server != null) return base
        val port = System.getProperty(PROPERTY)?.let { URI(it).port } ?: 0
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        server = http
        base = "http://127.0.0.1:${http.address.port}"
        System.setProperty(PROPERTY, base)
        if (!::version.isInitialized) reset()
        println("Stand-in API server listening on $base")
        return base
    }

    /** Stops the server; start() opens it again at the same address. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Reloads the data file and forgets every token, request, favourite, stream and report. */
    @Synchronized
    fun reset() {
        val data = gson.fromJson(File("stubs/standin-data.json").readText().replace("{base}", base), Data::class.java)
        data.channels.forEach { it.url = it.urls.first() }
        accounts = data.accounts.associateBy { it.email }
        channels = data.channels.associateBy { it.channel_id }
        version = data.app_version
        listOf(tokens, favourites, history, streams).forEach { it.clear() }
        listOf(requests, reports, heartbeats, stops).forEach { it.clear() }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (!path.startsWith("/api/")) {
            return if (path == "/media/tone.wav") ex.send(200, TONE, "audio/wav") else ex.reply(404, error("Not found"))
        }
        val route = "${ex.requestMethod} $path"
        val body = body(ex)
        when (route) {
            "GET /api/health" -> return ex.reply(200, mapOf("status" to "ok"))
            "GET /api/app/version" -> return ex.reply(200, version)
            "POST /api/auth/login" -> return login(ex, body["email"] as? String)
            "POST /api/auth/request" -> return requestAccess(ex, body["email"] as? String)
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val email = tokens[token] ?: return ex.reply(401, error("Not logged in"))
        val channelId = (body["channel_id"] as? Number)?.toInt()
        if (channelId != null && channelId !in channels) return ex.reply(404, error("Unknown channel"))
        val favs = favourites.getOrPut(email) { LinkedHashSet() }
        val watched = history.getOrPut(email) { mutableListOf() }
        when (route) {
            "POST /api/auth/logout" -> tokens.remove(token)
            "GET /api/browse/categories" ->
                return ex.reply(200, channels.values.groupingBy { it.group_title }.eachCount().map { mapOf("name" to it.key, "count" to it.value) })
            "GET /api/browse/channels" -> {
                val query = query(ex)
                return ex.reply(200, channels.values.filter { ch ->
                    query["group_title"].let { it == null || it == ch.group_title } &&
                        query["search"].let { it == null || ch.name.contains(it, ignoreCase = true) }
                })
            }
            "POST /api/stream/start" -> {
                val now = System.currentTimeMillis()
                val active = streams[email]
                if (active != null && !active.stopped && now - active.seen < STREAM_TIMEOUT_MS) {
                    return ex.reply(409, error("Another stream is already playing on this account"))
                }
                streams[email] = Stream(now)
                channelId?.let { watched.remove(it); watched.add(0, it) }
            }
            "POST /api/stream/heartbeat" -> { streams[email]?.seen = System.currentTimeMillis(); heartbeats += email }
            "POST /api/stream/stop" -> { streams[email]?.stopped = true; stops += email }
            "GET /api/user/favourites" -> return ex.reply(200, favs.map { channels.getValue(it) })
            "POST /api/user/favourites" -> favs += channelId ?: return ex.reply(400, error("channel_id missing"))
            "DELETE /api/user/favourites" -> favs -= channelId ?: return ex.reply(400, error("channel_id missing"))
            "GET /api/user/history" -> return ex.reply(200, watched.map { channels.getValue(it) })
            "POST /api/user/report-dead" -> {
                val report = Report(email, channelId ?: return ex.reply(400, error("channel_id missing")), body["url"] as? String ?: "")
                reports += report
                println("Dead stream reported by ${report.email}: channel ${report.channelId} at ${report.url}")
            }
            else -> return ex.reply(404, error("Not found"))
        }
        ex.reply(200, mapOf("status" to "ok"))
    }

    private fun login(ex: HttpExchange, email: String?) {
        val account = accounts[email] ?: return ex.reply(404, error("No account found for $email"))
        val token = UUID.randomUUID().toString()
        tokens[token] = account.email
        ex.reply(200, mapOf("token" to token, "email" to account.email, "name" to account.name))
    }

    private fun requestAccess(ex: HttpExchange, email: String?) = when {
        email == null || !EMAIL.matches(email) -> ex.reply(400, error("A valid email is needed"))
        requests.add(email) -> ex.reply(201, mapOf("status" to "requested"))
        else -> ex.reply(200, mapOf("status" to "already requested"))
    }

    private fun error(text: String) = mapOf("error" to text)

    /** The request's JSON object, empty when it has none. */
    @Suppress("UNCHECKED_CAST")
    private fun body(ex: HttpExchange): Map<String, Any?> =
        gson.fromJson(ex.requestBody.reader().readText(), Map::class.java) as Map<String, Any?>? ?: emptyMap()

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split("&")
        .filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun HttpExchange.reply(code: Int, value: Any) = send(code, gson.toJson(value).toByteArray(), "application/json")

    private fun HttpExchange.send(code: Int, bytes: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /** A minute of a 440 Hz tone, 8 kHz 8-bit mono PCM, in a WAV file. */
    private val TONE: ByteArray = ByteBuffer.allocate(44 + 480_000).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + 480_000); put("WAVEfmt ".toByteArray())
        putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
        put("data".toByteArray()); putInt(480_000)
        for (i in 0 until 480_000) put((128 + sin(2 * PI * 440 * i / 8000) * 60).toInt().toByte())
    }.array()
}
