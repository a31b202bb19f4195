/*
 * Fetches the Firebase Messaging token, caches it in PushPrefs, and posts it to the site from a
 * single background thread. The post is only sent when SiteApi reports a working session, and the
 * outcome is logged either way. runIo lets other classes submit work to the same thread, so those
 * jobs run one at a time in the order they were submitted.
 */
package com.norvolia.app

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PushRegistrar {

    private const val TAG = "ImpressivePush"
    /**
     * A single worker thread means the token upload and mark-read calls never run concurrently.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    fun runIo(block: () -> Unit) {
        io.execute(block)
    }

    /** Синхронизация FCM-токена с /app/api/push/register. */
    fun syncWithServer(context: Context) {
        val app = context.applicationContext
        // Without an explicit executor, the Tasks completion listener runs on the main thread,
        // which is why the network work is moved to io below.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e(TAG, "FCM getToken() не удался: ${task.exception?.message}", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result ?: return@addOnCompleteListener
            // The token is cached before the session check, so it is saved even when it is not
            // sent.
            PushPrefs.setFcmToken(app, token)
            io.execute {
                // Без рабочей сессии токен на сервер не отправляем.
                if (!SiteApi.hasWorkingSession()) {
                    Log.w(
                        TAG,
                        "Не отправляем FCM-токен: сессия не проходит /app/api/me (проверьте домен в BuildConfig.SITE_URL)"
                    )
                    return@execute
                }
                val result = SiteApi.registerPushTokenWithDetails(token)
                if (result.success) {
                    // Only the first 12 characters of the token are logged.
                    Log.i(TAG, "Токен зарегистрирован на сайте (HTTP ${result.httpCode}), префикс: ${token.take(12)}…")
                } else {
                    Log.w(TAG, "POST /app/api/push/register HTTP ${result.httpCode}: ${result.bodySnippet}")
                }
            }
        }
    }
}
