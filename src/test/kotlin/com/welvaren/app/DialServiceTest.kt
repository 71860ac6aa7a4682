package com.welvaren.app

import com.welvaren.stubs.Dial
import com.welvaren.stubs.Host
import com.welvaren.stubs.Page
import com.welvaren.stubs.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DialServiceTest : AppTest() {

    private fun listen(dial: Dial, ids: List<String>) {
        serve(Server("tok", ids))
        login("tok")
        dial.putInRange(app)
        shadowOf(app).grantPermissions(*DialService.requiredPermissions())
        launch()
        waitFor { prefs.dialHardwareIds.isNotEmpty() }
        Page.post("""{"type":"set","enabled":true}""")
        Host.step(app)
    }

    @Test
    fun claimedDialIsListenedTo() {
        val dial = Dial("WD-1", "1.4")
        listen(dial, listOf("WD-1"))
        waitFor { DialService.status.value.phase == DialService.Phase.Listening }
        val s = lastStatus()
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
        listen(dial, listOf("WD-1"))
        Host.until(app, 500) { false }
        assertEquals(DialService.Phase.Searching, DialService.status.value.phase)
        assertFalse(dial.subscribed)
        assertEquals(null, prefs.lastDialAddress)
    }
}
