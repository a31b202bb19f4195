package com.norvolia.app

import android.app.Activity
import android.content.MutableContextWrapper
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Загружает /chat в фоновом WebView, чтобы чат открывался без повторной загрузки.
 */
object ChatWebViewPrewarm {
    private var webView: WebView? = null
    private var ready = false

    /** Один WebView на время загрузки и до того, как его заберут. */
    fun prewarm(activity: Activity) {
        if (webView != null) return
        val wv = WebView(MutableContextWrapper(activity.applicationContext))
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.userAgentString =
            "${WebSettings.getDefaultUserAgent(activity)} ${WebViewActivity.USER_AGENT_MARKER}"
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (view === webView) ready = true
            }
        }
        webView = wv
        SiteSession.syncCookiesToWebViewAndThen {
            wv.loadUrl(SiteSession.baseUrl() + "/chat")
        }
    }

    /** Отдаёт загруженный WebView один раз; null, пока он не готов. */
    fun takeIfReady(activity: Activity): WebView? {
        val wv = webView?.takeIf { ready } ?: return null
        webView = null
        ready = false
        (wv.context as? MutableContextWrapper)?.baseContext = activity
        return wv
    }
}
