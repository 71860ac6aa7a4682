/*
 * The app's start in its host, Robolectric: mvn -q test -Dtest=Launch -Dlaunch=stubs/launch.json
 * (the plain `mvn test` leaves it out). It does the host's part and no more: starts the server
 * stand-in with the file's data and points Prefs.serverUrl at it, logs in on the site (the session
 * cookie on ORIGIN), puts the Dial stand-in in range when the file names one, grants what the app
 * asks for, starts MainActivity, sends the page's messages one by one, has the Dial send its cue
 * lines once the app listens, and prints what the app did.
 */
package com.welvaren.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import com.welvaren.stubs.Dial
import com.welvaren.stubs.Host
import com.welvaren.stubs.Page
import com.welvaren.stubs.Server
import java.io.File
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

class Launch : AppTest() {
    private var heard = 0

    @Test
    fun run() {
        val path = requireNotNull(System.getProperty("launch")) { "give the file: -Dlaunch=stubs/launch.json" }
        val f = JSONObject(File(path).readText())
        val tts = f.optJSONObject("tts") ?: JSONObject()
        serve(
            Server(
                f.getString("token"), strings(f.optJSONArray("dials")), f.optJSONObject("checkin"),
                tts.keys().asSequence().associateWith { Base64.getDecoder().decode(tts.getString(it)) },
                strings(f.optJSONArray("server_cues")),
            ),
        )
        login(f.getString("token"))
        val d = f.optJSONObject("dial")
        val dial = d?.let { Dial(it.getString("hardware_id"), it.getString("firmware")) }
        dial?.putInRange(app)
        shadowOf(app).grantPermissions(*DialService.requiredPermissions(), Manifest.permission.POST_NOTIFICATIONS)
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> println("sound: ${data.size} bytes of PCM written") }
        Page.onReply = { println("page <- $it") }

        val activity = launch().get()
        println("loaded: ${shadowOf(web(activity)).lastLoadedUrl}")
        settle()
        val page = f.optJSONArray("page") ?: JSONArray()
        for (i in 0 until page.length()) {
            println("page -> ${page.get(i)}")
            Page.post(page.get(i).toString())
            settle()
        }
        if (dial != null) {
            Host.until(app) { dial.subscribed }
            for (line in strings(d.optJSONArray("cues"))) {
                println("dial -> $line")
                if (!dial.send(line)) println("  (not listened to)")
                settle()
            }
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        alarms.forEach { println("alarm armed at ${Instant.ofEpochMilli(it.triggerAtTime)}") }
        if (alarms.isEmpty()) println("no alarm armed")
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getString(Notification.EXTRA_TITLE)}")
        }
    }

    /** Lets the looper and background work run for a while, printing new speech. */
    private fun settle() {
        Host.until(app, 1_500) { false }
        val spoken = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
        spoken.drop(heard).forEach { println("spoken: $it") }
        heard = spoken.size
    }

    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
}
