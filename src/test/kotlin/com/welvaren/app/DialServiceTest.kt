/*
 * Drives DialService through the page and Dial, recording what gets played and spoken. The cases
 * are: a claimed Dial reaching Listening and playing a chime, an unclaimed Dial being dropped,
 * ALARM repeating until STOP, TTS clips from the cache with the label as a fallback, server cues
 * while no Dial listens, and a refused token. The last test checks Cue.parse alone.
 */
package com.welvaren.app

import android.os.Looper
import com.welvaren.stubs.Dial
import com.welvaren.stubs.Host
import com.welvaren.stubs.Page
import com.welvaren.stubs.Server
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class DialServiceTest : AppTest() {
    /**
     * The clip is 64 bytes, so a write of exactly 64 shows that the clip was played.
     */
    private val clip = ByteArray(64) { it.toByte() }

    /** Signs in, puts [dial] in range when given, and switches listening on from the page. */
    private fun enable(dial: Dial?, server: Server = Server("tok", listOf("WD-1"), clips = mapOf(KEY to clip))) {
        serve(server)
        login("tok")
        dial?.putInRange(app)
        shadowOf(app).grantPermissions(*DialService.requiredPermissions())
        launch()
        // The claim check compares against prefs.dialHardwareIds, so the list must be loaded
        // before listening starts.
        if (dial != null) waitFor { prefs.dialHardwareIds.isNotEmpty() } // the account's Dials are known
        Page.post("""{"type":"set","enabled":true}""")
        Host.step(app)
    }

    private fun listening(): Dial {
        val dial = Dial("WD-1", "1.4")
        enable(dial)
        waitFor { DialService.status.value.phase == DialService.Phase.Listening }
        return dial
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun claimedDialIsListenedTo() {
        val dial = listening()
        val s = lastStatus()
        // The page's status reports the connection along with the firmware that INFO gave.
        assertTrue(s.getBoolean("connected"))
        assertTrue(s.getString("detail").contains("Dial v1.4"))
        assertEquals(dial.address, prefs.lastDialAddress)
        assertTrue(dial.send("CHIME tick"))
        waitFor { sound.isNotEmpty() }
        assertEquals("CHIME tick", DialService.status.value.lastCue)
    }

    @Test
    fun dialNotOnTheAccountIsDropped() {
        val dial = Dial("WD-2", "1.4")
        enable(dial)
        // Half a second lets the INFO read and the rejection finish.
        Host.until(app, 500) { false }
        assertEquals(DialService.Phase.Searching, DialService.status.value.phase)
        // The Dial was never asked for notifications, and its address was not saved.
        assertFalse(dial.subscribed)
        assertNull(prefs.lastDialAddress)
    }

    @Test
    fun alarmRepeatsUntilStop() {
        val dial = listening()
        dial.send("ALARM")
        // The first phrase is written at once.
        waitFor { sound.size == 1 }
        // Advancing the main looper 1.6 s runs the repeat that the alarm posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_600))
        waitFor { sound.size == 2 }
        dial.send("STOP")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The pause gives the audio thread time to run any write still queued, so a leak past STOP
        // would show up.
        Thread.sleep(200)
        assertEquals(2, sound.size)
    }

    @Test
    fun prefetchAndTtsPlayTheClipElseSpeakTheLabel() {
        val dial = listening()
        dial.send("PREFETCH $KEY")
        // PREFETCH only stores the clip in the cache; nothing is played.
        waitFor { File(app.cacheDir, "tts/$KEY.pcm").exists() }
        server!!.close() // from here on only the cache has the clip
        dial.send("TTS $KEY Take a break")
        // A single write the size of the clip means it came from the cache.
        waitFor { sound == listOf(clip.size) }
        // This key has no cache file and the server is closed, so the label is spoken and nothing
        // is written.
        dial.send("TTS fedcba9876543210 Drink some water")
        waitFor { spoken().contains("Drink some water") }
        assertEquals(1, sound.size)
    }

    @Test
    fun serverCuesPlayWhileNoDialListens() {
        enable(null, Server("tok", cues = listOf("SPEAK Hello from the server")))
        waitFor { spoken().contains("Hello from the server") }
        assertTrue(DialService.status.value.net)
        Page.post("""{"type":"get"}""")
        assertTrue(lastStatus().getBoolean("connected"))
        server!!.hangUp() // the server's close frame ends the link, which dials again
        // The link reports down, and after two seconds of looper time it is up again.
        waitFor { !DialService.status.value.net }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { DialService.status.value.net }
    }

    @Test
    fun refusedTokenStopsTheLink() {
        // The server expects token other, so the app's token tok is refused.
        enable(null, Server("other", cues = listOf("SPEAK never")))
        waitFor { DialService.status.value.netRefused }
        Page.post("""{"type":"get"}""")
        assertFalse(lastStatus().getBoolean("net"))
        assertTrue(lastStatus().getString("detail").contains("refused"))
    }

    @Test
    fun cueLinesParse() {
        // A bare CHIME means Chime("timer"), and ALARM defaults to "chime". Verbs are
        // case-insensitive and surrounding spaces are trimmed.
        assertEquals(Cue.Chime("timer"), Cue.parse("chime"))
        assertEquals(Cue.Alarm("chime"), Cue.parse(" ALARM "))
        // The key comes out lowercased, and a too-short key makes the line invalid.
        assertEquals(Cue.Prefetch(KEY), Cue.parse("PREFETCH ${KEY.uppercase()}"))
        assertNull(Cue.parse("PREFETCH 123"))
        assertEquals(Cue.Tts(KEY, "Go"), Cue.parse("TTS $KEY Go"))
        // A TTS line with a bad key becomes Speak, using "Next step" when there is no text.
        assertEquals(Cue.Speak("Go"), Cue.parse("TTS nokey Go"))
        assertEquals(Cue.Speak("Next step"), Cue.parse("TTS nokey"))
        // SPEAK without text and any unknown verb both give null.
        assertNull(Cue.parse("SPEAK"))
        assertEquals(Cue.Stop, Cue.parse("stop"))
        assertNull(Cue.parse("PLAY x"))
    }

    companion object {
        /**
         * KEY is 16 lowercase hex characters, the form Cue.parse accepts.
         */
        const val KEY = "0123456789abcdef"
    }
}
