/*
 * The home screen after login shows the player's profile card, three buttons that open site
 * sections in a web view, a character picker dialog and a logout menu item. onCreate prepares
 * notification channels, asks for the notification permission, syncs push registration and loads
 * the profile. It then opens any pending push path once the view queue runs, and checks for an app
 * update. onResume syncs push again, installs pending updates and checks the server session,
 * sending the user to LoginActivity if the session no longer works. An update download is tracked
 * through currentDownloadId and a runtime receiver in downloadReceiver; the receiver is
 * unregistered when that download completes or in onDestroy.
 */
package com.norvolia.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.norvolia.app.databinding.ActivityHomeBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding

    /**
     * A value of -1 means no download has been enqueued yet. The receiver compares each completed
     * download's id with this value, so broadcasts for other downloads are ignored.
     */
    private var currentDownloadId = -1L
    /**
     * This is non-null only between registration in startUpdate and either the matching completion
     * or onDestroy. It is set back to null after unregistering, so the same receiver is never
     * unregistered twice.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    /**
     * The launcher is registered in a property initializer, so registration happens before the
     * activity starts, as registerForActivityResult requires. The callback ignores whether the
     * permission was granted and syncs either way.
     */
    private val postNotifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            PushRegistrar.syncWithServer(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        AppNotifications.ensureChannels(this)
        requestPushPermissionAndRegister()

        binding.btnForum.setOnClickListener { WebViewActivity.openForum(this) }
        binding.btnNews.setOnClickListener { WebViewActivity.openNews(this) }
        binding.btnChat.setOnClickListener { WebViewActivity.openChat(this) }
        binding.cardProfile.setOnClickListener { openCharacterPicker() }
        ChatWebViewPrewarm.prewarm(this)

        loadProfile()
        // Posting to the root view's queue delays the push path until after onCreate has finished,
        // instead of starting another activity in the middle of setup.
        binding.root.post {
            PushDeepLink.takePendingRelativePath(this)?.let { WebViewActivity.openFromPush(this, it) }
        }
        checkForUpdates()
    }

    override fun onResume() {
        super.onResume()
        // Before API 33 there is no runtime notification permission, so sync always runs. On 33
        // and later it runs only once the permission is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            PushRegistrar.syncWithServer(this)
        }
        AppUpdater.maybeInstallPending(this)
        AppUpdater.maybeInstallFromPendingDownload(this)
        ChatWebViewPrewarm.prewarm(this)
        // The session check runs on IO. If the session is dead, both the API cookie jar and the
        // WebView cookies are cleared before the app returns to the login screen, so neither
        // client keeps the old session.
        lifecycleScope.launch {
            val alive = withContext(Dispatchers.IO) { SiteApi.hasWorkingSession() }
            if (!alive) {
                SiteSession.cookieJar.clear()
                SiteSession.clearWebViewCookies()
                startActivity(Intent(this@HomeActivity, LoginActivity::class.java))
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This covers the case where the activity is destroyed while an update download is still
        // running and its receiver is still registered.
        downloadReceiver?.let { unregisterReceiver(it) }
        downloadReceiver = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_LOGOUT, 0, R.string.logout)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_LOGOUT) {
            // The login screen opens and this activity finishes without waiting for the logout
            // request to complete.
            lifecycleScope.launch(Dispatchers.IO) { SiteApi.logout(applicationContext) }
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The profile card is filled from SiteApi.me(). If that returns null, the session is checked
     * again: a dead session goes to login, and a working one shows the last login hint with
     * placeholder texts and the bundled icon.
     */
    private fun loadProfile() {
        lifecycleScope.launch {
            val me = withContext(Dispatchers.IO) { SiteApi.me() }
            if (me != null) {
                // Character "Arthas" with realm "Frost" gives "Arthas (Frost)". A blank realm
                // gives just "Arthas".
                val nick = buildString {
                    append(me.characterName)
                    val realm = me.realmName.trim()
                    if (realm.isNotEmpty()) {
                        append(" (")
                        append(realm)
                        append(')')
                    }
                }
                binding.textNickRealm.text = nick
                // Color.parseColor throws on malformed or unknown color strings, so a bad
                // classColor from the server falls back to the gold used elsewhere on this screen.
                try {
                    binding.textNickRealm.setTextColor(Color.parseColor(me.classColor))
                } catch (_: Exception) {
                    binding.textNickRealm.setTextColor(Color.parseColor("#d4af37"))
                }

                // Race "Human" at level 60 gives "Human · 60 ур.". With no race and level 0, the
                // builder stays empty and the app name is shown instead.
                val raceLine = buildString {
                    val r = me.raceName.trim()
                    if (r.isNotEmpty()) append(r)
                    if (me.level > 0) {
                        if (isNotEmpty()) append(" · ")
                        append(me.level)
                        append(" ур.")
                    }
                }.ifEmpty { getString(R.string.app_name) }
                binding.textRaceLevel.text = raceLine

                // A blank race icon is replaced with the site's default race image built from the
                // current base URL.
                val avatarUrl = me.raceIcon.trim().ifEmpty {
                    "${SiteSession.baseUrl()}/images/races/unkown.jpg"
                }
                Glide.with(binding.imgAvatar).load(avatarUrl).circleCrop().into(binding.imgAvatar)
            } else {
                // Профиль не получен: на экран входа уходим, только если сессия не работает.
                val serverAuth = withContext(Dispatchers.IO) { SiteApi.hasWorkingSession() }
                if (!serverAuth) {
                    startActivity(Intent(this@HomeActivity, LoginActivity::class.java))
                    finish()
                    return@launch
                }
                // If the stored hint is empty, the generic fallback title from resources is used.
                val nick = AuthPrefs.lastLoginHint(this@HomeActivity).ifEmpty {
                    getString(R.string.profile_fallback_title)
                }
                binding.textNickRealm.text = nick
                binding.textNickRealm.setTextColor(Color.parseColor("#d4af37"))
                binding.textRaceLevel.text = getString(R.string.profile_fallback_subtitle)
                Glide.with(binding.imgAvatar).load(R.drawable.icon).circleCrop().into(binding.imgAvatar)
            }
        }
    }

    /**
     * The dialog opens at once with its spinner showing, while the character list loads on IO.
     * Each pick calls setMainCharacter; on success it refreshes the profile card and closes the
     * dialog.
     */
    private fun openCharacterPicker() {
        val content = LayoutInflater.from(this).inflate(R.layout.dialog_character_picker, null, false)
        val progress = content.findViewById<ProgressBar>(R.id.progressCharacters)
        val list = content.findViewById<ListView>(R.id.listCharacters)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.characters_dialog_title)
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.show()

        lifecycleScope.launch {
            val characters = withContext(Dispatchers.IO) { SiteApi.characters() }
            // If the user cancelled while the list was loading, the dialog's views are left alone.
            if (!dialog.isShowing) return@launch
            progress.visibility = View.GONE
            // With no characters, the spinner is hidden but the list stays hidden too, so the
            // dialog shows only its Cancel button alongside the snackbar.
            if (characters.isEmpty()) {
                Snackbar.make(binding.root, R.string.characters_dialog_empty, Snackbar.LENGTH_LONG).show()
                return@launch
            }
            list.visibility = View.VISIBLE
            // The adapter is declared first as a nullable var so the onPick lambda can refer to
            // it; by the time a click happens, it has been assigned.
            var adapter: CharacterPickerAdapter? = null
            adapter = CharacterPickerAdapter(
                inflater = LayoutInflater.from(this@HomeActivity),
                characters = characters.toMutableList(),
                onPick = { char, button ->
                    button.isEnabled = false
                    lifecycleScope.launch {
                        // The pressed button was disabled before this request to block repeat
                        // taps. It is re-enabled only if the request fails.
                        val ok = withContext(Dispatchers.IO) {
                            SiteApi.setMainCharacter(char.guid, char.serverId)
                        }
                        if (ok) {
                            loadProfile()
                            adapter?.markMain(char)
                            Snackbar.make(binding.root, R.string.characters_set_success, Snackbar.LENGTH_SHORT).show()
                            dialog.dismiss()
                        } else {
                            button.isEnabled = true
                            Snackbar.make(binding.root, R.string.characters_set_failed, Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
            )
            list.adapter = adapter

        }
    }

    /**
     * An update is offered only when the installed APK's SHA-256 is known and differs from the
     * server's value, compared case-insensitively. A null result from fetchLatestInfo or a null
     * installed hash means no dialog is shown.
     */
    private fun checkForUpdates() {
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) { AppUpdater.fetchLatestInfo() } ?: return@launch
            val installed = withContext(Dispatchers.IO) { AppUpdater.installedApkSha256(this@HomeActivity) }
            if (installed != null && !info.sha256.equals(installed, ignoreCase = true)) {
                showUpdateDialog(info)
            }
        }
    }

    private fun showUpdateDialog(info: AppUpdateInfo) {
        // Size is in bytes. For example, 15728640 / 1024 / 1024 = 15.0, shown as " (15.0 МБ)"; a
        // size of 0 or less omits the part. mtime is in seconds, so it is multiplied by 1000 for
        // Date.
        val sizeStr = if (info.size > 0) " (${"%.1f".format(info.size / 1024.0 / 1024.0)} МБ)" else ""
        val dateStr = if (info.mtime > 0) {
            val dateFmt = java.text.SimpleDateFormat("d MMMM yyyy", java.util.Locale("ru"))
            val date = dateFmt.format(java.util.Date(info.mtime * 1000L))
            getString(R.string.update_message_dated, date, sizeStr)
        } else {
            getString(R.string.update_message_simple, sizeStr)
        }

        // The dialog is not cancelable, so it closes only through its two buttons.
        AlertDialog.Builder(this, R.style.Theme_NorvoLia_UpdateDialog)
            .setTitle(R.string.update_title)
            .setMessage(dateStr)
            .setCancelable(false)
            .setPositiveButton(R.string.update_btn_now) { _, _ -> startUpdate(info.downloadUrl) }
            .setNegativeButton(R.string.update_btn_later, null)
            .show()
    }

    private fun startUpdate(downloadUrl: String) {
        // The id returned by DownloadManager is kept so the completion receiver can recognise this
        // download.
        val id = AppUpdater.enqueueDownload(this, downloadUrl)
        currentDownloadId = id
        Snackbar.make(binding.root, R.string.update_downloading, Snackbar.LENGTH_LONG).show()

        // Once the matching id arrives, the receiver unregisters itself before handing off to
        // AppUpdater. A false result from onDownloadComplete shows a failure snackbar.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (downloadId != currentDownloadId) return
                downloadReceiver?.let { unregisterReceiver(it) }
                downloadReceiver = null
                if (!AppUpdater.onDownloadComplete(this@HomeActivity, downloadId)) {
                    Snackbar.make(binding.root, R.string.update_download_failed, Snackbar.LENGTH_LONG).show()
                }
            }
        }
        downloadReceiver = receiver
        // The download-complete broadcast is sent by the system, which can still deliver to a
        // receiver registered as not exported.
        ContextCompat.registerReceiver(
            this,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * On API 33 and later, sync starts at once if the permission is already granted. Otherwise the
     * permission request runs first, and its callback syncs. Older versions sync directly.
     */
    private fun requestPushPermissionAndRegister() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED -> {
                    PushRegistrar.syncWithServer(this)
                }
                else -> postNotifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            PushRegistrar.syncWithServer(this)
        }
    }

    /**
     * This adapter shows a flat list of server headers and character rows. The characters list is
     * the source of truth, and rows is always rebuilt from it.
     */
    private class CharacterPickerAdapter(
        private val inflater: LayoutInflater,
        private val characters: MutableList<AppCharacter>,
        private val onPick: (AppCharacter, Button) -> Unit
    ) : BaseAdapter() {
        /**
         * rows has to be rebuilt whenever characters changes, or the list would show stale main
         * flags.
         */
        private var rows: MutableList<Row> = buildRows(characters).toMutableList()

        sealed class Row {
            data class Header(val serverName: String) : Row()
            data class CharacterItem(val character: AppCharacter) : Row()
        }

        /**
         * Each character is replaced by a copy whose isMain is true only if both guid and serverId
         * match the chosen one; every other entry is cleared. After that, rows are rebuilt and the
         * list is redrawn.
         */
        fun markMain(chosen: AppCharacter) {
            for (i in characters.indices) {
                val c = characters[i]
                characters[i] = c.copy(isMain = c.guid == chosen.guid && c.serverId == chosen.serverId)
            }
            rows = buildRows(characters).toMutableList()
            notifyDataSetChanged()
        }

        private fun buildRows(chars: List<AppCharacter>): List<Row> {
            // Characters with a blank server name go under the placeholder "Мир неизвестен".
            // Server groups are sorted case-insensitively, so "alpha" comes before "Beta". Within
            // a group, main characters come first, then the rest in lowercase name order.
            val byServer = chars.groupBy { c ->
                if (c.serverName.isNotBlank()) c.serverName else "Мир неизвестен"
            }.toSortedMap(String.CASE_INSENSITIVE_ORDER)
            // The capacity allows one row per character plus one header per server.
            val out = ArrayList<Row>(chars.size + byServer.size)
            for ((server, group) in byServer) {
                out.add(Row.Header(server))
                group
                    .sortedWith(compareBy<AppCharacter> { !it.isMain }.thenBy { it.characterName.lowercase() })
                    .forEach { out.add(Row.CharacterItem(it)) }
            }
            return out
        }

        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): Row = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * Type 0 is a header and type 1 is a character. Reporting two types means ListView only
         * passes a convertView of the same type back to getView, which the casts below rely on.
         */
        override fun getViewTypeCount(): Int = 2
        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is Row.Header -> 0
            is Row.CharacterItem -> 1
        }
        /**
         * Headers are not clickable; only character rows are.
         */
        override fun isEnabled(position: Int): Boolean = rows[position] is Row.CharacterItem

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return when (val row = rows[position]) {
                is Row.Header -> {
                    // A recycled header view is always the TextView created here. The padding
                    // values are in pixels.
                    val tv = (convertView as? TextView) ?: TextView(parent.context).apply {
                        setPadding(8, 14, 8, 8)
                        setTextSize(13f)
                        setTextColor(Color.parseColor("#d4af37"))
                    }
                    tv.text = row.serverName
                    tv
                }
                is Row.CharacterItem -> {
                    val view = convertView ?: inflater.inflate(R.layout.item_character_picker, parent, false)
                    val c = row.character
                    val icon = view.findViewById<ImageView>(R.id.imgRaceIcon)
                    val name = view.findViewById<TextView>(R.id.textCharName)
                    val meta = view.findViewById<TextView>(R.id.textCharMeta)
                    val button = view.findViewById<Button>(R.id.btnPickCharacter)

                    name.text = c.characterName.ifBlank { "—" }
                    try {
                        name.setTextColor(Color.parseColor(c.classColor))
                    } catch (_: Exception) {
                        name.setTextColor(Color.WHITE)
                    }
                    meta.text = "Ур. ${c.level}"

                    val iconUrl = c.raceIcon.ifBlank { "${SiteSession.baseUrl()}/images/races/unkown.jpg" }
                    Glide.with(icon).load(iconUrl).circleCrop().into(icon)

                    // Views are recycled, so both branches set the text, enabled state and
                    // listener. Otherwise a reused row could keep another character's button
                    // state.
                    if (c.isMain) {
                        button.text = view.context.getString(R.string.selected)
                        button.isEnabled = false
                        button.setOnClickListener(null)
                    } else {
                        button.text = view.context.getString(R.string.choose)
                        button.isEnabled = true
                        button.setOnClickListener { onPick(c, button) }
                    }
                    view
                }
            }
        }
    }

    companion object {
        /**
         * This is the menu item id checked in onOptionsItemSelected.
         */
        private const val MENU_LOGOUT = 1001
    }
}
