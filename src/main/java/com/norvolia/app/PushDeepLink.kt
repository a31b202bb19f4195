package com.norvolia.app

import android.content.Context
import android.content.Intent

/**
 * Запоминает путь для WebView из экстры intent до его открытия.
 */
object PushDeepLink {

    private const val PREF = "iw_push_nav"
    private const val KEY = "pending_path"

    /** Ключ экстры с относительным путём. */
    const val INTENT_PATH_EXTRA = "path"

    /**
     * Читаем путь и из экстры intent, и из его bundle; первый непустой запоминаем.
     */
    fun captureFrom(intent: Intent?, ctx: Context) {
        if (intent == null) return
        val fromIntent = intent.getStringExtra(INTENT_PATH_EXTRA)?.trim().orEmpty()
        // Reads the same key from the extras bundle as a fallback, used only when the first read
        // is blank.
        val fromBundle = intent.extras?.getString(INTENT_PATH_EXTRA)?.trim().orEmpty()
        val path = if (fromIntent.isNotEmpty()) fromIntent else fromBundle
        // Blank paths never overwrite a path that is already pending.
        if (path.isNotEmpty()) remember(ctx.applicationContext, path)
    }

    private fun remember(context: Context, relativePath: String) {
        // Stored with a leading slash, e.g. "news/5" becomes "/news/5".
        val p = normalizePath(relativePath)
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, p)
            .apply()
    }

    /**
     * Один раз вернуть и сбросить.
     */
    fun takePendingRelativePath(context: Context): String? {
        val sp = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val v = sp.getString(KEY, null)?.trim().orEmpty()
        if (v.isEmpty()) return null
        // Removed before returning, so a second call gives null until the next capture.
        sp.edit().remove(KEY).apply()
        return normalizePath(v)
    }

    fun normalizePath(relativePath: String): String {
        val t = relativePath.trim()
        // Blank input maps to the root path "/".
        if (t.isEmpty()) return "/"
        return if (t.startsWith("/")) t else "/$t"
    }
}
