package com.norvolia.app

import android.Manifest
import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import sitestub.SiteStub

/** Starts the site stand-in with one user and points the app at it. */
abstract class SiteTestSupport {
    lateinit var site: SiteStub
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startSite() {
        site = SiteStub(mapOf(LOGIN to PASSWORD), mapOf(LOGIN to CHARACTERS))
        site.server.start()
        System.setProperty("site.url", site.url("/"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopSite() {
        site.server.shutdown()
    }

    /** Logs in the app's own HTTP session, as LoginActivity does. */
    fun logIn() {
        check(SiteApi.login(LOGIN, PASSWORD).isSuccess)
    }

    /** The requests the site got since the last call, as "METHOD /path". */
    fun siteRequests(): List<okhttp3.mockwebserver.RecordedRequest> =
        generateSequence { site.server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.toList()

    /** Opens Home with a logged-in session and waits for its profile. */
    fun openHome(): org.robolectric.android.controller.ActivityController<HomeActivity> {
        logIn()
        val controller = org.robolectric.Robolectric.buildActivity(HomeActivity::class.java).setup()
        idleUntil { controller.get().findViewById<android.widget.TextView>(R.id.textNickRealm).text.isNotEmpty() }
        return controller
    }

    /** Text of the Snackbar shown in [activity], or null when none shows within a second. */
    fun snackbarText(activity: android.app.Activity): String? {
        val text = { activity.window.decorView.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() }
        val end = System.currentTimeMillis() + 1_000
        idleUntil { text() != null || System.currentTimeMillis() > end }
        return text()
    }

    /** Runs the main looper until [done] holds; background work goes on meanwhile. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        const val LOGIN = "arthas"
        const val PASSWORD = "frostmourne 1"
        val CHARACTERS = listOf(
            SiteStub.Character("101", 1, "Артас", "Лордерон", 80, 6, "death-knight", "#C41E3A", 1, "Человек", "", isMain = true),
            SiteStub.Character("102", 2, "Утер", "Азерот", 70, 2, "paladin", "#F48CBA", 1, "Человек", ""),
            SiteStub.Character("103", 1, "Джайна", "Лордерон", 75, 8, "mage", "bad", 1, "Человек", ""),
        )
    }
}
