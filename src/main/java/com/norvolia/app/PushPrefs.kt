/*
 * Keeps a single FCM token in the private "iw_push" preferences file. Reads trim the stored value,
 * and clear removes only that key.
 */
package com.norvolia.app

import android.content.Context

/**
 * Хранит последний FCM-токен.
 */
object PushPrefs {
    private const val PREF = "iw_push"
    private const val KEY_TOKEN = "fcm_token"

    fun setFcmToken(ctx: Context, token: String) {
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    fun fcmToken(ctx: Context): String? {
        val sp = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val t = sp.getString(KEY_TOKEN, null)?.trim()
        // A blank value counts as absent, so a stored "  " is returned as null.
        return t?.takeIf { it.isNotEmpty() }
    }

    fun clear(ctx: Context) {
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .remove(KEY_TOKEN)
            .apply()
    }
}
