/*
 * Stand-in for the page (the site's JS side) and for the WebView's message-listener support, which
 * Robolectric's WebView lacks. The shadows below, given with @Config(shadows = …), report the
 * feature as supported and keep the listener that MainActivity adds; Page.post() sends a JSON
 * string to it as a frame of the given origin would, and every reply posted back is kept in order.
 */
package com.welvaren.stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.welvaren.app.MainActivity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            Page.bridge = Page.Bridge(webView, allowedOriginRules, listener)
        }
    }
}

object Page {
    class Bridge(
        val webView: WebView,
        val origins: Set<String>,
        val listener: WebViewCompat.WebMessageListener,
    )

    /** The listener the app added; null until it adds one. */
    var bridge: Bridge? = null

    /** Every message the app posted back, oldest first. */
    val replies: MutableList<String> = mutableListOf()

    /** Called with each reply as it arrives. */
    var onReply: (String) -> Unit = {}

    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            replies += message
            onReply(message)
        }

        override fun postMessage(arrayBuffer: ByteArray) {}
    }

    /** Sends [json] through window.WelvarenApp.postMessage; frames of other origins are not heard. */
    fun post(json: String, origin: String = MainActivity.ORIGIN, mainFrame: Boolean = true) {
        val b = bridge ?: error("the app installed no WelvarenApp listener")
        if (origin !in b.origins) return
        b.listener.onPostMessage(b.webView, WebMessageCompat(json), Uri.parse(origin), mainFrame, proxy)
    }

    fun reset() {
        bridge = null
        replies.clear()
        onReply = {}
    }
}
