/*
 * Shared base for the Robolectric tests, where one MockWebServer plays both the panel and the IPTV
 * server. Each test sets answer. The dispatcher URL-decodes form bodies, records non-empty ones in
 * forms for sent to query, and turns the answer into a response. startPanel stores the mock
 * api.php as panel_url in panel_config, so activities started afterwards talk to it.
 */
package com.pribenia.flix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Base of the tests: a MockWebServer answers as the panel (form POSTs) and as the IPTV server (GETs).
abstract class PanelTest {
    val app get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    /**
     * The dispatcher adds entries on the server thread while tests read them on the main thread,
     * hence the copy-on-write list.
     */
    val forms = CopyOnWriteArrayList<Map<String, String>>()
    val base get() = server.url("/").toString().removeSuffix("/")

    /**
     * Volatile because tests reassign answer while the server thread is reading it.
     */
    @Volatile
    var answer: (path: String, form: Map<String, String>) -> String? = { _, _ -> null }

    @Before
    fun startPanel() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Pieces without "=" are dropped. A request with an empty body, such as a GET,
                // gives an empty map and is not recorded.
                val form = request.body.readUtf8().split("&").filter { "=" in it }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                if (form.isNotEmpty()) forms += form
                // A null answer gives 404, the literal "500" gives HTTP 500, and anything else is
                // returned as a 200 body.
                val body = answer(request.path!!, form) ?: return MockResponse().setResponseCode(404)
                return if (body == "500") MockResponse().setResponseCode(500) else MockResponse().setBody(body)
            }
        }
        server.start()
        app.getSharedPreferences("panel_config", 0).edit().putString("panel_url", "$base/api.php").commit()
    }

    @After
    fun stopPanel() = server.shutdown()

    fun sent(key: String, value: String) = forms.filter { it[key] == value }

    fun startLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    fun started(activity: Activity): Intent? = shadowOf(activity).peekNextStartedActivity()

    // Runs the main looper (advancing the clock by stepMs each round) until the condition holds.
    fun waitUntil(stepMs: Long = 0, condition: () -> Boolean) {
        // Up to 500 rounds with 10 ms sleeps give background threads about 5 s of real time before
        // the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /**
     * Depth-first list of root and all of its descendants.
     */
    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())
}
