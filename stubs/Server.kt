/*
 * Stand-in for the Welvaren server, which can't be had here: a small server on loopback, built on
 * okhttp's MockWebServer, that answers the routes of shared/JOBS.md from the data it is given.
 * Every call must carry "Authorization: Bearer <token>", else it gets 401. The realtime WebSocket
 * sends each given cue line as {"type":"cue","line":…} once it opens.
 */
package com.welvaren.stubs

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class Server(
    private val token: String,
    private val dialIds: List<String> = emptyList(),
    private val checkin: JSONObject? = null,
    private val clips: Map<String, ByteArray> = emptyMap(),
    private val cues: List<String> = emptyList(),
) : Dispatcher() {
    private val web = MockWebServer()

    private val sockets = java.util.Collections.synchronizedList(mutableListOf<WebSocket>())

    /** Ends each open realtime socket with a close frame, as a restarting server does. */
    fun hangUp() = sockets.toList().forEach { it.close(1001, "restart") }

    init {
        web.dispatcher = this
        web.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** The base URL to put in Prefs.serverUrl. */
    val url: String get() = web.url("/").toString()

    fun close() = web.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization") != "Bearer $token") {
            return MockResponse().setResponseCode(401)
        }
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when {
            path == "/api/v1/dials" ->
                json(JSONArray(dialIds.map { JSONObject().put("hardware_id", it) }).toString())
            path == "/api/v1/checkin" && checkin != null -> json(checkin.toString())
            path.startsWith("/api/v1/tts/") ->
                clips[path.removePrefix("/api/v1/tts/")]?.let { MockResponse().setBody(Buffer().write(it)) }
                    ?: MockResponse().setResponseCode(404)
            path == "/api/v1/realtime/phone" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets += webSocket
                    cues.forEach { webSocket.send(JSONObject().put("type", "cue").put("line", it).toString()) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                }
            })
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}
