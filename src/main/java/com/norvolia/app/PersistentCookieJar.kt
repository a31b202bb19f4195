/*
 * Keeps OkHttp cookies in an in-memory list and mirrors that list into SharedPreferences as a JSON
 * array under the key "jar", so cookies outlive the process. The constructor reads the array back.
 * saveFromResponse replaces or drops cookies and then rewrites the stored copy. loadForRequest
 * prunes expired cookies before choosing the ones that match the URL. Each method that touches the
 * list synchronizes on the list itself, and persistLocked relies on its caller already holding
 * that lock.
 */
package com.norvolia.app

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cookie jar that persists cookies across app restarts (stored as a
 * JSON blob in SharedPreferences).
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("iw_cookies", Context.MODE_PRIVATE)
    /**
     * Serves as both the cookie store and the monitor for every synchronized block in this class.
     */
    private val cookies = mutableListOf<Cookie>()

    init { load() }

    /** Копия текущего списка cookie. */
    fun snapshot(): List<Cookie> = synchronized(cookies) { cookies.toList() }

    override fun saveFromResponse(url: HttpUrl, incoming: List<Cookie>) {
        // An empty response leaves the list untouched and skips rewriting the stored JSON.
        if (incoming.isEmpty()) return
        synchronized(cookies) {
            for (c in incoming) {
                // A cookie with the same name, domain and path replaces the stored one, so each
                // such key appears at most once; one sent already expired only removes it.
                cookies.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
                // The expiry is compared with the current wall-clock time, so a cookie whose
                // expiresAt equals now is not added back.
                if (c.expiresAt > System.currentTimeMillis()) cookies.add(c)
            }
            // Written once per response, after all incoming cookies have been applied.
            persistLocked()
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
        // Cookies whose expiry has passed leave the jar and its stored copy.
        if (cookies.removeAll { it.expiresAt <= System.currentTimeMillis() }) persistLocked()
        // OkHttp's matches checks the cookie's domain, its path, and its secure flag against the
        // URL.
        cookies.filter { it.matches(url) }
    }

    fun clear() {
        synchronized(cookies) {
            cookies.clear()
            // Only the "jar" key is removed, and the rest of the preferences file is left as is.
            prefs.edit().remove("jar").apply()
        }
    }

    /**
     * Rewrites the whole list each time, using short keys that load reads back.
     */
    private fun persistLocked() {
        val arr = JSONArray()
        for (c in cookies) {
            arr.put(JSONObject().apply {
                put("n", c.name)
                put("v", c.value)
                put("d", c.domain)
                put("p", c.path)
                put("e", c.expiresAt)
                put("sec", c.secure)
                put("http", c.httpOnly)
                put("ho", c.hostOnly)
            })
        }
        // apply updates memory at once and writes to disk asynchronously.
        prefs.edit().putString("jar", arr.toString()).apply()
    }

    private fun load() {
        val raw = prefs.getString("jar", null) ?: return
        synchronized(cookies) {
            cookies.clear()
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val domain = o.getString("d")
                    val builder = Cookie.Builder()
                        .name(o.getString("n"))
                        .value(o.getString("v"))
                        .path(o.getString("p"))
                    // Only an explicit "ho" of false restores a domain cookie, which also matches
                    // subdomains. A missing "ho", or a value of true, makes the cookie host-only.
                    if (o.has("ho") && !o.getBoolean("ho")) builder.domain(domain)
                    else builder.hostOnlyDomain(domain)
                    // Stored cookies that have since expired are still loaded here; the next
                    // loadForRequest removes them.
                    builder.expiresAt(o.getLong("e"))
                    if (o.optBoolean("sec")) builder.secure()
                    if (o.optBoolean("http")) builder.httpOnly()
                    cookies.add(builder.build())
                }
            } catch (_: Exception) {
                // Any malformed entry, such as a missing key or a wrong type, empties the whole
                // list instead of keeping a partial one.
                cookies.clear()
            }
        }
    }
}
