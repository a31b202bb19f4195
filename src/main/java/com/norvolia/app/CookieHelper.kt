package com.norvolia.app

import android.webkit.CookieManager
import android.webkit.WebView

object CookieHelper {
    /** WebView принимает cookie сайта, в том числе сторонние. */
    fun prepareWebViewCookies(webView: WebView) {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        manager.setAcceptThirdPartyCookies(webView, true)
    }
}
