package com.norvolia.app

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Добавляет запросам заголовки браузера, которых в них нет; заданные запросом не трогает.
 */
object BrowserHeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if (request.header("User-Agent") == null) {
            builder.header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}) ${WebViewActivity.USER_AGENT_MARKER}",
            )
        }
        if (request.header("Accept-Language") == null) {
            builder.header("Accept-Language", "ru-RU,ru;q=0.9,en;q=0.8")
        }
        return chain.proceed(builder.build())
    }
}
