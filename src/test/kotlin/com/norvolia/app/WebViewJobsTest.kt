/*
 * Checks the site sections Home opens in WebViewActivity, over a session logged in against
 * SiteStub. It checks the loaded URL, the shared session cookie, the user agent, the scripts run
 * after each page, link handling and back navigation. Page loads are simulated by calling the
 * WebViewClient's onPageFinished directly and reading the last evaluated script.
 * ChatWebViewPrewarm keeps a chat WebView for the whole process, so @Before empties it, and one
 * test checks that a ready warm view is moved into the chat screen without a reload. The push
 * tests check how a path extra is trimmed, given a leading slash, mapped to a mode and consumed
 * only once.
 */
package com.norvolia.app

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest : SiteTestSupport() {

    /**
     * ChatWebViewPrewarm is a Kotlin object, so its fields live on the single instance passed as
     * the target; resetting webView and ready keeps one test's warm chat out of the next.
     */
    @Before
    fun forgetWarmChat() {
        // The pre-warm object lives as long as the process; each test starts with none.
        listOf("webView" to null, "ready" to false).forEach { (name, value) ->
            ChatWebViewPrewarm::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ChatWebViewPrewarm, value)
        }
    }

    /**
     * Clicks a Home button, builds WebViewActivity from the intent Home started, and waits until
     * its WebView has a URL.
     */
    private fun openSection(home: HomeActivity, button: Int): WebViewActivity {
        shadowOf(home).clearNextStartedActivities()
        home.findViewById<Button>(button).performClick()
        val intent = shadowOf(home).nextStartedActivity
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        idleUntil { screen.webView().url != null }
        return screen
    }

    /**
     * A screen that reuses the warm chat WebView has no R.id.webView, so the lookup falls back to
     * the view the test stored in warmWebView.
     */
    private fun WebViewActivity.webView(): WebView = findViewById<WebView>(R.id.webView) ?: warmWebView!!
    private var warmWebView: WebView? = null
    private fun WebViewActivity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    /**
     * A main-frame GET with a user gesture, the kind of link tap that shouldOverrideUrlLoading is
     * checked with.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Finishes loading [url] and returns the last script run on the page. */
    private fun finishPage(webView: WebView, url: String): String {
        // No page really loads, so this calls the client's onPageFinished by hand and idles the
        // main looper; it returns the last script the app evaluated.
        shadowOf(webView).webViewClient.onPageFinished(webView, site.url(url))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun forumButtonOpensTheForumWithTheSessionCookie() {
        val home = openHome().get()
        val forum = openSection(home, R.id.btnForum)
        val webView = forum.webView()
        assertEquals(app.getString(R.string.forum), forum.title())
        assertEquals(SiteSession.baseUrl() + "/forums", shadowOf(webView).lastLoadedUrl)
        // The session cookie the app's HTTP client got at login must be in the WebView's cookie
        // store for the site.
        assertTrue(CookieManager.getInstance().getCookie(SiteSession.baseUrl()).contains("laravel_session="))
        assertTrue(webView.settings.userAgentString.endsWith(" " + WebViewActivity.USER_AGENT_MARKER))

        // A page below the section root gets a script that adds an in-page back button; the
        // section root itself gets one that removes it.
        assertTrue(finishPage(webView, "/forums/12").contains("iw-app-inpage-back-btn';"))
        assertTrue(finishPage(webView, "/forums").contains("b.remove()"))

        val client = shadowOf(webView).webViewClient
        // A link within the site stays in the WebView and starts nothing; a link to another host
        // is handed to ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(site.url("/forums/3"))))
        assertNull(shadowOf(forum).peekNextStartedActivity())
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://discord.example/invite")))
        val external = shadowOf(forum).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://discord.example/invite", external.dataString)

        // Back steps through the WebView's history while it has any, and only then finishes the
        // screen.
        shadowOf(webView).setCanGoBack(true)
        forum.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(forum.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        forum.onBackPressed()
        assertTrue(forum.isFinishing)
    }

    @Test
    fun newsAndColdChatOpenTheirPages() {
        val home = openHome().get()
        val news = openSection(home, R.id.btnNews)
        assertEquals(app.getString(R.string.news), news.title())
        assertEquals(SiteSession.baseUrl() + "/articles", shadowOf(news.webView()).lastLoadedUrl)
        assertTrue(finishPage(news.webView(), "/articles/7").contains("iw-app-inpage-back-btn';"))
        assertTrue(finishPage(news.webView(), "/articles?page=2").contains("b.remove()"))

        val chat = openSection(home, R.id.btnChat)
        val webView = chat.webView()
        assertEquals(app.getString(R.string.chat), chat.title())
        assertEquals(SiteSession.baseUrl() + "/chat", shadowOf(webView).lastLoadedUrl)
        // Chat loads with network images blocked, and finishing the page turns them on.
        assertTrue(webView.settings.blockNetworkImage)
        finishPage(webView, "/chat")
        assertFalse(webView.settings.blockNetworkImage)
        assertTrue(webView.settings.loadsImagesAutomatically)
    }

    @Test
    fun warmChatIsReusedWithoutReload() {
        val home = openHome().get()
        // The warm WebView that Home set up, read from ChatWebViewPrewarm's private field.
        val warm = ChatWebViewPrewarm::class.java.getDeclaredField("webView").apply { isAccessible = true }
            .get(ChatWebViewPrewarm) as WebView
        idleUntil { warm.url != null }
        assertEquals(SiteSession.baseUrl() + "/chat", warm.url)
        assertTrue(CookieManager.getInstance().getCookie(SiteSession.baseUrl()).contains("laravel_session="))
        // The warm view is not handed out before its page has finished. The onPageFinished call
        // below marks it ready, and prewarm is then called again.
        assertNull(ChatWebViewPrewarm.takeIfReady(home))
        shadowOf(warm).webViewClient.onPageFinished(warm, warm.url)
        ChatWebViewPrewarm.prewarm(home)

        home.findViewById<Button>(R.id.btnChat).performClick()
        val chat = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The reused screen has no R.id.webView, so webView() needs this fallback.
        warmWebView = warm
        assertNull(chat.findViewById(R.id.webView))
        // The warm view is placed as the second child of the toolbar's parent.
        assertSame(warm, (chat.findViewById<Toolbar>(R.id.toolbar).parent as android.view.ViewGroup).getChildAt(1))
        // Its context is expected to wrap the chat activity, no longer Home.
        assertSame(chat, (warm.context as android.content.ContextWrapper).baseContext)
        // Images on at once: the branch that skips loading the page again.
        assertFalse(warm.settings.blockNetworkImage)
        // No reload, since the page already loaded while the view was kept warm.
        assertEquals(0, shadowOf(warm).reloadInvocations)
        // Once taken, the warm view is gone from ChatWebViewPrewarm.
        assertNull(ChatWebViewPrewarm.takeIfReady(home))
    }

    @Test
    fun pushPathOpensItsPageOnce() {
        logIn()
        // A path with spaces and no leading slash, expected to arrive trimmed and slashed as
        // "/chat?thread=42" in mode 2.
        val tap = Intent(app, MainActivity::class.java).putExtra("path", " chat?thread=42 ")
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        // MainActivity is expected to pass on to Home, which then opens the pending page.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { shadowOf(home).peekNextStartedActivity()?.component?.className == WebViewActivity::class.java.name }
        val page = shadowOf(home).nextStartedActivity
        assertEquals("/chat?thread=42", page.getStringExtra(WebViewActivity.EXTRA_PATH))
        assertEquals(2, page.getIntExtra(WebViewActivity.EXTRA_MODE, 0))

        // A second Home starts nothing, because the first one used up the path.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { true }
        assertNull(shadowOf(again).peekNextStartedActivity())
    }

    @Test
    fun pushPathsPickTheirMode() {
        // "/forums/chat" gets mode 1, not chat's 2, so the forum prefix is checked first; a thread
        // query turns "/cabinet" from 3 into 2; the empty path gets 3.
        val modes = mapOf(
            "/forums/chat" to 1, "forums/3" to 1, "/articles/5" to 4, "/chat" to 2,
            "/cabinet?thread=9" to 2, "/cabinet" to 3, "" to 3,
        )
        val from = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        for ((path, mode) in modes) {
            WebViewActivity.openFromPush(from, path)
            val intent = shadowOf(from).nextStartedActivity
            // The path serves as the failure message, naming the case that failed.
            assertEquals(path, mode, intent.getIntExtra(WebViewActivity.EXTRA_MODE, 0))
            assertEquals(PushDeepLink.normalizePath(path), intent.getStringExtra(WebViewActivity.EXTRA_PATH))
        }
        assertEquals("/forums/3", PushDeepLink.normalizePath(" forums/3 "))
        // A blank path becomes "/".
        assertEquals("/", PushDeepLink.normalizePath("  "))
    }

    @Test
    fun deepLinkIsTakenOnceAndBlankKeepsIt() {
        // The first capture stores "/news/5"; a blank path and an intent without one leave it in
        // place.
        PushDeepLink.captureFrom(Intent().putExtra("path", "news/5"), app)
        PushDeepLink.captureFrom(Intent().putExtra("path", "   "), app)
        PushDeepLink.captureFrom(Intent(), app)
        // Taking the path clears it, so a second take gives null.
        assertEquals("/news/5", PushDeepLink.takePendingRelativePath(app))
        assertNull(PushDeepLink.takePendingRelativePath(app))
    }
}
