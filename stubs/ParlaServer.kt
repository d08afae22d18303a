/*
 * Stand-in for the Parla server, for local runs and tests: it serves exactly the calls that
 * data.ApiClient makes, keeps accounts, tokens, settings and progress in memory for its run, and
 * serves the course files of one folder. Progress events are applied with the program's own rules
 * (Codec, ProgressLogic), so server and program agree.
 */
package de.lorlevan.parla.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.lorlevan.parla.data.Codec
import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.Progress
import de.lorlevan.parla.engine.ProgressLogic
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ParlaServer(coursesDir: File, port: Int = 0) {
    private class User(
        val name: String,
        var password: String,
        var settings: Codec.Settings = Codec.Settings(),
        var progress: Progress = Progress(),
        val applied: MutableSet<String> = HashSet(),
    )

    private class Reply(val status: Int, val body: String?, val etag: String? = null)

    private val files = coursesDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
        .map { it.readText() }
    private val courses: Map<String, Pair<Course, String>> = files.associate { text ->
        val course = Codec.parseCourse(text, sha(text))
        course.id to (course to text)
    }
    private val listHash = sha(courses.values.joinToString(",") { it.first.hash })

    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** Called with "METHOD /path" after a request is handled and before its reply is sent. */
    @Volatile var beforeReply: (String) -> Unit = {}

    init {
        http.createContext("/") { ex ->
            try {
                val reply = synchronized(this) { handle(ex) }
                beforeReply("${ex.requestMethod} ${ex.requestURI.path}")
                respond(ex, reply)
            } finally { ex.close() }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(16)

    private fun error(status: Int, code: String, message: String) =
        Reply(status, JSONObject().put("error", code).put("message", message).toString())

    private fun ok(json: JSONObject) = Reply(200, json.toString())

    private fun session(user: User): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return ok(JSONObject().put("token", token).put("user", JSONObject().put("username", user.name)))
    }

    private fun conditional(ex: HttpExchange, hash: String, body: String) =
        if (ex.requestHeaders.getFirst("If-None-Match")?.trim('"') == hash) Reply(304, null)
        else Reply(200, body, hash)

    private fun handle(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        val route = "${ex.requestMethod} $path"
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        when {
            route == "GET /api/courses" -> return conditional(ex, listHash, Codec.courseListJson(listHash,
                courses.values.map { (c, _) -> Codec.CourseInfo(c.id, c.name, c.flag, c.version, c.hash) }).toString())
            route.startsWith("GET /api/courses/") -> {
                val (course, file) = courses[path.substringAfterLast('/')]
                    ?: return error(404, "not_found", "Diesen Kurs gibt es nicht.")
                return conditional(ex, course.hash, file)
            }
            route == "POST /api/auth/register" -> {
                val name = body.optString("username").trim()
                val password = body.optString("password")
                if (name.isEmpty() || password.isEmpty()) {
                    return error(400, "invalid", "Benutzername und Passwort dürfen nicht leer sein.")
                }
                if (users.containsKey(name.lowercase())) {
                    return error(409, "username_taken", "Dieser Benutzername ist schon vergeben.")
                }
                return session(User(name, password).also { users[name.lowercase()] = it })
            }
            route == "POST /api/auth/login" -> {
                val user = users[body.optString("username").trim().lowercase()]
                if (user == null || user.password != body.optString("password")) {
                    return error(401, "invalid_credentials", "Benutzername oder Passwort ist falsch.")
                }
                return session(user)
            }
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token] ?: return error(401, "unauthorized", "Bitte melde dich erneut an.")
        return when (route) {
            "POST /api/auth/logout" -> { tokens.remove(token); ok(JSONObject()) }
            "POST /api/auth/password" -> when {
                user.password != body.optString("oldPassword") ->
                    error(403, "wrong_password", "Das bisherige Passwort ist falsch.")
                body.optString("newPassword").isEmpty() ->
                    error(400, "invalid", "Das neue Passwort darf nicht leer sein.")
                else -> { user.password = body.getString("newPassword"); ok(JSONObject()) }
            }
            "DELETE /api/account" -> {
                if (user.password != body.optString("password")) {
                    return error(403, "wrong_password", "Das Passwort ist falsch.")
                }
                users.remove(user.name.lowercase())
                tokens.values.removeAll { it === user }
                ok(JSONObject())
            }
            "GET /api/me" -> ok(JSONObject().put("user", JSONObject().put("username", user.name))
                .put("settings", Codec.settingsJson(user.settings)))
            "PUT /api/settings" -> {
                user.settings = Codec.parseSettings(body)
                ok(Codec.settingsJson(user.settings))
            }
            "GET /api/progress" -> ok(Codec.progressJson(user.progress))
            "POST /api/progress/events" -> {
                val rejected = JSONArray()
                val events = body.optJSONArray("events") ?: JSONArray()
                for (i in 0 until events.length()) {
                    val event = Codec.parseEvent(events.getJSONObject(i)) ?: continue
                    val course = courses[event.course]?.first
                    if (course == null) { rejected.put(event.id); continue }
                    if (user.applied.add(event.id)) user.progress = ProgressLogic.apply(user.progress, event, course)
                }
                ok(JSONObject().put("progress", Codec.progressJson(user.progress)).put("rejected", rejected))
            }
            else -> error(404, "not_found", "Unbekannte Anfrage.")
        }
    }

    private fun respond(ex: HttpExchange, reply: Reply) {
        reply.etag?.let { ex.responseHeaders.add("ETag", "\"$it\"") }
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1)
            return
        }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Starts the stand-in: arguments are the port (default 8080) and the course folder (default stubs/courses). */
fun main(args: Array<String>) {
    val server = ParlaServer(File(args.getOrElse(1) { "stubs/courses" }), args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Parla server stand-in listening on ${server.url}")
}
