/*
 * Turns FCM callbacks into stored push tokens and shown notifications. On a new token it saves it,
 * then registers it with the site only if the session check passes. On a message it takes title
 * and body from the notification payload, or else from data keys, or else from string resources.
 * It builds a tap intent carrying the deep-link path and a mark-read broadcast, loads the sender
 * avatar if one is given, and builds either a DM or a generic notification before posting it. The
 * id comes from thread_id, so a newer message in the same thread replaces the older notification.
 */
package com.norvolia.app

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit

/**
 * Обрабатывает FCM: число из {@code thread_id} — один id на уведомление (не схлопывает разные чаты).
 */
class IwFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "ImpressivePush"

        /** Ключи data, из которых берётся заголовок, если в notification нет title. */
        private val DATA_TITLE_KEYS = listOf(
            "title",
            "subject",
            "gcm.notification.title",
            "forum_title",
        )
        /** Ключи data для текста в порядке приоритета, если в notification нет body. */
        private val DATA_BODY_KEYS = listOf(
            "body",
            "text",
            "text_preview",
            "message",
            "content",
            "label",
            "subtitle",
            "snippet",
            "preview",
            "gcm.notification.body",
        )

        /**
         * The notification title wins if it is non-blank after trimming; otherwise the first data
         * key in list order with a non-blank trimmed value is used. For example, with no
         * notification payload and data {"title":"  ","subject":" Hi "}, "title" is skipped and
         * "Hi" is returned; an empty result is replaced by the app name in onMessageReceived.
         */
        private fun resolveTitle(remote: RemoteMessage, data: Map<String, String>): String {
            remote.notification?.title?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            for (k in DATA_TITLE_KEYS) {
                val v = data[k]?.trim().orEmpty()
                if (v.isNotEmpty()) return v
            }
            return ""
        }

        /**
         * Same priority rule as resolveTitle, over DATA_BODY_KEYS; an empty result makes
         * onMessageReceived show push_fallback_body.
         */
        private fun resolveBody(remote: RemoteMessage, data: Map<String, String>): String {
            remote.notification?.body?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            for (k in DATA_BODY_KEYS) {
                val v = data[k]?.trim().orEmpty()
                if (v.isNotEmpty()) return v
            }
            return ""
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Сохраняем токен; POST уходит только при рабочей сессии.
        PushPrefs.setFcmToken(this, token)
        PushRegistrar.runIo {
            if (!SiteApi.hasWorkingSession()) {
                Log.w(TAG, "onNewToken: сессия не проходит /app/api/me — токен не зарегистрирован")
                return@runIo
            }
            // A failed registration is only logged; the token saved above stays in PushPrefs.
            val reg = SiteApi.registerPushTokenWithDetails(token)
            if (reg.success) {
                Log.i(TAG, "onNewToken: токен отправлен на сайт OK (HTTP ${reg.httpCode})")
            } else {
                Log.w(TAG, "onNewToken POST /app/api/push/register HTTP ${reg.httpCode}: ${reg.bodySnippet}")
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        Log.i(
            TAG,
            "onMessageReceived id=${message.messageId} collapse=${message.collapseKey} " +
                "origPrio=${message.originalPriority} prio=${message.priority} " +
                "hasNotifPayload=${message.notification != null} " +
                "dataKeys=${data.keys.joinToString()}",
        )

        // Канал создаём/обновляем под это сообщение
        val channelId = AppNotifications.ensureChannelForMessage(this, message)

        var title = resolveTitle(message, data)
        if (title.isEmpty()) {
            title = getString(R.string.app_name)
        }
        var body = resolveBody(message, data)
        if (body.isEmpty()) {
            Log.w(TAG, "пустое тело пуша после разбора полей — показываем заглушку. dataKeys=${data.keys.joinToString()}")
            body = getString(R.string.push_fallback_body)
        }

        val kind = data["kind"].orEmpty()
        val chatType = data["chat_type"].orEmpty()
        // A missing or blank path becomes "/" before it is normalized.
        val path = PushDeepLink.normalizePath(data["path"].orEmpty().ifBlank { "/" })
        // A missing or non-numeric thread_id gives null, which makes stableNotificationId use the
        // message-based id and sends -1 as the thread id for mark-read.
        val threadId = data["thread_id"]?.toLongOrNull()
        val notifyId = stableNotificationId(threadId, message)

        // Нажатие открывает приложение по path из пуша
        val openApp = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(PushDeepLink.INTENT_PATH_EXTRA, path)
        }
        // Intent equality ignores extras, so the request code notifyId keeps different threads
        // from sharing one PendingIntent. FLAG_UPDATE_CURRENT makes a newer message in the same
        // thread overwrite the stored path.
        val contentPi = PendingIntent.getActivity(
            this,
            notifyId,
            openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val markReadIntent = Intent(this, PushActionReceiver::class.java).apply {
            action = PushActionReceiver.ACTION_MARK_READ
            putExtra(PushActionReceiver.EXTRA_THREAD_ID, threadId ?: -1L)
            putExtra(PushActionReceiver.EXTRA_NOTIFICATION_ID, notifyId)
        }
        // The request code is derived from notifyId, so each notification gets its own mark-read
        // intent with its own thread and notification ids.
        val markReadPi = PendingIntent.getBroadcast(
            this,
            notifyId + 17,
            markReadIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // If sender_name is absent or blank, the already resolved title is shown as the sender.
        val senderName = data["sender_name"]?.trim().orEmpty().ifBlank { title }
        val senderAvatarUrl = data["sender_avatar"]?.trim().orEmpty()
        // sent_at is in seconds; "120" becomes 120000 ms. A missing or unparsable value uses the
        // current time.
        val sentAtSec = data["sent_at"]?.toLongOrNull() ?: (System.currentTimeMillis() / 1000L)
        val sentAtMs = sentAtSec * 1000L

        // submit(...).get blocks this thread for at most 3 seconds. A timeout or load error yields
        // null, and the notification is posted without an avatar. The finally block clears the
        // Glide target on both paths.
        val largeIcon: Bitmap? = if (senderAvatarUrl.isNotBlank()) {
            val app = applicationContext
            val target = Glide.with(app)
                .asBitmap()
                .load(senderAvatarUrl)
                .submit(128, 128)
            try {
                target.get(3, TimeUnit.SECONDS)
            } catch (e: Exception) {
                null
            } finally {
                Glide.with(app).clear(target)
            }
        } else {
            null
        }

        val notif = buildNotification(
            channelId = channelId,
            kind = kind,
            chatType = chatType,
            title = title,
            body = body,
            senderName = senderName,
            largeIcon = largeIcon,
            contentPi = contentPi,
            markReadPi = markReadPi,
            sentAtMs = sentAtMs,
        )

        postNotificationSafely(notifyId, notif)
    }

    /**
     * Безопасный показ — чтобы не уронить весь процесс из‑за канала, small icon или SecurityException.
     */
    private fun postNotificationSafely(notifyId: Int, notif: Notification) {
        val manager = NotificationManagerCompat.from(this)
        // If the user has turned off notifications for the app, the message is dropped with only a
        // log line.
        if (!manager.areNotificationsEnabled()) {
            Log.w(TAG, "уведомления отключены в настройках Android для этого приложения")
            return
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.w(TAG, "нет POST_NOTIFICATIONS — разрешите уведомления в настройках приложения или при входе")
                return
            }
        }
        // Both catches only log, so a failed notify() never propagates out of onMessageReceived.
        try {
            manager.notify(notifyId, notif)
        } catch (se: SecurityException) {
            Log.e(TAG, "notify() SecurityException — чаще всего POST_NOTIFICATIONS (Android 13+)", se)
        } catch (e: Throwable) {
            Log.e(TAG, "notify() упал — проверьте канал и small icon", e)
        }
    }

    private fun stableNotificationId(threadId: Long?, message: RemoteMessage): Int {
        // Long.hashCode is the low 32 bits XOR the high 32 bits, and the mask makes the result
        // non-negative. For example, 42 gives 42, and 5000000000 (0x1_2A05_F200) gives 0x2A05F200
        // xor 1 = 705032705.
        if (threadId != null && threadId > 0L) {
            // hashCode может быть Int.MIN_VALUE — нельзя использовать Math.abs (overflow остаётся отрицательным)
            return threadId.hashCode().let { if (it == Int.MIN_VALUE) 1 else it } and 0x7fff_ffff
        }
        // With no usable thread id, the message id hash (or "m") is XORed with sentTime. Each such
        // push then gets its own id instead of replacing another.
        val mid = message.messageId ?: "m"
        return ((mid.hashCode().toLong() xor message.sentTime).toInt() and 0x7fff_ffff)
    }

    private fun buildNotification(
        channelId: String,
        kind: String,
        chatType: String,
        title: String,
        body: String,
        senderName: String,
        largeIcon: Bitmap?,
        contentPi: PendingIntent,
        markReadPi: PendingIntent,
        sentAtMs: Long,
    ): Notification {
        // This Person is the local user that MessagingStyle is built around; the sender is a
        // separate Person below.
        val personUser = Person.Builder().setName(getString(R.string.push_local_user)).build()

        // On Android O and later, sound, vibration and importance come from the channel, so
        // DEFAULT_ALL and PRIORITY_MAX only take effect on older versions. setOnlyAlertOnce(false)
        // makes a replaced notification with the same id alert again.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.parseColor("#c9a227"))
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(contentPi)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(sentAtMs)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(false)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        val avatarIcon = largeIcon?.let { IconCompat.createWithBitmap(it) }
        val personSender = Person.Builder()
            .setName(senderName)
            .apply { if (avatarIcon != null) setIcon(avatarIcon) }
            .build()

        // Only kind "chat" with chat_type "dm" gets MessagingStyle; every other push uses the
        // resolved title with BigTextStyle.
        val isDm = kind == "chat" && chatType == "dm"
        if (isDm) {
            // The conversation title is null, so the single message appears under the sender's
            // name and avatar.
            val messagingStyle = NotificationCompat.MessagingStyle(personUser)
                .setConversationTitle(null)
                .addMessage(body, sentAtMs, personSender)

            // Личный чат: MessagingStyle с отправителем и его аватаром.
            builder.setStyle(messagingStyle)
                .setContentTitle(senderName)
                .setContentText(body)
                .setSubText(getString(R.string.app_name))

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }
        } else {
            builder.setContentTitle(title)
                .setContentText(body)
                .setSubText(getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            largeIcon?.let { builder.setLargeIcon(it) }
        }

        // Icon 0 adds a text-only action; it is attached in both branches.
        builder.addAction(
            0,
            getString(R.string.push_action_mark_read),
            markReadPi,
        )

        return builder.build()
    }
}
