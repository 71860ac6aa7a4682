/*
 * The server's REST calls, each made with the account token as a Bearer header, like NetLink. Calls
 * block, so callers run them off the main thread; a failed call throws, and callers wrap it in
 * runCatching.
 */
package com.welvaren.app

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class Api(private val baseUrl: String, private val token: String) {

    /** hardware_id of every Dial claimed by the account. */
    fun dialHardwareIds(): Set<String> {
        val arr = JSONArray(String(get("/api/v1/dials")))
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("hardware_id") }.toSet()
    }

    /** The check-in response, as read by CheckinPlan.fromApi. */
    fun checkin(): JSONObject = JSONObject(String(get("/api/v1/checkin")))

    /** The audio of the TTS clip [key]: 16-bit little-endian mono PCM at Tones.RATE. */
    fun ttsClip(key: String): ByteArray = get("/api/v1/tts/$key")

    private fun get(path: String): ByteArray {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("GET $path: HTTP ${it.code}")
            return it.body!!.bytes()
        }
    }

    companion object {
        private val client = OkHttpClient()
    }
}
