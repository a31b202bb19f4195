/*
 * Describes an available update: file hash, size, modification time and download URL.
 */
package com.norvolia.app

data class AppUpdateInfo(
    val sha256: String,
    val size: Long,
    val mtime: Long,
    val downloadUrl: String
)
