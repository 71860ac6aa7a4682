/*
 * Hosts the site in one WebView and links it to DialService, Prefs and the check-in reminders. The
 * page sends JSON through the WelvarenApp message listener to onBridgeMessage, which changes
 * Prefs or drives DialService. pushStatus then replies through the proxy of the most recent
 * message. Every DialService status change also triggers pushStatus while the activity is started.
 * syncSession copies the site's session cookie into Prefs on resume, after each page load and
 * before enabling. prefs must be assigned first in onCreate, because the launcher callbacks and
 * the bridge read it.
 */
package com.welvaren.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The wrapper shell: a single WebView pointed at the site. This activity adds
 *   - a JS bridge ("WelvarenApp", HTTPS-origin-locked) so the Settings
 *     card can talk to [DialService], and
 *   - the WebView plumbing: cookie handling, and sending links that leave
 *     the site to an external app.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * ORIGIN is both the start page and the only origin allowed to use the bridge; HOST
         * decides which links stay in the WebView.
         */
        const val ORIGIN = "https://dashboard.example"
        const val HOST = "dashboard.example"

        private val BG = Color.parseColor("#0B1033")

        // Canned test cues. The settings Test button's "what" picks which
        // one fires.
        private const val TEST_VOICE = "SPEAK Focus block finished. Time for a break."
        private const val TEST_CHIME = "CHIME timer_done"
    }

    /**
     * Created in onCreate; any access before that throws.
     */
    private lateinit var web: WebView
    private lateinit var prefs: Prefs

    /** Reply channel to the page that last messaged the bridge. */
    private var reply: JavaScriptReplyProxy? = null
    /**
     * Set only by the permission callback and reported as permission_denied in every status; it
     * stays false until a request has returned.
     */
    private var permissionDenied = false

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts. The granted map is ignored: DialService.hasBlePermissions decides, and listening is
     * enabled and the service started only when that check passes. Status is pushed in both cases.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            permissionDenied = !DialService.hasBlePermissions(this)
            if (!permissionDenied) {
                prefs.enabled = true
                DialService.start(this)
            }
            pushStatus()
        }

    // Notification permission for check-in reminders; the result is not used.
    private val notifPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /**
     * Suppresses the lint warning for enabling JavaScript, which the page and the message bridge
     * rely on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        // Solid background behind the WebView; the insets padding below is
        // applied to this view.
        val frame = FrameLayout(this)
        frame.setBackgroundColor(BG)

        // Give the WebView the same background from construction on.
        web = WebView(this).apply {
            setBackgroundColor(BG)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Let the page play audio without a prior user gesture.
            settings.mediaPlaybackRequiresUserGesture = false
            // Tag the user agent so the page can tell it runs inside the app.
            settings.userAgentString =
                "${settings.userAgentString} WelvarenApp/${BuildConfig.VERSION_NAME} (Android)"
            webViewClient = Client()
            webChromeClient = WebChromeClient()
            // Downloads are not saved by the WebView; the URL is handed to another app.
            setDownloadListener { url, _, _, _, _ -> openExternally(Uri.parse(url)) }
        }
        frame.addView(
            web,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // Keep the content clear of the system bars and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(frame) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Consuming the insets keeps the WebView from applying them a second time on top of
            // the frame's padding.
            WindowInsetsCompat.CONSUMED
        }
        setContentView(frame)

        // The session cookie must be stored for syncSession to find it.
        CookieManager.getInstance().setAcceptCookie(true)

        // Without this feature no bridge is installed, so reply stays null and pushStatus sends
        // nothing.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Messages from subframes are dropped, as are messages with null data. Each main-frame
            // message replaces reply, so status goes to the page that spoke last.
            WebViewCompat.addWebMessageListener(
                web, "WelvarenApp", setOf(ORIGIN),
            ) { _, message, _, isMainFrame, replyProxy ->
                if (!isMainFrame) return@addWebMessageListener
                reply = replyProxy
                onBridgeMessage(message.data ?: return@addWebMessageListener)
            }
        }

        // After recreation the saved history is restored instead of reloading; a deep link is
        // honoured only on a fresh start.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            // Open the launching intent's link if it points at the site,
            // otherwise the start page.
            val deep = siteLink(intent?.data) ?: ORIGIN
            web.loadUrl(deep)
        }

        onBackPressedDispatcher.addCallback(this) {
            if (web.canGoBack()) {
                web.goBack()
            } else {
                finish()
            }
        }

        // Status pushes: sent on every service status change, independent
        // of the page's own `get`.
        lifecycleScope.launch {
            // Collection stops when the activity is stopped and restarts on the next start, so
            // nothing is pushed while it is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                DialService.status.collect { pushStatus() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Pick up a session cookie that changed while away.
        syncSession()
        // Re-arm check-in reminders whenever the activity resumes.
        if (prefs.signedIn) refreshCheckins(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A deep link delivered to a running instance arrives here, not in
        // onCreate.
        siteLink(intent.data)?.let {
            // Links that are not https on HOST are ignored here.
            web.loadUrl(it)
        }
    }
    override fun onPause() {
        web.onPause()
        // Writes cookies to storage so the session survives if the process is killed.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onDestroy() {
        // Cleared before destroy so that a later pushStatus call returns early.
        reply = null
        web.destroy()
        super.onDestroy()
    }

    // --- session: cookie → prefs ---

    private fun syncSession() {
        // getCookie can return null when no cookies exist; an empty string then makes the sign-out
        // branch run.
        val cookies = CookieManager.getInstance().getCookie(ORIGIN).orEmpty()
        // Finds the cookie at the start or after a separator, e.g.
        // "a=1; productipus_session=abc; b=2" yields "abc".
        val token = Regex("(?:^|;\\s*)productipus_session=([^;]+)")
            .find(cookies)?.groupValues?.get(1)
        if (token != null) {
            // Only a changed token triggers work, so the frequent calls from onResume and
            // onPageFinished are cheap.
            if (token != prefs.token) {
                prefs.token = token
                // Refresh the account's dial hardware ids and, if listening
                // is enabled, start the service with the new session.
                lifecycleScope.launch {
                    val ids = withContext(Dispatchers.IO) {
                        // Any failure yields null, and the previously stored ids are kept.
                        runCatching { Api(prefs.serverUrl, token).dialHardwareIds() }.getOrNull()
                    }
                    if (ids != null) prefs.dialHardwareIds = ids
                    if (prefs.enabled && DialService.hasBlePermissions(this@MainActivity)) {
                        DialService.start(this@MainActivity)
                    }
                    // Re-arm reminders for the new session.
                    refreshCheckins(userAsked = false)
                }
            }
        } else if (prefs.signedIn) {
            // Signed out: stop the service and the reminders.
            DialService.stop(this)
            // Reached only when no session cookie exists but Prefs still says signed in; with
            // neither, nothing happens.
            CheckinAlarms.cancel(this)
            prefs.signOut()
            pushStatus()
        }
    }

    // --- JS bridge --------------------------------------------------------

    private fun onBridgeMessage(json: String) {
        // Malformed JSON and unknown types are ignored without a reply.
        val msg = runCatching { JSONObject(json) }.getOrNull() ?: return
        when (msg.optString("type")) {
            "get" -> pushStatus()
            "set" -> {
                // Enabling only requests permissions; prefs.enabled becomes true in the permission
                // callback. When still not signed in after the sync, nothing changes.
                if (msg.optBoolean("enabled")) {
                    syncSession()  // pick up a login that just happened on the page
                    if (prefs.signedIn) {
                        permissionLauncher.launch(DialService.requiredPermissions())
                    }
                } else {
                    prefs.enabled = false
                    DialService.stop(this)
                    pushStatus()
                }
            }
            "test" -> if (prefs.enabled) {
                // A cue sent by the page wins; otherwise "what" picks one of
                // the canned test cues.
                val cue = msg.optString("cue").takeIf {
                    // A page cue is used only with a known prefix, e.g. "CHIME x" plays as sent,
                    // while "PLAY x" falls back to the canned cue. {"what":"voice"} gives
                    // TEST_VOICE; anything else gives TEST_CHIME. Ignored while listening is
                    // disabled.
                    it.startsWith("TTS ") || it.startsWith("SPEAK ") || it.startsWith("CHIME ")
                } ?: if (msg.optString("what") == "voice") TEST_VOICE else TEST_CHIME
                DialService.play(this, cue)
            }
            "checkin" -> refreshCheckins(userAsked = true)
            "set_net" -> {
                // A missing "enabled" reads as false, which turns the network fallback off.
                prefs.netFallback = msg.optBoolean("enabled")
                DialService.netPrefChanged(this)
                pushStatus()
            }
        }
    }

    private fun pushStatus() {
        val proxy = reply ?: return
        // Example detail: empty service detail, firmware "1.2" while Listening and lastCue "CHIME
        // x" give "Dial v1.2 · Last: CHIME x".
        val s = DialService.status.value
        // Detail line: service detail, firmware while listening, last cue.
        val detail = listOfNotNull(
            DialService.detailText(s).ifEmpty { null },
            s.firmware?.takeIf { s.phase == DialService.Phase.Listening }?.let { "Dial v$it" },
            s.lastCue?.let { "Last: $it" },
        ).joinToString(" · ")
        // While disabled the state is "Off" and the detail is empty, whatever the service reports.
        val out = JSONObject()
            .put("type", "status")
            .put("enabled", prefs.enabled)
            // Connected while listening over BLE or while carried over the network.
            .put("connected", s.phase == DialService.Phase.Listening || s.viaNet)
            .put("state", if (prefs.enabled) DialService.label(s) else "Off")
            .put("net_enabled", prefs.netFallback)
            .put("net", s.net)
            .put("detail", if (prefs.enabled) detail else "")
            .put("permission_denied", permissionDenied)
        // A failed post, such as to a page that has gone away, is swallowed.
        runCatching { proxy.postMessage(out.toString()) }
    }

    // --- check-in reminders -------------------------------------------------

    /** Re-arm check-in reminders and, when an active plan can't notify,
     *  ask for the notification permission: always when the user asked,
     *  otherwise only once. */
    private fun refreshCheckins(userAsked: Boolean) {
        lifecycleScope.launch {
            val plan = withContext(Dispatchers.IO) {
                // A null plan means nothing to check, so no permission request follows.
                CheckinAlarms.refresh(applicationContext)
            }
            if (plan != null && plan.active &&
                !CheckinAlarms.canNotify(this@MainActivity) &&
                (userAsked || !prefs.checkinNotifAsked)
            ) {
                // Set before launching, so automatic refreshes ask only once, while user requests
                // always ask.
                prefs.checkinNotifAsked = true
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // --- WebView plumbing -------------------------------------------------

    /** The link as a string if it is an https link on the site's host, else null. */
    private fun siteLink(uri: Uri?): String? =
        uri?.takeIf { it.scheme == "https" && it.host == HOST }?.toString()

    /**
     * Without an app to handle the link, the tap silently does nothing.
     */
    private fun openExternally(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
        }
    }

    private inner class Client : WebViewClient() {
        // Site pages stay in the WebView; /download/ paths and every other
        // link go to an external app.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            val inApp = uri.scheme == "https" && uri.host == HOST &&
                !(uri.path ?: "").startsWith("/download/")
            if (inApp) return false
            openExternally(uri)
            return true
        }

        /**
         * Runs after every page load, so a login or logout on the site reaches Prefs without a
         * resume.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            // A login inside the page may have just set the cookie.
            syncSession()
        }
    }

}
