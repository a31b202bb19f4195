/*
 * Acts as the launch router. It first records any push deep link in the intent, then checks on the
 * IO dispatcher whether a working session exists, and picks HomeActivity or LoginActivity. On
 * Android 13 and later without notification permission, the chosen Intent waits in
 * pendingAfterNotificationPermission until the permission result starts it. Either way, this
 * activity finishes after handing over.
 */
package com.norvolia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /** Экран, который открыть после ответа на запрос разрешения. */
    private var pendingAfterNotificationPermission: Intent? = null

    private val postNotificationsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Даже при отказе — открываем нужный экран и синхронизируем push-токен с сервером.
            pendingAfterNotificationPermission?.let { startActivity(it) }
            pendingAfterNotificationPermission = null
            PushRegistrar.syncWithServer(this)
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Запоминаем deep link из push-уведомления до любых переходов.
        PushDeepLink.captureFrom(intent, this)
        lifecycleScope.launch {
            // The session check runs on the IO dispatcher so the main thread stays free while it
            // works.
            val hasSession = withContext(Dispatchers.IO) { SiteApi.hasWorkingSession() }
            val next = Intent(
                this@MainActivity,
                if (hasSession) HomeActivity::class.java else LoginActivity::class.java,
            )
            // Starting activities and launching the permission request are done on the main
            // thread.
            withContext(Dispatchers.Main) {
                openAfterNotificationPermission(next)
            }
        }
    }

    private fun openAfterNotificationPermission(target: Intent) {
        // Below Android 13, or when permission is already granted, the target opens directly with
        // no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingAfterNotificationPermission = target
            postNotificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            startActivity(target)
            finish()
        }
    }

    // Новый интент, когда MainActivity уже запущена: снова запоминаем deep link.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Calling setIntent makes later reads of intent return this new one instead of the launch
        // intent.
        setIntent(intent)
        PushDeepLink.captureFrom(intent, this)
    }
}
