/*
 * Wraps one private SharedPreferences file in typed properties. Each getter reads its key with a
 * default every time, and each setter writes through apply(), so a new value is visible at once
 * while the disk write happens in the background. signOut() clears account, pairing and check-in
 * state in a single edit.
 */
package com.welvaren.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Everything the app persists between runs: account, pairing, and the toggle.
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("welvaren", Context.MODE_PRIVATE)

    /**
     * A missing key or stored null falls back to DEFAULT_SERVER, so this getter never returns
     * null.
     */
    var serverUrl: String
        get() = sp.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) = sp.edit().putString("server_url", v).apply()

    /** The account token. Null = signed out. */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var email: String?
        get() = sp.getString("email", null)
        set(v) = sp.edit().putString("email", v).apply()

    /** The master on/off toggle. */
    var enabled: Boolean
        get() = sp.getBoolean("enabled", false)
        set(v) = sp.edit().putBoolean("enabled", v).apply()

    /** Whether the internet link is used as a fallback. On by default. */
    var netFallback: Boolean
        get() = sp.getBoolean("net_fallback", true)
        set(v) = sp.edit().putBoolean("net_fallback", v).apply()

    /** hardware_ids of the Dials this phone has claimed. */
    var dialHardwareIds: Set<String>
        get() = sp.getStringSet("dial_hw_ids", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("dial_hw_ids", v).apply()

    /** Last-known Dial address. */
    var lastDialAddress: String?
        get() = sp.getString("last_dial_addr", null)
        set(v) = sp.edit().putString("last_dial_addr", v).apply()

    /** The cached check-in plan; null until one is stored. */
    var checkinPlan: String?
        get() = sp.getString("checkin_plan", null)
        set(v) = sp.edit().putString("checkin_plan", v).apply()

    /** When the check-in was last posted; 0 = never. */
    var checkinPostedAt: Long
        get() = sp.getLong("checkin_posted_at", 0L)
        set(v) = sp.edit().putLong("checkin_posted_at", v).apply()

    /** Whether the notification permission has already been asked for. */
    var checkinNotifAsked: Boolean
        get() = sp.getBoolean("checkin_notif_asked", false)
        set(v) = sp.edit().putBoolean("checkin_notif_asked", v).apply()

    /**
     * An empty token counts as signed out, the same as null.
     */
    val signedIn get() = !token.isNullOrEmpty()

    fun signOut() {
        // One editor and one apply, so the removals and the enabled=false write land together;
        // serverUrl, netFallback and checkinNotifAsked survive sign-out.
        sp.edit()
            .remove("token").remove("email")
            .remove("dial_hw_ids").remove("last_dial_addr")
            .remove("checkin_plan")
            .remove("checkin_posted_at")
            .putBoolean("enabled", false)
            .apply()
    }

    companion object {
        const val DEFAULT_SERVER = "https://server.example"
    }
}
