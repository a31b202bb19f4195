package com.norvolia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushJobsTest : SiteTestSupport() {
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Delivers a push as the push service does: an intent to the service, extras as the message. */
    private fun deliver(vararg extras: Pair<String, String>): Notification? {
        val before = shadowOf(notifications).allNotifications.toSet()
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(app, IwFirebaseMessagingService::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        Robolectric.buildService(IwFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 6_000
        val new = { shadowOf(notifications).allNotifications.firstOrNull { it !in before } }
        idleUntil { new() != null || System.currentTimeMillis() > end }
        return new()
    }

    private fun message(vararg extras: Pair<String, String>) =
        RemoteMessage(Bundle().apply { extras.forEach { (k, v) -> putString(k, v) } })

    private fun received(vararg extras: Pair<String, String>): Notification {
        Robolectric.buildService(IwFirebaseMessagingService::class.java).create().get().onMessageReceived(message(*extras))
        return shadowOf(notifications).allNotifications.last()
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun tokenIsSyncedWithTheSession() {
        PushRegistrar.syncWithServer(app)
        idleUntil { PushPrefs.fcmToken(app) != null }
        val token = PushPrefs.fcmToken(app)!!
        PushRegistrar.runIo {}
        Thread.sleep(300)
        assertTrue(site.registeredTokens.isEmpty())

        logIn()
        siteRequests()
        PushRegistrar.syncWithServer(app)
        idleUntil { site.registeredTokens.isNotEmpty() }
        assertEquals(listOf(token), site.registeredTokens)
        val post = siteRequests().first { it.path == "/app/api/push/register" }
        assertEquals(JSONObject().put("token", token).put("platform", "android").toString(), post.body.readUtf8())

        Robolectric.buildService(IwFirebaseMessagingService::class.java).create().get().onNewToken("renewed")
        assertEquals("renewed", PushPrefs.fcmToken(app))
        idleUntil { site.registeredTokens.size == 2 }
        assertEquals("renewed", site.registeredTokens[1])
    }

    @Test
    fun deliveredPushShowsItsNotification() {
        val avatar = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        site.files["/avatars/7.png"] = "image/png" to avatar
        val dm = deliver(
            "thread_id" to "42", "kind" to "chat", "chat_type" to "dm", "path" to "chat?thread=42",
            "sender_name" to "Джайна", "text" to "Привет!", "sent_at" to "1700000000",
            "sender_avatar" to site.url("/avatars/7.png"),
        )!!
        val posted = shadowOf(notifications).allNotifications
        assertEquals(1, posted.size)
        assertNotNull(shadowOf(notifications).getNotification(42))
        assertEquals(AppNotifications.CHANNEL_ID_CHAT_FORUM, dm.channelId)
        val channel = notifications.getNotificationChannel(AppNotifications.CHANNEL_ID_CHAT_FORUM)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(app.getString(R.string.push_channel_title), channel.name.toString())
        assertEquals("Джайна", dm.title())
        assertEquals("Привет!", dm.text())
        assertEquals(Notification.MessagingStyle::class.java.name, dm.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(1_700_000_000_000L, dm.`when`)
        assertEquals(R.drawable.ic_notification, dm.smallIcon.resId)
        assertNotNull(dm.getLargeIcon())
        assertEquals(app.getString(R.string.push_action_mark_read), dm.actions.single().title.toString())
        val open = shadowOf(dm.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("/chat?thread=42", open.getStringExtra("path"))

        val forum = deliver("thread_id" to "7", "title" to "Форум", "body" to "Новый ответ", "sender_avatar" to site.url("/avatars/none.png"))!!
        assertEquals("Форум", forum.title())
        assertEquals(Notification.BigTextStyle::class.java.name, forum.extras.getString(Notification.EXTRA_TEMPLATE))
        assertNull(forum.getLargeIcon())
        assertEquals("/", shadowOf(forum.contentIntent).savedIntent.getStringExtra("path"))

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(deliver("thread_id" to "8", "body" to "hidden"))
    }

    @Test
    fun markReadPostsTheThreadAndCancels() {
        logIn()
        val shown = deliver("thread_id" to "42", "body" to "Новое сообщение")!!
        shown.actions.single().actionIntent.send()
        idleUntil { site.threadsRead.isNotEmpty() && shadowOf(notifications).size() == 0 }
        assertEquals(listOf(42L), site.threadsRead)

        val noThread = received("body" to "без треда")
        val intent = shadowOf(noThread.actions.single().actionIntent).savedIntent
        assertEquals(-1L, intent.getLongExtra(PushActionReceiver.EXTRA_THREAD_ID, 0))
        app.sendBroadcast(intent)
        idleUntil { shadowOf(notifications).size() == 0 }
        assertEquals(listOf(42L), site.threadsRead)
    }

    @Test
    fun titleAndBodyFollowTheirKeysAndFallbacks() {
        val fromData = received("forum_title" to "F", "subject" to " S ", "message" to "M", "text" to "T", "thread_id" to "1")
        assertEquals("S", fromData.title())
        assertEquals("T", fromData.text())
        val fromNotification = received(
            "gcm.notification.title" to "N", "gcm.notification.body" to "B", "title" to "D", "body" to "E", "thread_id" to "2",
        )
        assertEquals("N", fromNotification.title())
        assertEquals("B", fromNotification.text())
        val empty = received("title" to "  ", "gcm.notification.body" to " ", "thread_id" to "3")
        assertEquals(app.getString(R.string.app_name), empty.title())
        assertEquals(app.getString(R.string.push_fallback_body), empty.text())
    }

    @Test
    fun channelIsChosenFromNotificationThenData() {
        val cases = listOf(
            message("gcm.notification.android_channel_id" to "from_sdk", "channel_id" to "from_data") to "from_sdk",
            message("gcm.notification.android_channel_id" to " ", "android_channel_id" to "second", "gcm.notification.android_channel_id_x" to "") to "second",
            message("channel_id" to " ", "gcm.notification.android_channel_id" to "") to AppNotifications.CHANNEL_ID_CHAT_FORUM,
        )
        for ((msg, expected) in cases) assertEquals(expected, AppNotifications.ensureChannelForMessage(app, msg))
        val second = notifications.getNotificationChannel("second")
        assertEquals(app.getString(R.string.push_misc_channel_title), second.name.toString())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, second.importance)
    }

    @Test
    fun notificationIdsAreStablePerThread() {
        received("thread_id" to "5", "body" to "1")
        received("thread_id" to "5", "body" to "2")
        received("thread_id" to "6", "body" to "3")
        received("google.message_id" to "a", "google.sent_time" to "1", "body" to "4")
        received("google.message_id" to "b", "google.sent_time" to "1", "body" to "5")
        val all = shadowOf(notifications).allNotifications.map { it.text() }
        assertEquals(listOf("2", "3", "4", "5").sorted(), all.sorted())
        assertEquals("2", shadowOf(notifications).getNotification(5).text())
        assertNotEquals(null, shadowOf(notifications).getNotification(6))
    }

    @Test
    fun blankTokensReadAsNone() {
        PushPrefs.setFcmToken(app, "   ")
        assertNull(PushPrefs.fcmToken(app))
        PushPrefs.setFcmToken(app, " t1 ")
        assertEquals("t1", PushPrefs.fcmToken(app))
        PushPrefs.clear(app)
        assertNull(PushPrefs.fcmToken(app))
    }
}
