/*
 * Stand-in for the push service's client: one push message, read from the extras of the intent
 * that delivers it.
 */
package com.google.firebase.messaging

import android.os.Bundle

/**
 * Copies each non-null extra as a string and reads the payload, envelope fields and notification
 * text from that map; gcm.notification keys stay in data here, unlike Firebase, which drops gcm.
 * keys.
 */
class RemoteMessage(extras: Bundle?) {
    private val values: Map<String, String> =
        extras?.keySet()?.mapNotNull { k -> extras.get(k)?.let { k to it.toString() } }?.toMap().orEmpty()

    /** Payload keys; the service's own "google." keys and envelope fields are left out. */
    val data: Map<String, String> =
        values.filterKeys { !it.startsWith("google.") && it !in ENVELOPE_KEYS }

    val messageId: String? = values["google.message_id"]
    val collapseKey: String? = values["collapse_key"]
    val sentTime: Long = values["google.sent_time"]?.toLongOrNull() ?: 0L
    val originalPriority: Int = priorityOf(values["google.original_priority"])
    val priority: Int = priorityOf(values["google.delivered_priority"])

    val notification: Notification? =
        if (values.keys.any { it.startsWith(NOTIFICATION_PREFIX) }) Notification(values) else null

    class Notification(values: Map<String, String>) {
        val title: String? = values[NOTIFICATION_PREFIX + "title"]
        val body: String? = values[NOTIFICATION_PREFIX + "body"]
        private val channelId: String? = values[NOTIFICATION_PREFIX + "android_channel_id"]

        fun getChannelId(): String? = channelId
    }

    companion object {
        const val PRIORITY_UNKNOWN = 0
        const val PRIORITY_HIGH = 1
        const val PRIORITY_NORMAL = 2
        private const val NOTIFICATION_PREFIX = "gcm.notification."
        private val ENVELOPE_KEYS = setOf("from", "collapse_key", "message_type")

        private fun priorityOf(value: String?): Int = when (value) {
            "high" -> PRIORITY_HIGH
            "normal" -> PRIORITY_NORMAL
            else -> PRIORITY_UNKNOWN
        }
    }
}
