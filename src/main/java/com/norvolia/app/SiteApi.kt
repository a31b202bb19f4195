/*
 * Wraps the site's HTTP endpoints on the shared OkHttp client from SiteSession, so every call
 * rides on the same cookie-based session. Login scrapes a CSRF token from the login page, posts
 * the form, and then judges success only by checking whether a session works. JSON reads map their
 * responses into UserMe or AppCharacter. State-changing JSON posts pass through
 * applyLaravelSessionJsonPost to add the XSRF header. Failures come back as false, null, an empty
 * list or a Result rather than being thrown, and logout always clears local cookies whatever the
 * server calls do.
 */
package com.norvolia.app

import android.content.Context
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Вызовы к сайту через OkHttp (сессия как в браузере).
 */
object SiteApi {

    /**
     * Evaluated on every call, so each request uses whatever SiteSession.baseUrl() returns at that
     * moment.
     */
    private fun base(): String = SiteSession.baseUrl()

    /**
     * Shared by every JSON POST here; header() replaces any earlier value of the same name, and
     * the XSRF header is added only when SiteSession supplies a name/value pair.
     */
    private fun applyLaravelSessionJsonPost(builder: Request.Builder): Request.Builder {
        builder.header("Accept", "application/json")
        builder.header("Content-Type", "application/json")
        builder.header("X-Requested-With", "XMLHttpRequest")
        SiteSession.xsrfHeaderForSameSitePosts()?.let { (name, value) ->
            builder.header(name, value)
        }
        return builder
    }

