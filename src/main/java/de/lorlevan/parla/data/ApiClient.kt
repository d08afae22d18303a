/*
 * Wraps the server's JSON HTTP API in suspend calls that return parsed results. Each public method
 * builds a JSON body and passes it to post or request. request runs the OkHttp call on the IO
 * dispatcher and adds a bearer token and an If-None-Match header where asked. It turns a 304 into
 * a Conditional with a null body, any other unsuccessful status into ApiException, and an
 * IOException into OfflineException. baseUrl and token are lambdas read on every request, so a
 * changed server or session applies from the next call on.
 */
package de.lorlevan.parla.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Dünner Transport zum Parla-Server. Antwortet der Server mit einem Fehlerstatus, wird eine
 * `ApiException` geworfen; kommt keine Verbindung zustande, eine `OfflineException`.
 */
class ApiClient(
    private val baseUrl: () -> String,
    private val token: () -> String?,
) {
    /**
     * One client with 10-second connect and 20-second read and write timeouts is shared by every
     * call of this instance.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Registriert ein Konto; liefert die neue Sitzung. */
    suspend fun register(username: String, password: String, device: String): Session {
        val body = JSONObject().put("username", username).put("password", password).put("device", device)
        // auth = false leaves out the Authorization header even when a token is already stored;
        // login does the same.
        return session(post("/api/auth/register", body, auth = false))
    }

    suspend fun login(username: String, password: String, device: String): Session {
        val body = JSONObject().put("username", username).put("password", password).put("device", device)
        return session(post("/api/auth/login", body, auth = false))
    }

    /**
     * getString throws JSONException if token or user.username is missing, including when post
     * turned an empty reply into {}.
     */
    private fun session(json: JSONObject) = Session(
        token = json.getString("token"),
        username = json.getJSONObject("user").getString("username"),
    )

    /** Meldet die aktuelle Sitzung beim Server ab. */
    suspend fun logout() {
        // Sends {} with the current token.
        post("/api/auth/logout", JSONObject())
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        post(
            "/api/auth/password",
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword),
        )
    }

    /** Löscht das Mitglieds-Konto serverseitig. */
    suspend fun deleteAccount(password: String) {
        // Unlike the DELETE branch with a null body, this DELETE carries the password as its JSON
        // body.
        request("DELETE", "/api/account", JSONObject().put("password", password), auth = true)
    }

    suspend fun me(): Me {
        // No etag is passed, so no If-None-Match header is sent and body is expected to be
        // non-null.
        val json = JSONObject(request("GET", "/api/me", null, auth = true).body!!)
        return Me(
            username = json.getJSONObject("user").getString("username"),
            settings = Codec.parseSettings(json.getJSONObject("settings")),
        )
    }

    suspend fun putSettings(settings: Codec.Settings): Codec.Settings {
        val json = Codec.settingsJson(settings)
        val result = JSONObject(request("PUT", "/api/settings", json, auth = true).body!!)
        return Codec.parseSettings(result)
    }

    /**
     * The caller passes the etag of its last Conditional. On 304, body is null and that same etag
     * comes back, so a cached copy stays valid.
     */
    suspend fun courseList(etag: String?): Conditional = request("GET", "/api/courses", null, auth = false, etag = etag)

    suspend fun course(id: String, etag: String?): Conditional =
        request("GET", "/api/courses/$id", null, auth = false, etag = etag)

    suspend fun progress(): JSONObject = JSONObject(request("GET", "/api/progress", null, auth = true).body!!)

    suspend fun postEvents(events: JSONArray): JSONObject =
        post("/api/progress/events", JSONObject().put("events", events))

    /**
     * A missing or blank reply body becomes an empty JSONObject, so endpoints that return no
     * content still parse.
     */
    private suspend fun post(path: String, body: JSONObject, auth: Boolean = true): JSONObject =
        request("POST", path, body, auth).body?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()

    /** @param body null = kein Body; bei PUT/POST wird dann `{}` gesendet. */
    private suspend fun request(method: String, path: String, body: JSONObject?, auth: Boolean, etag: String? = null): Conditional =
        withContext(Dispatchers.IO) {
            // trimEnd stops a double slash: a base of "x/" plus "/api/me" gives "x/api/me".
            val builder = Request.Builder().url(baseUrl().trimEnd('/') + path)
            val reqBody = body?.toString()?.toRequestBody(jsonType)
            // Other method strings fall through to the builder's default, which is GET.
            when (method) {
                "GET" -> builder.get()
                "DELETE" -> builder.delete(reqBody)
                "PUT" -> builder.put(reqBody ?: "{}".toRequestBody(jsonType))
                "POST" -> builder.post(reqBody ?: "{}".toRequestBody(jsonType))
            }
            // If token() returns null, the request goes out without Authorization.
            if (auth) token()?.let { builder.header("Authorization", "Bearer $it") }
            etag?.let { builder.header("If-None-Match", "\"$it\"") }
            try {
                http.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string()
                    // Checked before isSuccessful, because 304 lies outside 200..299 and would
                    // otherwise be thrown as an error.
                    if (response.code == 304) return@use Conditional(null, etag)
                    if (!response.isSuccessful) {
                        // Der Server liefert {error, message}; fehlt das, wird der HTTP-Status verwendet.
                        val (code, message) = try {
                            // A null or non-JSON body makes JSONObject throw, so for a 500 the
                            // catch yields "http_500" and "Serverfehler (500).".
                            JSONObject(text.orEmpty()).let {
                                it.optString("error", "http_${response.code}") to
                                    it.optString("message", "Fehler ${response.code}")
                            }
                        } catch (e: JSONException) {
                            "http_${response.code}" to "Serverfehler (${response.code})."
                        }
                        throw ApiException(response.code, code, message)
                    }
                    // Quotes are stripped from the ETag and added back when it is sent, so a header
                    // "abc" in quotes is stored as abc and sent back unchanged.
                    Conditional(text.orEmpty(), response.header("ETag")?.trim('"'))
                }
            } catch (e: IOException) {
                // Only transport failures are mapped here. JSON parse errors in callers propagate
                // unchanged.
                throw OfflineException(e)
            }
        }

    /**
     * A null body means "not modified". Otherwise body holds the reply text, possibly empty.
     */
    data class Conditional(val body: String?, val etag: String?)
    data class Session(val token: String, val username: String)
    data class Me(val username: String, val settings: Codec.Settings)
}
