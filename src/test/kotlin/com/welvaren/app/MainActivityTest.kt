package com.welvaren.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import com.welvaren.stubs.Host
import com.welvaren.stubs.Page
import com.welvaren.stubs.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    /**
     * Deep-link intents that launch() or newIntent() hand to the activity.
     */
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * A main-frame GET with a user gesture, built only so shouldOverrideUrlLoading can be called
     * directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Signed in on the stand-in server with the BLE permissions granted. */
    private fun signedIn() {
        // The server accepts only "tok" and lists one dial, WD-1, which sessionCookieSignsInAndOut
        // waits to see in prefs.
        serve(Server("tok", listOf("WD-1")))
        login("tok")
        shadowOf(app).grantPermissions(*DialService.requiredPermissions())
    }

    @Test
    fun opensTheSiteDeepLinksAndGoesBack() {
        val start = launch().get()
        // With no intent data, the activity loads ORIGIN itself.
        assertEquals(MainActivity.ORIGIN, shadowOf(web(start)).lastLoadedUrl)
        // The packaged resources sit at the ids of the hand-written R.java.
        assertEquals(R.style.Theme_Welvaren, start.packageManager.getActivityInfo(start.componentName, 0).themeResource)
        assertNotNull(start.getDrawable(R.drawable.ic_launcher))
        assertNotNull(start.getDrawable(R.drawable.ic_stat_dial))
        val c = launch(view("https://dashboard.example/mood"))
        val w = shadowOf(web(c.get()))
        assertEquals("https://dashboard.example/mood", w.lastLoadedUrl)
        // Neither an http link nor another host replaces the page, so the last loaded URL stays
        // /mood; an https link on the site does replace it.
        c.newIntent(view("http://dashboard.example/insecure"))
        c.newIntent(view("https://other.example/"))
        assertEquals("https://dashboard.example/mood", w.lastLoadedUrl)
        c.newIntent(view("https://dashboard.example/journal"))
        assertEquals("https://dashboard.example/journal", w.lastLoadedUrl)
        // While the WebView can go back, Back steps its history and the activity stays; once it
        // can't, Back finishes the activity.
        w.setCanGoBack(true)
        c.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, w.goBackInvocations)
        assertFalse(c.get().isFinishing)
        w.setCanGoBack(false)
        c.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun offSiteLinksAndDownloadsGoToAnotherApp() {
        val web = web(launch().get())
        val client = shadowOf(web).webViewClient
        // Returning false lets the WebView load the on-site page itself; off-site links and the
        // .apk download path return true and start a view of the same URL.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://dashboard.example/stats")))
        for (url in listOf("https://other.example/", "https://dashboard.example/download/app.apk")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
        }
        // Downloads are handed to another app as a view of their URL as well.
        shadowOf(web).downloadListener.onDownloadStart("https://dashboard.example/r.pdf", "", "", "application/pdf", 1)
        assertEquals("https://dashboard.example/r.pdf", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun sessionCookieSignsInAndOut() {
        signedIn()
        prefs.enabled = true
        val c = launch()
        // Sign-in is done once the dial list has been fetched and the service is running.
        waitFor { prefs.dialHardwareIds == setOf("WD-1") && Host.dialService != null }
        assertEquals("tok", prefs.token)
        // Losing the session cookie and resuming signs the app out, turns listening off and stops
        // the service.
        CookieManager.getInstance().removeAllCookies(null)
        c.pause().resume()
        Host.step(app)
        assertFalse(prefs.signedIn)
        assertFalse(prefs.enabled)
        assertNull(Host.dialService)
    }

    @Test
    fun bridgeRepliesWithStatusAndSwitchesListening() {
        signedIn()
        launch()
        // A malformed or unknown message gets no reply at all.
        Page.post("not json")
        Page.post("""{"type":"unknown"}""")
        assertTrue(Page.replies.isEmpty())
        Page.post("""{"type":"set_net","enabled":false}""")
        Page.post("""{"type":"get"}""")
        assertEquals("Off", lastStatus().getString("state"))
        assertFalse(lastStatus().getBoolean("net_enabled"))
        Page.post("""{"type":"set","enabled":true}""")
        // The start recorded by "set" only takes effect here, which is when the service pushes
        // "Searching" on its own.
        Host.step(app)
        assertTrue(prefs.enabled)
        assertNotNull(Host.dialService)
        // Pushed by the service's own status change, with no "get".
        assertEquals("Searching", lastStatus().getString("state"))
        Page.post("""{"type":"set","enabled":false}""")
        Host.step(app)
        assertFalse(prefs.enabled)
        assertNull(Host.dialService)
        assertEquals("Off", lastStatus().getString("state"))
    }

    @Test
    fun deniedPermissionIsReported() {
        serve(Server("tok"))
        login("tok")
        val a = launch().get()
        // Enabling without permissions makes the activity ask; the test answers every permission
        // with a denial.
        Page.post("""{"type":"set","enabled":true}""")
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        Host.step(app)
        assertTrue(lastStatus().getBoolean("permission_denied"))
        assertFalse(prefs.enabled)
        assertNull(Host.dialService)
    }

    @Test
    fun testSoundPlaysOnlyWhileEnabled() {
        signedIn()
        launch()
        Page.post("""{"type":"set","enabled":true}""")
        Host.step(app)
        Page.post("""{"type":"test","cue":"SPEAK Hello"}""")
        // A test cue is stored unchanged as lastCue, while "PLAY x" ends up as CHIME timer_done.
        assertEquals("SPEAK Hello", DialService.status.value.lastCue)
        Page.post("""{"type":"test","cue":"PLAY x"}""")
        assertEquals("CHIME timer_done", DialService.status.value.lastCue)
        // Once listening is off, a test request changes nothing, so lastCue still holds the chime.
        prefs.enabled = false
        Page.post("""{"type":"test","what":"voice"}""")
        assertEquals("CHIME timer_done", DialService.status.value.lastCue)
    }
}
