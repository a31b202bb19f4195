/*
 * Stand-in for the portal's web site (a Laravel site that can't be had here), on okhttp3's
 * MockWebServer. It serves only what the app calls, from the users and characters it is given:
 * sessions in a cookie, the CSRF token in the login form and in an XSRF-TOKEN cookie, login and
 * logout, the app's JSON API, small HTML pages for the WebView, and files put into [files].
 */
package sitestub

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class SiteStub(
    private val passwords: Map<String, String>,
    characters: Map<String, List<Character>>,
) : Dispatcher() {

    data class Character(
        val guid: String,
        val serverId: Int,
        val name: String,
        val serverName: String,
        val level: Int,
        val classId: Int,
        val classSlug: String,
        val classColor: String,
        val raceId: Int,
        val raceName: String,
        val raceIcon: String,
        val isMain: Boolean = false,
    )

    private class Session(val csrf: String, var user: String? = null)

    private val sessions = mutableMapOf<String, Session>()
    private val characters = characters.mapValues { it.value.toMutableList() }

    /** What the app registered, unregistered and marked read, in order. */
    val registeredTokens = mutableListOf<String>()
    val unregisteredTokens = mutableListOf<String>()
    val threadsRead = mutableListOf<Long>()

    /** Static files by path: content type and bytes (avatars, the APK). */
    val files = mutableMapOf<String, Pair<String, ByteArray>>()

    /** Info of the latest APK, served at /app/api/app/latest when set. */
    var latestApk: JSONObject? = null

    val server = MockWebServer().also { it.dispatcher = this }

    fun url(path: String): String = server.url(path).toString()

    /** Ends every session, as the site does when sessions expire. */
    fun expireSessions() = synchronized(this) { sessions.clear() }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.requestUrl?.encodedPath ?: "/"
        val cookies = request.getHeader("Cookie").orEmpty().split(";").map { it.trim() }
            .filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        var sessionId = cookies[SESSION_COOKIE]?.takeIf { it in sessions }
        val fresh = sessionId == null
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString()
            sessions[sessionId] = Session(csrf = UUID.randomUUID().toString().replace("-", "+") + "=")
        }
        val session = sessions.getValue(sessionId)
        val body = request.body.clone().readUtf8()
        val response = route(request.method.orEmpty(), path, session, request, body)
        // Both cookies go out only when a session is new here; Laravel's session and CSRF
        // middleware set the session cookie and an encrypted XSRF-TOKEN cookie on every response.
        if (fresh) {
            response.addHeader("Set-Cookie", "$SESSION_COOKIE=$sessionId; Path=/; HttpOnly")
            response.addHeader("Set-Cookie", "XSRF-TOKEN=${URLEncoder.encode(session.csrf, "UTF-8")}; Path=/")
        }
        response
    }

    private fun route(method: String, path: String, session: Session, request: RecordedRequest, body: String): MockResponse {
        val user = session.user
        files[path]?.let { (type, bytes) ->
            return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
        }
        return when ("$method $path") {
            "GET /login" -> html("<form method=\"POST\" action=\"/login\"><input type=\"hidden\" name=\"_token\" value=\"${session.csrf}\"></form>")
            "POST /login" -> {
                val form = form(body)
                // A wrong _token is treated like a wrong password here and answered with a
                // redirect to /login; Laravel's CSRF middleware rejects such a post with a 419
                // before the login route runs.
                if (form["_token"] == session.csrf && passwords[form["login"]] == form["password"] && form["password"] != null) {
                    session.user = form["login"]
                    redirect("/cabinet")
                } else {
                    redirect("/login")
                }
            }
            "GET /cabinet" -> if (user != null) html("<h1>$user</h1>") else redirect("/login")
            "POST /logout" -> {
                if (form(body)["_token"] == session.csrf) session.user = null
                redirect("/")
            }
            "GET /chat" -> html("<meta name=\"csrf-token\" content=\"${session.csrf}\"><div id=\"chat\"></div>")
            "GET /forums", "GET /articles", "GET /" -> html("<h1>$path</h1>")
            "GET /app/api/me" -> {
                if (user == null) return unauthenticated()
                val main = characters[user].orEmpty().firstOrNull { it.isMain } ?: return json(JSONObject().put("error", "no_character"))
                json(
                    JSONObject()
                        .put("character_name", main.name).put("class_color", main.classColor)
                        .put("class_slug", main.classSlug).put("race_icon", main.raceIcon)
                        .put("level", main.level).put("race_name", main.raceName).put("realm_name", main.serverName),
                )
            }
            "GET /app/api/characters" -> {
                if (user == null) return unauthenticated()
                val list = JSONArray()
                characters[user].orEmpty().forEach { c ->
                    list.put(
                        JSONObject().put("guid", c.guid).put("server_id", c.serverId).put("character_name", c.name)
                            .put("server_name", c.serverName).put("level", c.level).put("class_id", c.classId)
                            .put("class_color", c.classColor).put("race_id", c.raceId).put("race_icon", c.raceIcon)
                            .put("is_main", c.isMain),
                    )
                }
                json(JSONObject().put("characters", list))
            }
            "POST /app/api/main-character" -> apiPost(session, request) {
                val o = JSONObject(body)
                val own = characters[user] ?: mutableListOf()
                val chosen = own.indexOfFirst { it.guid == o.optString("character_guid") && it.serverId == o.optInt("server_id") }
                if (chosen < 0) return@apiPost json(JSONObject().put("error", "not_found"), 404)
                own.replaceAll { it.copy(isMain = false) }
                own[chosen] = own[chosen].copy(isMain = true)
                json(JSONObject().put("ok", true))
            }
            "POST /app/api/push/register" -> apiPost(session, request) {
                registeredTokens += JSONObject(body).getString("token")
                json(JSONObject().put("ok", true))
            }
            "POST /app/api/push/unregister" -> apiPost(session, request) {
                JSONObject(body).optString("token").takeIf { it.isNotEmpty() }?.let { unregisteredTokens += it }
                json(JSONObject().put("ok", true))
            }
            "POST /app/api/push/mark-thread-read" -> apiPost(session, request) {
                threadsRead += JSONObject(body).getLong("thread_id")
                json(JSONObject().put("ok", true))
            }
            "GET /app/api/app/latest" -> latestApk?.let { json(it) } ?: json(JSONObject().put("error", "none"), 404)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Laravel's API rules: a session (401), and the X-XSRF-TOKEN header of this session (419). */
    private fun apiPost(session: Session, request: RecordedRequest, handle: () -> MockResponse): MockResponse = when {
        session.user == null -> unauthenticated()
        // Only X-XSRF-TOKEN is read, and it is compared raw with the session token. Laravel also
        // accepts a _token field or an X-CSRF-TOKEN header, and it decrypts X-XSRF-TOKEN before
        // comparing.
        request.getHeader("X-XSRF-TOKEN") != session.csrf -> json(JSONObject().put("message", "CSRF token mismatch."), 419)
        else -> handle()
    }

    private fun form(body: String): Map<String, String> = body.split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun html(content: String) =
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>$content</body></html>")

    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun unauthenticated() = json(JSONObject().put("error", "Unauthenticated."), 401)

    private fun redirect(to: String) = MockResponse().setResponseCode(302).setHeader("Location", to)

    companion object {
        const val SESSION_COOKIE = "laravel_session"
    }
}
