/*
 * Keeps a WebSocket to the server's phone realtime endpoint open while the link is wanted, passing
 * each cue line to onCue and reporting link state through onConnected. start() sets wanted,
 * registers a default-network callback and dials. connect() opens a socket whose listener posts
 * every event to the main looper and ignores it unless the generation it captured still matches. A
 * drop goes through dropped(), which closes the socket and schedules a reconnect with doubling
 * backoff; a 401 failure instead calls stop() and then onAuthExpired. stop() clears wanted,
 * cancels pending reconnects and unregisters the callback, and shutdown() also ends OkHttp's
 * dispatcher.
 */
package com.welvaren.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The app's live wire to the server's realtime hub.
 *
 * Connects to /api/v1/realtime/phone with the token as a Bearer header,
 * reads {"type":"cue","line":…} text frames, and sends {"type":"hb"}
 * every 25 seconds.
 *
 * While started it keeps a live socket, reconnects with exponential
 * backoff on drops, and re-dials instantly when connectivity returns.
 */
class NetLink(
    private val ctx: Context,
    private val baseUrl: () -> String,
    private val token: () -> String?,
    private val onCue: (String) -> Unit,
    private val onConnected: (Boolean) -> Unit,
    private val onAuthExpired: () -> Unit,
) {
    /**
     * Listener and network callbacks post to this handler, so they change socket, generation,
     * backoffMs and connected only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)   // streaming socket: no read deadline
        .build()

    private var socket: WebSocket? = null
    private var generation = 0          // bumps per connect: stale callbacks no-op
    /**
     * True only between start() and stop(); connect, dropped and onAvailable check it, so nothing
     * re-dials after stop.
     */
    private var wanted = false
    private var networkRegistered = false

    /**
     * True from onOpen of the current socket until the next closeSocket.
     */
    var connected = false
        private set

    private val connectivity =
        ctx.getSystemService(ConnectivityManager::class.java)

    fun start() {
        // A second start() while running does nothing, so the network callback is never registered
        // twice.
        if (wanted) return
        wanted = true
        if (!networkRegistered) {
            // Re-dial the moment the network returns.
            networkRegistered = runCatching {
                connectivity?.registerDefaultNetworkCallback(networkCallback)
            }.isSuccess
        }
        connect()
    }

    fun stop() {
        wanted = false
        main.removeCallbacks(reconnect)
        if (networkRegistered) {
            runCatching { connectivity?.unregisterNetworkCallback(networkCallback) }
            networkRegistered = false
        }
        closeSocket()
    }

    /** The link can never be used again. */
    fun shutdown() {
        stop()
        // Once its executor is shut down, the client can no longer start calls, which is why the
        // link is single-use.
        client.dispatcher.executorService.shutdown()
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            main.post {
                // Skipped when already open; a socket that is still opening also makes connect()
                // return early.
                if (!wanted || connected) return@post
                // A fresh network resets backoff and cancels any delayed retry, so the dial
                // happens now rather than after up to 60 s.
                backoffMs = MIN_BACKOFF_MS
                main.removeCallbacks(reconnect)
                connect()
            }
        }
    }

    private var backoffMs = MIN_BACKOFF_MS
    private val reconnect = Runnable { connect() }

    private fun connect() {
        // Only one socket at a time: a non-null socket blocks a second dial even before it opens.
        // A missing token schedules no retry, so only a later start() or a network-available event
        // tries again.
        if (!wanted || socket != null) return
        val tok = token() ?: return   // no token: nothing to dial with yet
        // Each socket captures its own generation, and closeSocket bumps it too, so events from a
        // closed or replaced socket are ignored.
        val gen = ++generation
        val request = Request.Builder()
            .url(baseUrl().trimEnd('/') + "/api/v1/realtime/phone")
            .header("Authorization", "Bearer $tok")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                main.post {
                    if (gen != generation) return@post
                    backoffMs = MIN_BACKOFF_MS
                    setConnected(true)
                    // Removing first keeps a single heartbeat chain running.
                    main.removeCallbacks(heartbeat)
                    main.postDelayed(heartbeat, HEARTBEAT_MS)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Runs on OkHttp's thread. Non-JSON frames and non-cue types are dropped silently,
                // and an empty or missing line is never delivered.
                val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (obj.optString("type") != "cue") return
                val line = obj.optString("line")
                if (line.isNotEmpty()) main.post {
                    if (gen == generation) onCue(line)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The server's close frame: dropped() answers it through closeSocket and reconnects.
                main.post { if (gen == generation) dropped("closing $code $reason") }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Only a close of the current socket leads to the reconnect path.
                main.post { if (gen == generation) dropped("closed $code $reason") }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post {
                    if (gen != generation) return@post
                    if (response?.code == 401) {
                        // The token was rejected: retrying won't help.
                        stop()
                        onAuthExpired()
                    } else dropped(t.message ?: "failure")
                }
            }
        })
    }

    private fun dropped(why: String) {
        Log.i(TAG, "Internet link dropped: $why")
        closeSocket()
        if (!wanted) return
        // The delay uses the current value and then doubles, so retries wait 2, 4, 8, 16 and 32 s,
        // then 60 s each; onOpen or onAvailable resets it to 2 s.
        main.postDelayed(reconnect, backoffMs)
        backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
    }

    private fun closeSocket() {
        // Invalidates the closing socket's callbacks before close() can trigger them.
        generation++
        main.removeCallbacks(heartbeat)
        socket?.close(1000, null)
        socket = null
        setConnected(false)
    }

    private fun setConnected(c: Boolean) {
        // onConnected fires only on real transitions, not on repeated closes.
        if (connected == c) return
        connected = c
        onConnected(c)
    }

    private val heartbeat: Runnable = object : Runnable {
        override fun run() {
            socket?.send("""{"type":"hb"}""")
            main.postDelayed(this, HEARTBEAT_MS)
        }
    }

    companion object {
        private const val TAG = "NetLink"
        const val HEARTBEAT_MS = 25_000L
        private const val MIN_BACKOFF_MS = 2_000L
        private const val MAX_BACKOFF_MS = 60_000L
    }
}
