/*
 * Shared base for the app tests. Each test runs under Robolectric with the WebView shadows; before
 * it, Page is reset and AudioTrack writes start being recorded, and after it Host and the Server
 * are shut down. The helpers point Prefs at a Server, set the session cookie, launch MainActivity
 * and step Host, and wait on a condition through Host.until.
 */
package com.welvaren.app

import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.welvaren.stubs.Host
import com.welvaren.stubs.Page
import com.welvaren.stubs.Server
import com.welvaren.stubs.ShadowWebViewCompat
import com.welvaren.stubs.ShadowWebViewFeature
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** Runs the app from MainActivity with the stand-ins of stubs/ in place. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each access builds a new Prefs, so it always reads the current stored values.
     */
    protected val prefs get() = Prefs(app)
    /**
     * The server is kept here so hostDown can close it.
     */
    protected var server: Server? = null

    /** Sizes of the PCM writes that reached an AudioTrack. */
    protected val sound: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    /**
     * Writes happen on the service's audio thread, so the byte counts go into a synchronized list.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> sound += data.size }

    @Before
    fun hostUp() {
        Page.reset()
        // The listener is added before each test and removed after it, so counts never carry over
        // from one test to the next.
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun hostDown() {
        Host.shutdown()
        ShadowAudioTrack.removeAudioDataListener(listener)
        server?.close()
    }

    protected fun serve(s: Server) {
        server = s
        // Pointing serverUrl at the Server sends the app's Api and NetLink calls to it.
        prefs.serverUrl = s.url
    }

    /** The site's login: its session cookie on ORIGIN. */
    protected fun login(token: String) =
        CookieManager.getInstance().setCookie(MainActivity.ORIGIN, "$SESSION_COOKIE=$token")

    /**
     * setup() takes the activity through create, start and resume, and a single Host.step follows.
     */
    protected fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { Host.step(app) }

    /** The WebView inside the activity's frame. */
    protected fun web(a: MainActivity): WebView =
        (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    protected fun waitFor(ms: Long = 5_000, done: () -> Boolean) = assertTrue(Host.until(app, ms, done))

    /**
     * This parses the latest reply sent to the page and throws when there is none.
     */
    protected fun lastStatus() = JSONObject(Page.replies.last())

    companion object {
        /** The cookie name that MainActivity.syncSession reads. */
        const val SESSION_COOKIE = "productipus_session"
    }
}
