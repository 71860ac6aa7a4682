/*
 * Covers check-in reminders from start to end: the page's checkin message arms the next slot, and
 * signing out cancels it. It also covers a firing that posts unless the user checked in recently,
 * a failed fetch that falls back to the cached plan, and CheckinPlan's parsing, clamping, caching
 * and next-slot rules.
 */
package com.welvaren.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.webkit.CookieManager
import com.welvaren.stubs.Host
import com.welvaren.stubs.Page
import com.welvaren.stubs.Server
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CheckinAlarmsTest : AppTest() {
    /**
     * These read the alarms that AlarmManager holds and every notification posted.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * This builds a check-in response in UTC, with last_mood_at set to JSON null when absent.
     */
    private fun response(checkin: JSONObject, lastMoodAt: Long? = null) =
        JSONObject().put("checkin", checkin).put("timezone", "UTC").put("last_mood_at", lastMoodAt ?: JSONObject.NULL)

    /** A plan due every minute of the day. */
    private fun everyMinute(lastMoodAt: Long? = null) = response(
        JSONObject().put("on", true).put("mode", "times").put("quiet", 30)
            .put("times", JSONArray((0 until 1440).map { "%02d:%02d".format(it / 60, it % 60) })),
        lastMoodAt,
    )

    private fun signedIn(checkin: JSONObject) {
        serve(Server("tok", checkin = checkin))
        login("tok")
        // Granting this lets canNotify pass on API 33 and later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun bridgeArmsTheNextSlotAndSignOutCancels() {
        signedIn(response(JSONObject().put("on", true)))
        val activity = launch()
        Page.post("""{"type":"checkin"}""")
        // Waiting for both proves that the fetch cached the plan and armed its alarm.
        waitFor { prefs.checkinPlan != null && alarms.peekNextScheduledAlarm() != null }
        val plan = CheckinPlan.fromCache(prefs.checkinPlan)!!
        // The armed alarm must fire at exactly the plan's next slot.
        assertEquals(plan.nextDue(Instant.now())!!.toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        Host.until(app, 1_000) { false } // the refreshes of resume and of the new session end too
        CookieManager.getInstance().removeAllCookies(null)
        // With the cookie gone, resume finds the user signed out, which cancels the alarm and
        // clears the cached plan.
        activity.pause().resume()
        assertNull(alarms.peekNextScheduledAlarm())
        assertNull(prefs.checkinPlan)
    }

    @Test
    fun firingPostsTheReminderOutsideTheSnooze() {
        signedIn(everyMinute())
        launch()
        waitFor { alarms.peekNextScheduledAlarm() != null }
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // The firing posted one reminder and armed the next slot.
        waitFor { posted.size == 1 && alarms.peekNextScheduledAlarm() != null }

        // Checked in just now: inside the 30 quiet minutes nothing is posted, the next slot is armed.
        prefs.checkinPostedAt = 0
        // A last_mood_at of now puts the firing inside the 30 quiet minutes.
        prefs.checkinPlan = CheckinPlan.fromApi(everyMinute(Instant.now().epochSecond)).toJson()
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitFor { alarms.peekNextScheduledAlarm() != null }
        assertEquals(1, posted.size)
        // A marker still at 0 shows that no post happened.
        assertEquals(0L, prefs.checkinPostedAt)
    }

    @Test
    fun failedFetchFallsBackToTheCache() {
        signedIn(response(JSONObject().put("on", true)))
        val cached = CheckinPlan.fromApi(everyMinute())
        // The token is set directly, because refresh fetches only when signed in with one.
        prefs.token = "tok"
        prefs.checkinPlan = cached.toJson()
        // With the server closed the fetch throws, and refresh returns the cached plan.
        server!!.close()
        // Equality here compares the whole plan, field by field.
        assertEquals(cached, CheckinAlarms.refresh(app))
        assertTrue(alarms.peekNextScheduledAlarm() != null)
        CheckinAlarms.cancel(app)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun planRules() {
        val o = JSONObject().put("on", true)
        // Interval mode clamps every to 30..480; times mode keeps valid HH:MM only.
        assertEquals(30, CheckinPlan.fromApi(response(JSONObject(o.toString()).put("every", 5))).every)
        assertEquals(480, CheckinPlan.fromApi(response(JSONObject(o.toString()).put("every", 999))).every)
        val times = CheckinPlan.fromApi(response(JSONObject(o.toString()).put("mode", "times")
            .put("times", JSONArray(listOf("09:30", "9:30", "24:00", "18:00")))))
        assertEquals(0, times.every)
        // Times are stored as minutes since midnight: 09:30 is 570 and 18:00 is 1080.
        assertEquals(listOf(570, 1080), times.times)
        assertEquals(times, CheckinPlan.fromCache(times.toJson()))
        // A cache that fails to parse gives null rather than throwing.
        assertNull(CheckinPlan.fromCache("not json"))
        // Thu 2026-12-17 19:00 UTC: next is 09:30 the next enabled day; Fridays only skips to Fri.
        val thu = Instant.parse("2026-12-17T19:00:00Z")
        // Once past the last slot of the day, the next slot is 09:30 the following day.
        assertEquals(Instant.parse("2026-12-18T09:30:00Z"), times.nextDue(thu))
        // At 10:00 the 09:30 slot has passed, so the next one is 18:00 the same day.
        assertEquals(Instant.parse("2026-12-17T18:00:00Z"), times.nextDue(Instant.parse("2026-12-17T10:00:00Z")))
        // With days = 0x01 only Sunday is enabled, so from Thursday evening the next slot is
        // Sunday at 09:30.
        val sundays = times.copy(days = 0x01)
        assertEquals(Instant.parse("2026-12-20T09:30:00Z"), sundays.nextDue(thu))
        // With no enabled day there is no next slot at all.
        assertNull(times.copy(days = 0).nextDue(thu))
        // A slot is due throughout its minute, including 45 seconds in.
        assertTrue(times.isDueAt(Instant.parse("2026-12-17T09:30:45Z")))
        // The Sunday-only plan is not due on a Thursday.
        assertFalse(sundays.isDueAt(Instant.parse("2026-12-17T09:30:00Z")))
        // When check-ins are switched off, no moment is due.
        assertFalse(times.copy(on = false).isDueAt(Instant.parse("2026-12-17T09:30:00Z")))
    }
}
