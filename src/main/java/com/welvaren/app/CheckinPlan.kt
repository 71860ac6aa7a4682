/*
 * Holds a mood check-in schedule. It is parsed from an API response by fromApi or from a cached
 * string by fromCache, and toJson writes it back in the cache shape. nextDue and isDueAt both
 * expand the plan into minutes of the day through minutesOfDay, then check those minutes against
 * the days mask in the plan's zone. recentlyCheckedIn applies the quiet snooze on its own. The API
 * gives times as "HH:MM" text, while the cache stores plain minute integers.
 */
package com.welvaren.app

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mood check-in plan: every N minutes inside a daily from-to window
 * (every > 0), or at explicit minutes-past-midnight (every == 0), limited by
 * `days` (bit0 = Sunday) and snoozed for `quiet` minutes after a check-in.
 * All wall-clock maths runs in the plan's IANA `timezone` (fallback
 * Europe/London).
 */
data class CheckinPlan(
    val on: Boolean,
    val notify: Boolean,
    val every: Int,          // minutes between checks; 0 = specific-times mode
    val from: Int,           // minutes past midnight
    val to: Int,
    val times: List<Int>,    // used when every == 0
    val days: Int,           // day bitmask, bit0 = Sunday
    val quiet: Int,          // snooze minutes after a check-in
    val timezone: String,
    val lastMoodAt: Long?,   // unix seconds of the last check-in
) {
    /** The plan only fires when it is both switched on and allowed to notify. */
    val active: Boolean get() = on && notify

    /**
     * An unknown or malformed zone id makes ZoneId.of throw, and the fallback catches that. The
     * zone is resolved again on every access, not stored.
     */
    private val zone: ZoneId
        get() = runCatching { ZoneId.of(timezone) }.getOrElse { ZoneId.of(DEFAULT_TZ) }

    /**
     * In interval mode, from=540, to=1260 and every=180 give 540, 720, 900, 1080 and 1260. A
     * negative from, which is what hm returns for bad text, gives no slots, and so does to<from.
     * Times mode drops out-of-range values and duplicates and sorts the rest, so nextDue's first
     * match is the earliest.
     */
    private fun minutesOfDay(): List<Int> =
        if (every > 0) (if (from >= 0 && to >= from) (from..to step every).toList() else emptyList())
        else times.filter { it in 0..1439 }.distinct().sorted()

    /** Next scheduled check-in strictly after [after], in the plan's timezone. */
    fun nextDue(after: Instant): Instant? {
        if (!active) return null
        val mins = minutesOfDay()
        // With no slots the plan can never fire, so both nextDue and isDueAt give nothing.
        if (mins.isEmpty()) return null
        val today = after.atZone(zone).toLocalDate()
        // Today plus seven more days are scanned, so a day enabled once a week is still found
        // after today's slots have passed. If days has no bits set, the loop ends and null is
        // returned.
        for (dayOffset in 0..7L) {
            val date = today.plusDays(dayOffset)
            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so % 7 puts Sunday on bit 0
            // and Saturday on bit 6. For example, days=0x3E enables Monday to Friday.
            if ((days and (1 shl (date.dayOfWeek.value % 7))) == 0) continue
            for (m in mins) {
                val at = date.atTime(LocalTime.of(m / 60, m % 60)).atZone(zone).toInstant()
                // The test is strictly after, so a call made exactly at a slot returns the
                // following slot.
                if (at.isAfter(after)) return at
            }
        }
        return null
    }

    /** True when [at] lands exactly on a scheduled minute on an enabled day. */
    fun isDueAt(at: Instant): Boolean {
        if (!active) return false
        val local = at.atZone(zone)
        if ((days and (1 shl (local.dayOfWeek.value % 7))) == 0) return false
        // Seconds are ignored, so any instant inside a scheduled minute counts, for example
        // 09:00:45 matches 540.
        val mod = local.hour * 60 + local.minute
        return mod in minutesOfDay()
    }

    /** The quiet-minutes snooze after the last check-in. */
    fun recentlyCheckedIn(now: Instant): Boolean =
        lastMoodAt?.let { quiet > 0 && now.epochSecond - it < quiet * 60L } ?: false

    companion object {
        const val DEFAULT_TZ = "Europe/London"

        /**
         * Accepts only two-digit "HH:MM" from 00:00 to 23:59, so "09:30" gives 570. Null, "9:30"
         * or "24:00" give -1.
         */
        private fun hm(s: String?): Int {
            val m = Regex("^([01]\\d|2[0-3]):([0-5]\\d)$").find(s ?: "") ?: return -1
            return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
        }

        /** Parse an API response: checkin plan, timezone and last check-in time. */
        fun fromApi(o: JSONObject): CheckinPlan {
            val c = o.optJSONObject("checkin") ?: JSONObject()
            val tArr = c.optJSONArray("times") ?: JSONArray()
            // Entries that fail to parse become -1 and are filtered out.
            val times = (0 until tArr.length()).map { hm(tArr.optString(it)) }
                .filter { it >= 0 }
            // The mode "times" forces every to 0. Any other mode clamps every to 30–480, with 180
            // as the default.
            val mode = c.optString("mode")
            return CheckinPlan(
                on = c.optBoolean("on", false),
                notify = c.optBoolean("notify", true),
                every = if (mode == "times") 0 else c.optInt("every", 180).coerceIn(30, 480),
                from = hm(c.optString("from", "09:00")),
                to = hm(c.optString("to", "21:00")),
                times = times,
                days = c.optInt("days", 0x7F),
                quiet = c.optInt("quiet", 0),
                timezone = o.optString("timezone").ifEmpty { DEFAULT_TZ },
                lastMoodAt = if (o.isNull("last_mood_at")) null else o.optLong("last_mood_at"),
            )
        }

        /**
         * Rehydrate from cached JSON (same shape as [toJson]). Returns null
         * for a null input or when parsing fails.
         */
        fun fromCache(s: String?): CheckinPlan? {
            if (s == null) return null
            return runCatching {
                val o = JSONObject(s)
                val ta = o.optJSONArray("times") ?: JSONArray()
                // Values are taken as stored with no clamping, since the cache holds minutes
                // already converted by fromApi. An absent every reads as 0, which means times
                // mode.
                CheckinPlan(
                    on = o.optBoolean("on"),
                    notify = o.optBoolean("notify", true),
                    every = o.optInt("every"),
                    from = o.optInt("from"),
                    to = o.optInt("to"),
                    times = (0 until ta.length()).map { ta.optInt(it) },
                    days = o.optInt("days", 0x7F),
                    quiet = o.optInt("quiet"),
                    timezone = o.optString("timezone").ifEmpty { DEFAULT_TZ },
                    lastMoodAt = if (o.isNull("last_mood_at")) null else o.optLong("last_mood_at"),
                )
            }.getOrNull()
        }
    }

    /**
     * For a missing lastMoodAt, JSON null is written so that fromCache's isNull check restores
     * null.
     */
    fun toJson(): String = JSONObject()
        .put("on", on).put("notify", notify).put("every", every)
        .put("from", from).put("to", to).put("times", JSONArray(times))
        .put("days", days).put("quiet", quiet).put("timezone", timezone)
        .put("last_mood_at", lastMoodAt ?: JSONObject.NULL)
        .toString()
}
