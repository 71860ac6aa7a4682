/*
 * Checks that dialHardwareIds returns the ids held by the served Server for its token, and that
 * the call fails with any other token.
 */
package com.welvaren.app

import com.welvaren.stubs.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : AppTest() {
    @Test
    fun dialHardwareIdsNeedTheToken() {
        serve(Server("tok", listOf("WD-1", "WD-2")))
        assertEquals(setOf("WD-1", "WD-2"), Api(prefs.serverUrl, "tok").dialHardwareIds())
        assertTrue(runCatching { Api(prefs.serverUrl, "wrong").dialHardwareIds() }.isFailure)
    }
}
