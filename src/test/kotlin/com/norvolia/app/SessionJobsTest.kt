package com.norvolia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest : SiteTestSupport() {

    private fun launchMain() = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
    ).setup().get()

    private fun nextScreen(activity: android.app.Activity): String? {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    @Test
    fun startRoutesToLoginOrHomeAfterAskingForNotifications() {
        assertTrue(app is NorvoLiaApp)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var main = launchMain()
        idleUntil { shadowOf(main).lastRequestedPermission != null }
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
        assertNull(shadowOf(main).peekNextStartedActivity())
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(LoginActivity::class.java.name, nextScreen(main))
        assertTrue(main.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        logIn()
        main = launchMain()
        assertEquals(HomeActivity::class.java.name, nextScreen(main))
    }

    @Test
    fun loginThroughTheFormOpensHomeAndKeepsTheHint() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.inputLogin).setText("  $LOGIN ")
        login.findViewById<EditText>(R.id.inputPassword).setText(PASSWORD)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(HomeActivity::class.java.name, nextScreen(login))
        assertEquals(LOGIN, AuthPrefs.lastLoginHint(app))
        assertTrue(SiteApi.hasWorkingSession())
    }

    @Test
    fun loginErrorsShowInlineAndInSnackbar() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = login.findViewById<TextView>(R.id.textError)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(app.getString(R.string.error_login), error.text.toString())
        assertEquals(app.getString(R.string.error_login), snackbarText(login))
        assertTrue(siteRequests().isEmpty())

        login.findViewById<EditText>(R.id.inputLogin).setText(LOGIN)
        val password = login.findViewById<EditText>(R.id.inputPassword)
        password.setText("wrong")
        error.visibility = View.GONE
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idleUntil { error.visibility == View.VISIBLE && login.findViewById<Button>(R.id.btnLogin).isEnabled }
        assertEquals(app.getString(R.string.error_login), error.text.toString())
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertEquals("" , AuthPrefs.lastLoginHint(app))
    }

    @Test
    fun cookiesSurviveARestart() {
        logIn()
        val reloaded = PersistentCookieJar(app)
        val names = reloaded.snapshot().map { it.name }
        assertTrue(names.containsAll(listOf("laravel_session", "XSRF-TOKEN")))
        assertEquals(
            SiteSession.cookieJar.snapshot().map { listOf(it.name, it.value, it.domain, it.path, it.hostOnly, it.httpOnly) },
            reloaded.snapshot().map { listOf(it.name, it.value, it.domain, it.path, it.hostOnly, it.httpOnly) },
        )
    }

    @Test
    fun expiredCookiesAreNeitherKeptNorSent() {
        logIn()
        val url = site.url("/").toHttpUrl()
        // The site clears a cookie by sending it already expired.
        SiteSession.cookieJar.saveFromResponse(url, listOf(Cookie.parse(url, "XSRF-TOKEN=; Max-Age=0; Path=/")!!))
        assertEquals(listOf("laravel_session"), SiteSession.cookieJar.loadForRequest(url).map { it.name })
        assertEquals(listOf("laravel_session"), PersistentCookieJar(app).loadForRequest(url).map { it.name })
        // A stored cookie whose expiry has passed by the next start.
        val stored = JSONArray(app.getSharedPreferences("iw_cookies", 0).getString("jar", null))
        stored.getJSONObject(0).put("e", System.currentTimeMillis() - 1_000)
        app.getSharedPreferences("iw_cookies", 0).edit().putString("jar", stored.toString()).commit()
        assertEquals(emptyList<Cookie>(), PersistentCookieJar(app).loadForRequest(url))
    }

    @Test
    fun profileShowsTheMainCharacter() {
        val home = openHome().get()
        val nick = home.findViewById<TextView>(R.id.textNickRealm)
        assertEquals("Артас (Лордерон)", nick.text.toString())
        assertEquals(Color.parseColor("#C41E3A"), nick.currentTextColor)
        assertEquals("Человек · 80 ур.", home.findViewById<TextView>(R.id.textRaceLevel).text.toString())
    }

    @Test
    fun choosingACharacterPostsItAndReloadsTheProfile() {
        val home = openHome().get()
        home.findViewById<View>(R.id.cardProfile).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.findViewById<ListView>(R.id.listCharacters)!!
        idleUntil { list.adapter != null }
        siteRequests()
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // Servers sorted, the main character first in its server, then by name.
        assertEquals(
            listOf("Азерот", "Утер", "Лордерон", "Артас", "Джайна"),
            rows.map { (it as? TextView ?: it.findViewById(R.id.textCharName)).text.toString() },
        )
        assertEquals(app.getString(R.string.selected), rows[3].findViewById<Button>(R.id.btnPickCharacter).text.toString())
        assertFalse(rows[3].findViewById<Button>(R.id.btnPickCharacter).isEnabled)

        rows[1].findViewById<Button>(R.id.btnPickCharacter).performClick()
        val nick = home.findViewById<TextView>(R.id.textNickRealm)
        idleUntil { nick.text.toString() == "Утер (Азерот)" }
        val post = siteRequests().first { it.path == "/app/api/main-character" }
        assertEquals("""{"character_guid":"102","server_id":2}""", post.body.readUtf8())
        assertTrue(post.getHeader("X-XSRF-TOKEN")!!.isNotEmpty())
        assertFalse(dialog.isShowing)
        assertEquals(app.getString(R.string.characters_set_success), snackbarText(home))
    }

    @Test
    fun lostSessionOnResumeClearsCookiesAndOpensLogin() {
        val controller = openHome()
        SiteSession.syncCookiesToWebView()
        assertTrue(CookieManager.getInstance().getCookie(SiteSession.baseUrl()).contains("laravel_session"))
        val oldSession = SiteSession.cookieJar.snapshot().first { it.name == "laravel_session" }
        shadowOf(controller.get()).clearNextStartedActivities()
        site.expireSessions()
        controller.pause().resume()
        assertEquals(LoginActivity::class.java.name, nextScreen(controller.get()))
        // Requests still running may bring the site's new guest session; the old one is gone.
        assertFalse(SiteSession.cookieJar.snapshot().contains(oldSession))
        assertNull(CookieManager.getInstance().getCookie(SiteSession.baseUrl()))
    }

    @Test
    fun logoutFromTheMenuUnregistersTheTokenAndEndsTheSession() {
        val home = openHome().get()
        idleUntil { site.registeredTokens.isNotEmpty() && PushPrefs.fcmToken(app) != null }
        val token = PushPrefs.fcmToken(app)
        val menu = home.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        assertEquals(app.getString(R.string.logout), menu.getItem(0).title.toString())
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        assertEquals(LoginActivity::class.java.name, nextScreen(home))
        idleUntil { SiteSession.cookieJar.snapshot().isEmpty() }
        assertEquals(listOf(token), site.unregisteredTokens)
        assertTrue(siteRequests().any { it.method == "POST" && it.path == "/logout" })
        assertNull(PushPrefs.fcmToken(app))
        assertFalse(SiteApi.hasWorkingSession())
    }
}
