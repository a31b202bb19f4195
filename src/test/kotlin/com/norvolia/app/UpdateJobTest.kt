/*
 * Drives the in-app update through Home against SiteStub. Home fetches the latest-APK info,
 * compares its sha256 with the installed APK's and shows a dialog; on acceptance it enqueues a
 * DownloadManager download whose completion should end in an install intent over a FileProvider
 * URI. serveApk prepares each test by clearing FileProvider's cached roots, pointing sourceDir at
 * a real file to hash, publishing the APK with its info and enqueuing one foreign download.
 * finishDownload does the DownloadManager's work itself: it fetches the file, sets the recorded
 * status and sends the completion broadcast. The tests cover the offer's wording, when no offer
 * shows, downloads that must not install, and waiting for install permission.
 */
package com.norvolia.app

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest : SiteTestSupport() {
    /**
     * These bytes differ from the installed file, so their hash makes Home offer an update. They
     * are 20 bytes long, which the dialog rounds to 0.0 МБ.
     */
    private val apk = "new build of the app".toByteArray()
    private val downloads get() = app.getSystemService(DownloadManager::class.java)

    /**
     * Gives lower-case hex; noDialogForTheSameOrAnUnreadableApk upper-cases it.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Before
    fun serveApk() {
        // FileProvider keeps its roots for the process; each test has its own files folder.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // The installed APK is the file the application's source dir names: here aapt's package.
        app.applicationInfo.sourceDir = File("target/resources.ap_").absolutePath
        // Served at the same path the offer's download_url names, so the fetch in finishDownload
        // gets these bytes.
        site.files["/app/download/latest.apk"] = "application/vnd.android.package-archive" to apk
        // The expected date in newerApkIsOfferedDownloadedAndInstalled comes from this mtime; a
        // zero mtime switches the dialog to the undated message.
        offer(sha256(apk), apk.size.toLong(), 1699963200L)
        // With installs from unknown sources allowed, a finished download leads straight to the
        // install screen; installWaitsForPermissionThenResumes turns this off.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Robolectric numbers downloads from 0, the system from 1: someone else's download takes 0.
        downloads.enqueue(DownloadManager.Request(android.net.Uri.parse(site.url("/other"))))
    }

    /**
     * Replaces SiteStub's latest-APK JSON. Home reads it on its next open, so a test can call this
     * between homeDialog calls.
     */
    private fun offer(sha256: String, size: Long, mtime: Long) {
        site.latestApk = JSONObject().put("sha256", sha256).put("size", size).put("mtime", mtime)
            .put("download_url", site.url("/app/download/latest.apk"))
    }

    /** Opens Home and returns the update dialog, or null when none shows. */
    private fun homeDialog(): Pair<HomeActivity, AlertDialog?> {
        val home = openHome().get()
        // Waits at most 3 s, so a test that expects no dialog spends the whole wait.
        val end = System.currentTimeMillis() + 3_000
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true || System.currentTimeMillis() > end }
        // getLatestDialog can still return an earlier dialog, so only one that is still showing
        // counts.
        return home to (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }
    }

    /**
     * Throws if the dialog has no standard message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The download the app remembers. */
    private fun appDownloadId() = app.getSharedPreferences("iw_update", 0).getLong("download_id", -1L)

    /** Does the DownloadManager's work for [id]: fetches the file, reports [status]. */
    private fun finishDownload(id: Long, status: Int) {
        // This is the app's request as Robolectric's DownloadManager recorded it; that
        // DownloadManager fetches nothing itself.
        val request = shadowOf(downloads).getRequest(id)
        val shadow = shadowOf(request)
        // Creates the destination folder, then writes the body there, fetched through
        // SiteSession.client, the client the app's own session uses.
        File(shadow.destination.path!!).apply { parentFile!!.mkdirs() }
            .writeBytes(SiteSession.client.newCall(okhttp3.Request.Builder().url(shadow.uri.toString()).build()).execute().body!!.bytes())
        // The app reads this status when it queries the id after the broadcast.
        shadow.status = status
        // The broadcast carries the id, so the app can tell its own download from others.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idleUntil { true }
        // Runs the receiver, and whatever it posts to the main thread, before the test checks the
        // outcome.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun newerApkIsOfferedDownloadedAndInstalled() {
        val (home, dialog) = homeDialog()
        // Worked example: 20 bytes / 1 048 576 ≈ 0.00002 MB shows as " (0.0 МБ)", and the nonzero
        // mtime selects the dated message.
        assertEquals(app.getString(R.string.update_message_dated, "14 ноября 2023", " (0.0 МБ)"), dialog!!.message())
        // Drops the activities Home started so far, so the next started activity read below is the
        // install.
        shadowOf(home).clearNextStartedActivities()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.update_downloading), snackbarText(home))
        // The id the app stored under download_id in the iw_update preferences when it enqueued
        // the download.
        val id = appDownloadId()
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals(app.getString(R.string.update_notif_title), request.title.toString())
        assertEquals("application/vnd.android.package-archive", request.mimeType.toString())

        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL)
        // Expects one ACTION_VIEW through the app's FileProvider authority, with read permission
        // granted and the downloaded bytes behind the content URI.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.norvolia.app.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(apk.toList(), app.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())
        // The finished download starts exactly one activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun noDialogForTheSameOrAnUnreadableApk() {
        // Offers the installed file's own hash, upper-cased. No dialog means the comparison
        // ignores case; the size and mtime of 1 play no part.
        offer(sha256(File(app.applicationInfo.sourceDir).readBytes()).uppercase(), 1, 1)
        assertNull(homeDialog().second)
        offer(sha256(apk), 1, 1)
        // An APK that can't be read gives no hash to compare, and the test expects no dialog
        // rather than an offer.
        app.applicationInfo.sourceDir = "/nonexistent/base.apk"
        assertNull(homeDialog().second)
    }

    @Test
    fun messageShowsSizeAndDateWhenKnown() {
        // 15 728 640 bytes is 15 × 1 048 576, so the dialog shows " (15.0 МБ)"; mtime 0 picks the
        // undated message.
        offer(sha256(apk), 15728640, 0)
        val sized = homeDialog().second!!
        assertEquals(app.getString(R.string.update_message_simple, " (15.0 МБ)"), sized.message())
        // Dismissed so that the next homeDialog doesn't take this dialog, still showing, for a new
        // one.
        sized.dismiss()
        // A size of 0 leaves the size part out entirely.
        offer(sha256(apk), 0, 0)
        assertEquals(app.getString(R.string.update_message_simple, ""), homeDialog().second!!.message())
    }

    @Test
    fun foreignAndFailedDownloadsAreNotInstalled() {
        val (home, dialog) = homeDialog()
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the click's enqueue run so the id is stored before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val id = appDownloadId()
        // The app is expected to refuse an id it didn't enqueue.
        assertFalse(AppUpdater.onDownloadComplete(app, id + 100))
        shadowOf(app).clearNextStartedActivities()
        // A failed download is expected to show the failure Snackbar and to start no install.
        finishDownload(id, DownloadManager.STATUS_FAILED)
        assertEquals(app.getString(R.string.update_download_failed), snackbarText(home))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun installWaitsForPermissionThenResumes() {
        // Skips the dialog and enqueues directly, with installs from unknown sources not allowed.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val id = AppUpdater.enqueueDownload(app, site.url("/app/download/latest.apk"))
        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL)
        // With the permission missing, the app sends the user to the settings screen instead of
        // installing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val started = { generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList() }
        // Opening Home once the permission is granted is expected to start the pending install
        // once; a later pause and resume must not start it again.
        val controller = openHome()
        assertEquals(listOf(Intent.ACTION_VIEW), started())
        controller.pause().resume()
        assertEquals(emptyList<String>(), started())
    }
}
