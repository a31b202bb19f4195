/*
 * Handles the mark-read action from a notification without opening the app. goAsync keeps the
 * broadcast alive while the work runs on PushRegistrar's shared IO thread. There SiteApi marks the
 * thread read, and then the notification is cancelled and the pending result is finished.
 */
package com.norvolia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Обработка действий из уведомлений (например «Прочитано») без открытия приложения.
 */
class PushActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_MARK_READ = "com.norvolia.app.action.PUSH_MARK_READ"
        const val EXTRA_THREAD_ID = "thread_id"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION_MARK_READ) return
        val pending = goAsync()
        // The default of -1, like any value of zero or below, skips the network call at the check
        // below.
        val threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        PushRegistrar.runIo {
            try {
                if (threadId > 0L) {
                    SiteApi.markThreadRead(threadId)
                }
            } finally {
                // Because this runs in finally, the notification is cancelled and the broadcast is
                // finished even if markThreadRead throws.
                NotificationManagerCompat.from(context.applicationContext).cancel(notificationId)
                pending.finish()
            }
        }
    }
}
