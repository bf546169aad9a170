/*
 * A singleton JSON client for the backend at Config.API_BASE. Each public suspend function
 * switches to the IO dispatcher, calls a private get/post/delete helper, and turns the status code
 * and body into a model object, a Boolean or a list. The bearer token is shared mutable state:
 * login stores it, logout and clearToken erase it, and all three helpers attach it when present.
 * Network exceptions are caught and become null, -1 or false. checkUpdate and checkHealth build
 * their own requests without the token.
 */
package com.soltabex

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiClient {

    private val BASE = Config.API_BASE

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    /**
     * Read each time a helper builds a request, so a change affects only requests built
     * afterwards.
     */
    private var token: String? = null

    fun setToken(t: String) { token = t }
    fun clearToken() { token = null }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    // ── HTTP helpers ──────────────────────────────────────────────────────────

    private fun get(path: String): String? {
        // The path is appended to BASE as-is, so it must carry its leading slash and any query
        // string.
        val builder = Request.Builder().url("$BASE$path")
        token?.let { builder.header("Authorization", "Bearer $it") }
        return try {
            // use closes the response. A non-2xx status returns null, the same result as a thrown
            // network error, so callers cannot tell the two apart.
            client.newCall(builder.build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
        } catch (e: Exception) { null }
    }

    /**
     * Returns the status code and body for any status. A code of -1 with a null body means the
     * call threw, for example after the 15 s connect or 30 s read timeout.
     */
    private fun post(path: String, body: String): Pair<Int, String?> {
        val builder = Request.Builder()
            .url("$BASE$path")
            .post(body.toRequestBody(JSON))
        token?.let { builder.header("Authorization", "Bearer $it") }
        return try {
            client.newCall(builder.build()).execute().use { resp ->
                Pair(resp.code, resp.body?.string())
            }
        } catch (e: Exception) { Pair(-1, null) }
    }

    /**
     * Same contract as post, but sends the JSON body with a DELETE request.
     */
    private fun delete(path: String, body: String): Pair<Int, String?> {
        val builder = Request.Builder()
            .url("$BASE$path")
            .delete(body.toRequestBody(JSON))
        token?.let { builder.header("Authorization", "Bearer $it") }
        return try {
            client.newCall(builder.build()).execute().use { resp ->
                Pair(resp.code, resp.body?.string())
            }
        } catch (e: Exception) { Pair(-1, null) }
    }

    // ── Update check ──────────────────────────────────────────────────────────

    suspend fun checkUpdate(): AppVersion? = withContext(Dispatchers.IO) {
        try {
            // No Authorization header is set, so this works before login.
            val req = Request.Builder()
                .url("$BASE/api/app/version")
                .build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string()?.let {
                    gson.fromJson(it, AppVersion::class.java)
                } else null
            }
        } catch (e: Exception) { null }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun login(email: String): LoginResult? = withContext(Dispatchers.IO) {
        // Only 200 counts as success, so a 201 falls through to null. A parsed result also stores
        // its token for every later helper call.
        val (code, json) = post("/api/auth/login", gson.toJson(mapOf("email" to email)))
        if (code == 200 && json != null) {
            try {
                gson.fromJson(json, LoginResult::class.java).also { token = it.token }
            } catch (_: Exception) { null }
        } else null
    }

    /**
     * Sends its own login request rather than reusing the one from login. It returns null on 200,
     * on a network failure (where json is null) or on an unparsable body.
     */
    suspend fun getLoginError(email: String): String? = withContext(Dispatchers.IO) {
        val (code, json) = post("/api/auth/login", gson.toJson(mapOf("email" to email)))
        if (code != 200 && json != null) {
            try { gson.fromJson(json, ApiError::class.java).error }
            catch (_: Exception) { null }
        } else null
    }

    suspend fun requestAccess(email: String): Boolean = withContext(Dispatchers.IO) {
        val (code, _) = post("/api/auth/request", gson.toJson(mapOf("email" to email)))
        // Either 200 or 201 is accepted as success here.
        code == 200 || code == 201
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // The post result is ignored, so the local token is cleared even when the server call
        // fails.
        post("/api/auth/logout", "{}")
        token = null
    }

    // ── Health ────────────────────────────────────────────────────────────────

    suspend fun checkHealth(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE/api/health").build()
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
    }

    // ── Browse ────────────────────────────────────────────────────────────────

    suspend fun getCategories(): List<Category> = withContext(Dispatchers.IO) {
        val json = get("/api/browse/categories") ?: return@withContext emptyList()
        // The TypeToken keeps the List element type at runtime. A body of "null" makes fromJson
        // return null, which becomes an empty list.
        gson.fromJson(json, object : TypeToken<List<Category>>() {}.type) ?: emptyList()
    }

    suspend fun getChannels(groupTitle: String? = null, search: String? = null): List<Channel> =
        withContext(Dispatchers.IO) {
            val params = mutableListOf<String>()
            groupTitle?.let { params.add("group_title=${Uri.encode(it)}") }
            search?.let { params.add("search=${Uri.encode(it)}") }
            // Example: groupTitle "News & Sport" with search null gives
            // "?group_title=News%20%26%20Sport". With both null the query string is empty.
            val qs = if (params.isNotEmpty()) "?${params.joinToString("&")}" else ""
            val json = get("/api/browse/channels$qs") ?: return@withContext emptyList()
            gson.fromJson(json, object : TypeToken<List<Channel>>() {}.type) ?: emptyList()
        }

    // ── Stream ────────────────────────────────────────────────────────────────

    suspend fun startStream(channelId: Int?): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        // channelId is an Int, so it is interpolated without quoting or escaping. Null sends an
        // empty object.
        val body = if (channelId != null) """{"channel_id":$channelId}""" else "{}"
        val (code, json) = post("/api/stream/start", body)
        if (code == 200) Pair(true, null)
        else {
            // An unparsable error body or a network failure (code -1, json null) falls back to the
            // fixed message below.
            val err = json?.let { try { gson.fromJson(it, ApiError::class.java).error } catch (_: Exception) { null } }
            Pair(false, err ?: "Cannot start stream")
        }
    }

    /**
     * The response is discarded, so a failed heartbeat is silent.
     */
    suspend fun heartbeat() {
        withContext(Dispatchers.IO) {
            post("/api/stream/heartbeat", "{}")
        }
    }

    suspend fun stopStream() {
        withContext(Dispatchers.IO) {
            post("/api/stream/stop", "{}")
        }
    }

    // ── Favourites ────────────────────────────────────────────────────────────

    suspend fun getFavourites(): List<Channel> = withContext(Dispatchers.IO) {
        val json = get("/api/user/favourites") ?: return@withContext emptyList()
        gson.fromJson(json, object : TypeToken<List<Channel>>() {}.type) ?: emptyList()
    }

    suspend fun addFavourite(channelId: Int): Boolean = withContext(Dispatchers.IO) {
        val (code, _) = post("/api/user/favourites", """{"channel_id":$channelId}""")
        code == 200
    }

    suspend fun removeFavourite(channelId: Int): Boolean = withContext(Dispatchers.IO) {
        // The channel id travels in the DELETE body, not in the URL.
        val (code, _) = delete("/api/user/favourites", """{"channel_id":$channelId}""")
        code == 200
    }

    suspend fun reportDead(channelId: Int, url: String): Boolean = withContext(Dispatchers.IO) {
        // Gson builds this body because the url string may need JSON escaping.
        val body = gson.toJson(mapOf("channel_id" to channelId, "url" to url))
        val (code, _) = post("/api/user/report-dead", body)
        code == 200
    }

    // ── History ───────────────────────────────────────────────────────────────

    suspend fun getHistory(): List<Channel> = withContext(Dispatchers.IO) {
        val json = get("/api/user/history") ?: return@withContext emptyList()
        gson.fromJson(json, object : TypeToken<List<Channel>>() {}.type) ?: emptyList()
    }
}
