package com.norvolia.app

import android.content.Context

/**
 * Хранит логин последнего успешного входа.
 */
object AuthPrefs {
    private const val PREF = "iw_auth"
    private const val KEY_LOGIN_HINT = "last_login_hint"

    fun setLastLoginHint(ctx: Context, login: String) {
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LOGIN_HINT, login)
            .apply()
    }

    fun lastLoginHint(ctx: Context): String =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_LOGIN_HINT, null).orEmpty()
}
