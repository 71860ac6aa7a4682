/*
 * Builds 16-bit PCM buffers at RATE samples per second for chimes and an alarm phrase by summing
 * decaying sine partials for each note and normalizing the result. chime() and alarmLoop() only
 * choose note lists and lengths, and bells() does all the synthesis.
 */
package com.welvaren.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Synthesized chimes the phone plays through the speaker — no bundled audio
 * assets, no extra weight.
 *
 * A sine under an exponential decay with a quiet 2.76× partial reads as a bell.
 */
object Tones {
    /**
     * Sample i of every returned buffer plays at time i / RATE seconds.
     */
    const val RATE = 44100

    /**
     * [name] picks the sound:
     *   "paired" → a two-note pairing chime; "tick"/"click" → a short single
     *   bell; anything else → a bright four-note rising arpeggio.
     */
    fun chime(name: String): ShortArray = when (name.lowercase()) {
        // Pairing gets its own voice: an ascending bell pair.
        "paired" -> bells(listOf(Note(0.0, 659.25), Note(0.15, 987.77)), seconds = 1.3)
        "tick", "click" -> bells(listOf(Note(0.0, 1318.5)), seconds = 0.35)
        else -> bells(
            listOf(
                Note(0.00, 783.99),  // G5
                Note(0.16, 987.77),  // B5
                Note(0.32, 1174.66), // D6
                Note(0.48, 1567.98), // G6
            ),
            seconds = 1.9,
        )
    }

    /** One alarm phrase, meant to be played in a loop. */
    fun alarmLoop(): ShortArray = bells(
        listOf(
            Note(0.00, 880.0),   // A5
            Note(0.22, 880.0),   // A5
            Note(0.44, 1318.5),  // E6
        ),
        seconds = 1.6,
    )

    // A struck-bell partial set: the 2.76 inharmonic partial is what makes a
    // sine-decay read as a bell rather than a beep, and the 5.4 high partial
    // (ringing fastest) is what makes it read as struck metal.
    private const val STRIKE = 2.76
    private const val HIGH = 5.4
    /**
     * Main envelope decay per second: at t = 1 s a note is down to exp(-4.5), about 1.1 % of its
     * peak.
     */
    private const val DECAY = 4.5

    /**
     * at is the start time in seconds from the start of the buffer, and freq is the fundamental in
     * Hz.
     */
    private data class Note(val at: Double, val freq: Double)

    private fun bells(notes: List<Note>, seconds: Double): ShortArray {
        val total = (seconds * RATE).toInt()
        val buf = DoubleArray(total)
        /**
         * Every note rings until the buffer ends, not until the next note starts, so later notes
         * overlap the tails of earlier ones.
         */
        for ((at, freq) in notes) {
            // For the pairing chime's second note, 0.15 × 44100 gives sample 6615.
            val start = (at * RATE).toInt()
            for (i in start until total) {
                val t = (i - start) / RATE.toDouble()
                // 2.5 ms linear attack under the exponential decay
                val env = minOf(1.0, 400 * t) * exp(-DECAY * t)
                val wave = sin(2 * PI * freq * t) +
                    0.45 * exp(-3 * t) * sin(2 * PI * freq * STRIKE * t) +
                    0.2 * exp(-6 * t) * sin(2 * PI * freq * HIGH * t)
                // Overlapping notes and partials can sum past 1; the peak normalization below
                // corrects for that.
                buf[i] += wave * env
            }
        }
        /**
         * The 1e-6 floor avoids dividing by zero when the buffer is entirely silent.
         */
        val peak = buf.maxOf { abs(it) }.coerceAtLeast(1e-6)
        val out = ShortArray(total)
        for (i in 0 until total) {
            // 30 ms linear fade-out at the tail
            val fadeOut = if (i > total - 1323) (total - i) / 1323.0 else 1.0
            // The loudest sample lands at 0.7 × 32767 ≈ 22936, leaving headroom below clipping.
            out[i] = (buf[i] / peak * 0.7 * fadeOut * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }
}
