/*
 * Turns one text line of a cue script into a typed Cue. The first word, in any case, picks the
 * command and the rest is its argument. CHIME and ALARM have default names, PREFETCH and TTS need
 * a lowercased 16-hex key, SPEAK needs text and STOP takes nothing. Anything else gives null.
 */
package com.welvaren.app

import java.util.Locale

/** One cue line. Unparsable lines return null (ignored); a TTS line with an
 *  invalid key falls back to [Speak] with its label or a fixed phrase. */
sealed interface Cue {
    data class Chime(val name: String) : Cue
    data class Alarm(val source: String) : Cue
    data class Prefetch(val key: String) : Cue
    data class Tts(val key: String, val label: String) : Cue
    data class Speak(val text: String) : Cue
    data object Stop : Cue

    companion object {
        /** 16 lowercase hex digits. */
        private val KEY = Regex("^[a-f0-9]{16}$")

        fun parse(line: String): Cue? {
            val l = line.trim()
            val cmd = l.substringBefore(' ').uppercase()
            // With no space, the empty default makes arg empty, as for "STOP".
            val arg = l.substringAfter(' ', "").trim()
            return when (cmd) {
                "CHIME" -> Chime(arg.ifEmpty { "timer" })
                "ALARM" -> Alarm(arg.ifEmpty { "chime" })
                "PREFETCH" -> arg.lowercase().takeIf { KEY.matches(it) }?.let { Prefetch(it) }
                "TTS" -> {
                    val k = arg.substringBefore(' ').lowercase()
                    val label = arg.substringAfter(' ', "").trim()
                    // A valid key with a label gives Tts(key, label). A bad key speaks the label,
                    // or "Next step" if there is no label.
                    if (KEY.matches(k)) Tts(k, label) else Speak(label.ifEmpty { "Next step" })
                }
                "SPEAK" -> arg.takeIf { it.isNotEmpty() }?.let { Speak(it) }
                "STOP" -> Stop
                else -> null // unknown command: ignore
            }
        }
    }
}
