/*
 * Forwards DownloadManager completion broadcasts to AppUpdater with the finished download's id and
 * the application context.
 */
package com.norvolia.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // A missing extra yields the -1 default, so non-positive ids are dropped.
        if (id <= 0L) return
        AppUpdater.onDownloadComplete(context.applicationContext, id)
    }
}
