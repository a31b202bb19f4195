/*
 * Makes sure incoming FCM pushes land in a high-importance notification channel.
 * ensureChannelForMessage first ensures the default chat/forum channel exists. It then takes the
 * channel id from the message's notification block, otherwise from several data keys, and
 * otherwise falls back to the default. Any non-default id gets its own high channel, created on
 * demand. createHighChannel serves both paths and recreates a weaker existing channel, because an
 * app cannot raise a channel's importance after creation.
 */
package com.norvolia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM-уведомления: отдельный канал с высоким приоритетом,
 * чтобы уведомления отображались в шторке и как heads-up.
 */
object AppNotifications {
    /** Канал для пушей чата и форума */
    const val CHANNEL_ID_CHAT_FORUM = "iw_chat_forum_push"

    fun ensureChannels(context: Context) {
        // Notification channels exist only from API 26 (Android O), so older versions need no
        // setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createHighChannel(nm, CHANNEL_ID_CHAT_FORUM, context.getString(R.string.push_channel_title), context.getString(R.string.push_channel_desc))
    }

    /**
     * Определяет id канала для [RemoteMessage] (notification.channel_id, иначе ключи в data).
     * Создаёт канал, если его ещё нет или его приоритет ниже высокого.
     */
    fun ensureChannelForMessage(context: Context, message: RemoteMessage): String {
        // Called every time so the default channel exists even when the message targets another
        // id.
        ensureChannels(context)
        val fromNotification = notificationChannelFromSdk(message)
        val fromData = listOf(
            "channel_id",
            "android_channel_id",
            "gcm.notification.android_channel_id",
        ).firstNotNullOfOrNull { key -> message.data[key]?.trim()?.takeIf { it.isNotEmpty() } }
        // The notification block's id wins over data keys, and blank values are skipped; for
        // example, channel_id "  " is dropped by the trim check, and the default is used.
        val id = listOfNotNull(
            fromNotification?.trim()?.takeIf { it.isNotEmpty() },
            fromData,
        ).firstOrNull() ?: CHANNEL_ID_CHAT_FORUM
        // The default channel was already ensured above, so it is not created a second time.
        if (id == CHANNEL_ID_CHAT_FORUM) return id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            createHighChannel(
                nm,
                id,
                context.getString(R.string.push_misc_channel_title),
                context.getString(R.string.push_channel_desc),
            )
        }
        return id
    }

    /** Читает notification.channel_id через рефлексию */
    private fun notificationChannelFromSdk(message: RemoteMessage): String? {
        val n = message.notification ?: return null
        return try {
            // Looked up by reflection; any failure, such as a missing method, yields null so the
            // data keys decide.
            val m = n.javaClass.getMethod("getChannelId")
            (m.invoke(n) as? String)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private fun createHighChannel(nm: NotificationManager, channelId: String, title: String, description: String) {
        val existing = nm.getNotificationChannel(channelId)
        // A channel already at high importance or above is kept; only weaker ones are deleted and
        // recreated.
        if (existing != null && existing.importance >= NotificationManager.IMPORTANCE_HIGH) return
        if (existing != null) {
            // A failed delete is ignored, and creation below still proceeds.
            runCatching { nm.deleteNotificationChannel(channelId) }
        }
        val ch = NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH).apply {
            this.description = description
            enableLights(true)
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
            setBypassDnd(false)
        }
        nm.createNotificationChannel(ch)
    }
}
