/*
 * Feeds SiteApi one scripted response at a time from a MockWebServer whose address goes into the
 * site.url system property, then checks what the app sends and what it reports back. The tests
 * cover which CSRF token the login post carries, which error code and on-screen message each
 * failed login gives, and which characters survive parsing. Responses are queued in the order the
 * code under test is expected to ask for them. One request more or fewer would shift every later
 * answer onto the wrong call.
 */
package com.norvolia.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SiteApi's rules against pages given one by one. */
@RunWith(RobolectricTestRunner::class)
class SiteApiRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and an empty
     * queue.
     */
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        System.setProperty("site.url", server.url("/").toString())
    }

    @After
    fun stop() = server.shutdown()

    /**
     * MockWebServer hands queued responses out strictly first in, first out, whatever path the
     * request asks for.
     */
    private fun page(html: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(html))

    @Test
    fun csrfTokenIsFoundInEachFormOfThePage() {
        // The cases are a hidden input, the attributes in the other order, an upper-case meta tag,
        // and a page with both a meta token and a form token, where the form's value is the one
        // expected.
        val pages = mapOf(
            """<input type="hidden" name="_token" value="t1">""" to "t1",
            """<input value="t2" name="_token">""" to "t2",
            """<META name="CSRF-TOKEN" content="t3">""" to "t3",
            """<meta name="csrf-token" content="meta"><input name="_token" value="form">""" to "form",
        )
        for ((html, token) in pages) {
            // Each round queues three responses: the login page, an empty answer to the form post,
            // and a JSON body with a character_name for the request that follows.
            page(html)
            page("")
            page("""{"character_name":"x"}""")
            assertEquals(true, SiteApi.login("u", "p").isSuccess)
            // Skips the page fetch; the second request is the form post whose body is checked.
            server.takeRequest()
            assertEquals("login=u&password=p&_token=$token", server.takeRequest().body.readUtf8())
            // Drains the third request so the next round starts from its own page fetch.
            server.takeRequest()
        }
    }

    @Test
    fun loginErrorsMapToTheirMessages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = login.findViewById<TextView>(R.id.textError)
        val app = RuntimeEnvironment.getApplication()
        login.findViewById<EditText>(R.id.inputLogin).setText("u")
        login.findViewById<EditText>(R.id.inputPassword).setText("p")
        // Each case pairs the responses to queue with the code SiteApi.login should fail with and
        // the string LoginActivity should show: a 503 on the login page, a page with no _token,
        // and a found token followed by a 401.
        val cases = listOf(
            Triple({ page("down", 503) }, "login_page_http_503", R.string.error_network),
            Triple({ page("<form></form>") }, "csrf", R.string.error_csrf),
            Triple({ page("""<input name="_token" value="t">"""); page(""); page("", 401); page("", 302) }, "bad_credentials", R.string.error_login),
        )
        for ((serve, code, message) in cases) {
            // serve() runs once for the direct call and once more before the click, since each
            // attempt takes its own responses off the queue.
            serve()
            assertEquals(code, SiteApi.login("u", "p").exceptionOrNull()?.message)
            serve()
            // Cleared so the wait below ends only on this case's message, not on the one left from
            // the case before.
            error.text = ""
            login.findViewById<Button>(R.id.btnLogin).performClick()
            val end = System.currentTimeMillis() + 10_000
            // Waits up to 10 s, because the click's work finishes off the main thread; idling the
            // main looper lets its posted result reach the TextView.
            while (error.text.isEmpty() && System.currentTimeMillis() < end) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertEquals(app.getString(message), error.text.toString())
        }
    }

    @Test
    fun charactersWithoutGuidOrServerAreSkipped() {
        // Four entries each break one rule (empty guid, server_id 0, no server_id, negative
        // server_id); only the fifth is expected back.
        page(
            """{"characters":[
              {"guid":"","server_id":1,"character_name":"blank"},
              {"guid":"2","server_id":0,"character_name":"zero"},
              {"guid":"3","character_name":"missing"},
              {"guid":"4","server_id":-1,"character_name":"negative"},
              {"guid":"5","server_id":7,"character_name":"Кель","server_name":"Нордскол","level":80,"class_id":8,
               "race_id":10,"race_icon":"/r.png","is_main":true}
            ]}""",
        )
        val kept = SiteApi.characters()
        // The JSON has no class_color, so the expected "#b0b0b0" is the value the parser is
        // expected to fill in.
        assertEquals(listOf(AppCharacter("5", 7, "Кель", "Нордскол", 80, 8, "#b0b0b0", 10, "/r.png", true)), kept)
    }
}
