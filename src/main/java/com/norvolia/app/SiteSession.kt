package com.norvolia.app

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

object SiteSession {
    lateinit var cookieJar: PersistentCookieJar
        private set

    lateinit var client: OkHttpClient
        private set

    private var appContext: Context? = null

    /**
     * Must run before cookieJar or client is read; both are lateinit and throw until assigned
     * here.
     */
    fun init(app: Application) {
        appContext = app.applicationContext
        cookieJar = PersistentCookieJar(app.applicationContext)
        client = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(BrowserHeadersInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /** The system property site.url points the app at another address (a local stand-in). */
    fun baseUrl(): String = (System.getProperty("site.url") ?: BuildConfig.SITE_URL).trimEnd('/')

    /**
     * Returns the XSRF-TOKEN cookie for the base URL as an X-XSRF-TOKEN header.
     * The cookie value is URL-decoded; if decoding fails the raw value is used.
     */
    fun xsrfHeaderForSameSitePosts(): Pair<String, String>? {
        // Null when the base URL does not parse, the same result as having no XSRF-TOKEN cookie.
        val http = "${baseUrl()}/".toHttpUrlOrNull() ?: return null
        val xsrf = cookieJar.loadForRequest(http).find { it.name == "XSRF-TOKEN" } ?: return null
        val raw = xsrf.value
        val token = try {
            URLDecoder.decode(raw, Charsets.UTF_8.name())
        } catch (_: Exception) {
            raw
        }
        return "X-XSRF-TOKEN" to token
    }

    fun clearWebViewCookies() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    fun syncCookiesToWebViewAndThen(onComplete: () -> Unit) {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        val base = baseUrl()
        val cookies = cookieJar.snapshot()
        // With no cookies no setCookie callback would ever fire, so completion is signalled
        // directly.
        if (cookies.isEmpty()) {
            manager.flush()
            onComplete()
            return
        }
        // Counts outstanding setCookie callbacks so flush and onComplete run exactly once, after
        // the last one; with three cookies, the third callback brings it to zero.
        val pending = AtomicInteger(cookies.size)
        cookies.forEach { cookie ->
            manager.setCookie(base, cookieHeaderLineForWebView(cookie)) {
                if (pending.decrementAndGet() == 0) {
                    manager.flush()
                    onComplete()
                }
            }
        }
    }

    /**
     * Copies the OkHttp cookie jar's cookies into [CookieManager] for the base URL.
     */
    fun syncCookiesToWebView() {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        val base = baseUrl()
        // Unlike the callback variant, this returns without waiting for setCookie to finish.
        cookieJar.snapshot().forEach { cookie ->
            manager.setCookie(base, cookieHeaderLineForWebView(cookie), null)
        }
        manager.flush()
    }

    /** Set-Cookie line for CookieManager: name=value, expires, domain, path, secure, httponly. */
    private fun cookieHeaderLineForWebView(cookie: Cookie): String = cookie.toString()
}
