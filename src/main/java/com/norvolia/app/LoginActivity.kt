/*
 * Runs the sign-in screen. It reads the login and password, calls SiteApi.login on the IO
 * dispatcher and shows an error on failure. On success it saves the login hint and syncs the push
 * token. On Android 13 and later, if notifications are not yet allowed, it asks for that
 * permission first. The awaitingHomeAfterNotifPrompt flag tells the permission callback to
 * continue to HomeActivity, which otherwise opens straight away.
 */
package com.norvolia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.norvolia.app.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * This is true only between launching the permission prompt after a successful login and its
     * result. The callback clears it before navigating, so a later result does not open
     * HomeActivity a second time.
     */
    private var awaitingHomeAfterNotifPrompt: Boolean = false

    /**
     * Whether permission was granted or denied, the callback syncs the push token again, since a
     * token may now be usable.
     */
    private val postNotifPermission =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { _: Boolean ->
            PushRegistrar.syncWithServer(this)
            if (awaitingHomeAfterNotifPrompt) {
                awaitingHomeAfterNotifPrompt = false
                openHomeAfterLogin()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pressing Done on the password keyboard submits just like the button. Returning false for
        // other actions leaves them to their default handling.
        binding.inputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                tryLogin()
                true
            } else {
                false
            }
        }
        binding.btnLogin.setOnClickListener { tryLogin() }
    }

    private fun tryLogin() {
        // The login is trimmed but the password is not, so spaces around the password are sent
        // exactly as typed.
        val login = binding.inputLogin.text?.toString().orEmpty().trim()
        val pass = binding.inputPassword.text?.toString().orEmpty()
        binding.textError.visibility = View.GONE

        if (login.isEmpty() || pass.isEmpty()) {
            showError(getString(R.string.error_login))
            return
        }

        // Disabling the button stops taps from starting a second request while one is running. It
        // is re-enabled once the result arrives, whether the login succeeded or failed.
        binding.btnLogin.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                SiteApi.login(login, pass)
            }
            binding.btnLogin.isEnabled = true
            result.fold(
                onSuccess = {
                    AuthPrefs.setLastLoginHint(this@LoginActivity, login)
                    // Привязываем push-токен к нашему аккаунту (если он уже у нас есть — даже до разрешения).
                    PushRegistrar.syncWithServer(this@LoginActivity)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            this@LoginActivity,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The flag must be set before launch so that the callback sees it when the
                        // result comes back.
                        awaitingHomeAfterNotifPrompt = true
                        postNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        openHomeAfterLogin()
                    }
                },
                onFailure = { e -> showError(loginErrorMessage(e.message)) },
            )
        }
    }

    private fun openHomeAfterLogin() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /**
     * The exception message is treated as an error code. For example, "csrf_expired" gives the
     * CSRF text, and any code starting with "login_page_http" gives the network text. A null or
     * unknown code falls back to the wrong-credentials text.
     */
    private fun loginErrorMessage(code: String?): String =
        when (code) {
            "bad_credentials" -> getString(R.string.error_login)
            "csrf", "csrf_expired" -> getString(R.string.error_csrf)
            else -> {
                if (code?.startsWith("login_page_http") == true) {
                    getString(R.string.error_network)
                } else {
                    getString(R.string.error_login)
                }
            }
        }

    private fun showError(msg: String) {
        // The message stays inline after the Snackbar disappears, and tryLogin hides it again on
        // the next attempt.
        binding.textError.text = msg
        binding.textError.visibility = View.VISIBLE
        Snackbar.make(binding.root, msg, Snackbar.LENGTH_LONG)
            .setBackgroundTint(Color.parseColor("#3a2a2a"))
            .setTextColor(Color.parseColor("#ff6b6b"))
            .show()
    }
}
