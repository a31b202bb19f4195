package com.norvolia.app

/** Исход POST /app/api/push/register. */
data class PushRegisterDetails(
    val success: Boolean,
    val httpCode: Int,
    val bodySnippet: String = ""
)
