/*
 * Stand-in for the parts of Android that Robolectric records but does not carry out: it runs the
 * DialService that the app starts and destroys it when the app stops it, answers for the TTS
 * engine once the service asks for one, and runs the main looper while background work finishes.
 */
package com.welvaren.stubs

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.welvaren.app.DialService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

object Host {
    private var service: ServiceController<DialService>? = null

    /** The running DialService, if any. */
    val dialService: DialService? get() = service?.get()

    /** Runs what the main looper holds and carries out recorded service starts and stops, until
     *  neither is left. */
    fun step(app: Application) {
        val recorded = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var acted = false
            while (true) {
                val intent = recorded.nextStartedService ?: break
                val c = service ?: Robolectric.buildService(DialService::class.java, intent).create().also {
                    service = it
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener
                        .onInit(TextToSpeech.SUCCESS)
                }
                c.startCommand(0, 1)
                acted = true
            }
            while (recorded.nextStoppedService != null) {
                shutdown()
                acted = true
            }
        } while (acted)
    }

    /** Steps until [done] holds or [ms] have passed; whether it held. */
    fun until(app: Application, ms: Long = 5_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            step(app)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun shutdown() {
        service?.destroy()
        service = null
    }
}
