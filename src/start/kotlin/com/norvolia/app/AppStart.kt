package com.norvolia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sitestub.SiteStub

/**
 * The app's start: MainActivity from the launcher intent under Robolectric, against the site
 * stand-in. Follows the screens the app opens, prints each (activity and visible texts) and saves
 * a screenshot of it in target/. With -Dlogin and -Dpassword it types them into the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val site = SiteStub(
            mapOf("demo" to "demo-pass"),
            mapOf(
                "demo" to listOf(
                    SiteStub.Character("1", 1, "Демо", "Норволия", 60, 1, "warrior", "#C69B6D", 2, "Орк", "", isMain = true),
                ),
            ),
        )
        site.server.start()
        System.setProperty("site.url", site.url("/"))
        val app = RuntimeEnvironment.getApplication()
        var activity: Activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
        ).setup().get()
        var shot = 0
        while (true) {
            val current = activity
            val next = waitForNextScreen(current) ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            idle(2000)
            shot++
            show(activity, File("target/start-screen-$shot.png"))
            val login = System.getProperty("login")
            if (activity is LoginActivity && login != null) {
                activity.findViewById<EditText>(R.id.inputLogin).setText(login)
                activity.findViewById<EditText>(R.id.inputPassword).setText(System.getProperty("password").orEmpty())
                activity.findViewById<View>(R.id.btnLogin).performClick()
                System.clearProperty("login")
            }
        }
        site.server.shutdown()
    }

    /** The screen [from] opens next; the notification prompt is answered "allow", as a user would. */
    private fun waitForNextScreen(from: Activity): Intent? {
        val end = System.currentTimeMillis() + 10_000
        var answered: Any? = null
        while (System.currentTimeMillis() < end) {
            idle(50)
            shadowOf(from).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
                answered = request
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                from.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            val next = shadowOf(from).nextStartedActivity
            if (next != null && next.component != null) return next
        }
        return null
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun show(activity: Activity, png: File) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) (v.text?.toString()?.ifEmpty { v.hint?.toString() })?.takeIf { it.isNotBlank() }?.let { texts += it }
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.simpleName} ${texts.joinToString(" | ", "[", "]")} -> $png")
    }
}