    /** CSRF с HTML: значение _token или meta csrf-token (не путать с XSRF-COOKIE у JSON). */
    private fun extractCsrf(html: String): String? {
        // Three patterns are tried in order and the first match wins: name before value, value
        // before name, then the meta tag, which alone ignores case; for example, <input
        // name="_token" value="abc"> yields abc.
        Regex("""name="_token"\s+value="([^"]+)"""").find(html)?.let { return it.groupValues[1] }
        Regex("""value="([^"]+)"\s+name="_token"""").find(html)?.let { return it.groupValues[1] }
        Regex("""csrf-token"\s+content="([^"]+)"""", RegexOption.IGNORE_CASE).find(html)?.let { return it.groupValues[1] }
        return null
    }

    /**
     * True only for a 2xx response; the body is never read, and any exception, such as a network
     * error, counts as false.
     */
    fun pingSession(): Boolean {
        val req = Request.Builder()
            .url(base() + "/app/api/me")
            .get()
            .header("Accept", "application/json")
            .build()
        return try {
            SiteSession.client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /** Сессия Laravel жива, если GET на /cabinet успешен и не привёл на /login. */
    fun verifySessionViaCabinet(): Boolean {
        val req = Request.Builder()
            .url(base() + "/cabinet")
            .get()
            .header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.8")
            .build()
        return try {
            SiteSession.client.newCall(req).execute().use { r ->
                val path = r.request.url.toString()
                // r.request is the request that produced the final response, so if the client
                // followed a redirect to the login page, its URL contains /login and the result is
                // false even with a 200 status.
                !path.contains("/login", ignoreCase = true) && r.isSuccessful
            }
        } catch (e: Exception) {
            false
        }
    }

    /** Проверка сессии: JSON API или защищённая веб-страница личного кабинета. */
    fun hasWorkingSession(): Boolean = pingSession() || verifySessionViaCabinet()

    /**
     * Flow is GET /login, extract the CSRF token, POST the form, then check the session. Every
     * throw, including Errors since Throwable is caught, becomes Result.failure with messages such
     * as login_page_http_<code>, csrf or bad_credentials.
     */
    fun login(login: String, password: String): Result<Unit> {
        return try {
            val client = SiteSession.client
            val loginPageHtml = client.newCall(
                Request.Builder()
                    .url(base() + "/login")
                    .get()
                    .header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.8")
                    .build(),
            ).execute().use { r ->
                if (!r.isSuccessful) {
                    throw IllegalStateException("login_page_http_${r.code}")
                }
                r.body?.string()
            } ?: ""
            val csrf = extractCsrf(loginPageHtml)
                ?: throw IllegalStateException("csrf")

            // Only the login is trimmed; the password is sent exactly as typed.
            val form = FormBody.Builder()
                .add("login", login.trim())
                .add("password", password)
                .add("_token", csrf)
                .build()
            // The POST response is read and discarded without checking its status; the outcome is
            // decided solely by the session check that follows.
            client.newCall(
                Request.Builder()
                    .url(base() + "/login")
                    .post(form)
                    .header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.8")
                    .header("Origin", base())
                    .header("Referer", base() + "/login")
                    .build(),
            ).execute().use { r ->
                r.body?.string()
            }

            if (!hasWorkingSession()) {
                throw IllegalStateException("bad_credentials")
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Returns null for a non-2xx status, a missing body, a JSON object with an "error" key, or
     * unparseable JSON, which throws JSONException and is caught below. Missing fields become
     * empty strings, level 0 and class color #b0b0b0.
     */
    fun me(): UserMe? {
        val req = Request.Builder()
            .url(base() + "/app/api/me")
            .get()
            .header("Accept", "application/json")
            .build()
        return try {
            SiteSession.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                val body = r.body?.string() ?: return null
                val o = JSONObject(body)
                if (o.has("error")) return null
                UserMe(
                    characterName = o.optString("character_name"),
                    classColor = o.optString("class_color", "#b0b0b0"),
                    classSlug = o.optString("class_slug"),
                    raceIcon = o.optString("race_icon"),
                    level = o.optInt("level"),
                    raceName = o.optString("race_name"),
                    realmName = o.optString("realm_name"),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Any failure gives an empty list, so callers cannot tell an error from having no characters.
     */
    fun characters(): List<AppCharacter> {
        val req = Request.Builder()
            .url(base() + "/app/api/characters")
            .get()
            .header("Accept", "application/json")
            .build()
        return try {
            SiteSession.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return emptyList()
                val body = r.body?.string() ?: return emptyList()
                val root = JSONObject(body)
                val arr = root.optJSONArray("characters") ?: return emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val guid = o.optString("guid")
                        val sid = o.optInt("server_id")
                        // Entries without a usable key are skipped: {"guid":"","server_id":3} has
                        // a blank guid, and {"guid":"7"} has server_id read as 0, so both are
                        // dropped.
                        if (guid.isBlank() || sid <= 0) continue
                        add(
                            AppCharacter(
                                guid = guid,
                                serverId = sid,
                                characterName = o.optString("character_name"),
                                serverName = o.optString("server_name"),
                                level = o.optInt("level"),
                                classId = o.optInt("class_id"),
                                classColor = o.optString("class_color", "#b0b0b0"),
                                raceId = o.optInt("race_id"),
                                raceIcon = o.optString("race_icon"),
                                isMain = o.optBoolean("is_main", false),
                            ),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * True only for a 2xx response; any exception gives false.
     */
    fun setMainCharacter(characterGuid: String, serverId: Int): Boolean {
        val json = JSONObject()
            .put("character_guid", characterGuid)
            .put("server_id", serverId)
            .toString()
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = applyLaravelSessionJsonPost(
            Request.Builder()
                .url(base() + "/app/api/main-character")
                .post(body),
        ).build()
        return try {
            SiteSession.client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Same request as the detailed variant, keeping only the success flag.
     */
    fun registerPushToken(token: String): Boolean =
        registerPushTokenWithDetails(token).success

    fun registerPushTokenWithDetails(token: String): PushRegisterDetails {
        val json = JSONObject()
            .put("token", token)
            .put("platform", "android")
            .toString()
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = applyLaravelSessionJsonPost(
            Request.Builder()
                .url(base() + "/app/api/push/register")
                .post(body),
        ).build()
        return try {
            SiteSession.client.newCall(req).execute().use { r ->
                val snippet = r.body?.string().orEmpty().replace("\n", " ").take(400)
                PushRegisterDetails(r.isSuccessful, r.code, snippet)
            }
        } catch (e: Exception) {
            // Code -1 marks a failure before any HTTP response was available.
            PushRegisterDetails(false, -1)
        }
    }

    @Throws(JSONException::class)
    fun unregisterPushToken(token: String?): Boolean {
        val json = JSONObject()
        // A null or blank token sends the empty object {}.
        if (!token.isNullOrBlank()) {
            json.put("token", token)
        }
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = applyLaravelSessionJsonPost(
            Request.Builder()
                .url(base() + "/app/api/push/unregister")
                .post(body),
        ).build()
        return try {
            SiteSession.client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /** Снять unread по треду на сервере. */
    fun markThreadRead(threadId: Long): Boolean {
        // thread_id is sent as a JSON number.
        val body = JSONObject()
            .put("thread_id", threadId)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = applyLaravelSessionJsonPost(
            Request.Builder()
                .url(base() + "/app/api/push/mark-thread-read")
                .post(body),
        ).build()
        return try {
            SiteSession.client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Order matters: the push token is unregistered while the session cookies still exist, then
     * push prefs are cleared, then a CSRF token is scraped from /chat for the logout POST. An
     * exception at any step skips the remaining steps, but the finally block still clears both
     * cookie stores.
     */
    fun logout(appContext: Context) {
        try {
            val fcm = PushPrefs.fcmToken(appContext.applicationContext)
            if (!fcm.isNullOrBlank()) {
                // The unregister result is ignored, so logout continues even if the server
                // refuses.
                unregisterPushToken(fcm)
            }
            PushPrefs.clear(appContext.applicationContext)
            val client = SiteSession.client
            val html = client.newCall(
                Request.Builder().url(base() + "/chat").get().build(),
            ).execute().use { it.body?.string() } ?: ""
            // No token on /chat, for example because of an empty body, means no logout POST is
            // sent, yet local cookies are still cleared below.
            val csrf = extractCsrf(html)
            if (csrf != null) {
                val form = FormBody.Builder().add("_token", csrf).build()
                client.newCall(
                    Request.Builder()
                        .url(base() + "/logout")
                        .post(form)
                        .header("Referer", base() + "/chat")
                        .build(),
                ).execute().close()
            }
        } catch (_: Exception) {
        } finally {
            SiteSession.cookieJar.clear()
            SiteSession.clearWebViewCookies()
        }
    }
}
