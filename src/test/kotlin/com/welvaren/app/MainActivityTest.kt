package com.welvaren.app

import com.welvaren.stubs.Page
import com.welvaren.stubs.Server
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun opensStartPage() {
        val a = launch().get()
        assertEquals(MainActivity.ORIGIN, shadowOf(web(a)).lastLoadedUrl)
    }

    @Test
    fun sessionSync() {
        serve(Server("tok", listOf("WD-1")))
        login("tok")
        launch()
        waitFor { prefs.dialHardwareIds == setOf("WD-1") }
        assertEquals("tok", prefs.token)
        Page.post("""{"type":"get"}""")
        println(Page.replies)
    }
}
