/*
 * Mood check-in reminders. refresh() fetches the plan with Api, caches it in Prefs.checkinPlan and
 * arms one alarm at the plan's next slot. The alarm's Receiver posts the reminder when the cached
 * plan is due, not snoozed and not yet posted for this minute, then arms the following slot.
 * cancel() clears the alarm and the reminder.
 */
package com.welvaren.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Instant

object CheckinAlarms {
    private const val CHANNEL = "checkin"
    private const val NOTIF_ID = 2

    /**
     * Fetches and caches the plan when signed in, else (or when the call fails) takes the cached
     * one; arms the alarm at its next slot and returns it. Blocks: run it off the main thread.
     */
    fun refresh(context: Context): CheckinPlan? {
        val prefs = Prefs(context)
        val fetched = prefs.token?.takeIf { prefs.signedIn }?.let { token ->
            runCatching { CheckinPlan.fromApi(Api(prefs.serverUrl, token).checkin()) }.getOrNull()
        }
        if (fetched != null) prefs.checkinPlan = fetched.toJson()
        val plan = fetched ?: CheckinPlan.fromCache(prefs.checkinPlan)
        arm(context, plan)
        return plan
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(alarmIntent(context))
        NotificationManagerCompat.from(context).cancel(NOTIF_ID)
    }

    /** Whether a reminder posted now would show: the permission is granted and the app's
     *  notifications are on. */
    fun canNotify(context: Context): Boolean =
        (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** One alarm at the plan's next slot, exact when allowed; none without a slot. */
    private fun arm(context: Context, plan: CheckinPlan?) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val at = plan?.nextDue(Instant.now())?.toEpochMilli()
        val pending = alarmIntent(context)
        when {
            at == null -> alarms.cancel(pending)
            Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms() ->
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            else -> alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    private fun alarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, Receiver::class.java), PendingIntent.FLAG_IMMUTABLE,
    )

    private fun post(context: Context) {
        val n = appNotification(context, CHANNEL, "Check-in reminders", NotificationManager.IMPORTANCE_DEFAULT)
            .setContentTitle("Time for a check-in")
            .setContentText("How are you feeling?")
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIF_ID, n)
    }

    /** The alarm: posts the reminder when it is due, then arms the next slot. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val prefs = Prefs(context)
            val plan = CheckinPlan.fromCache(prefs.checkinPlan)
            val now = Instant.now()
            val minute = now.toEpochMilli() / 60_000
            if (plan != null && plan.isDueAt(now) && !plan.recentlyCheckedIn(now) &&
                prefs.checkinPostedAt / 60_000 != minute
            ) {
                post(context)
                prefs.checkinPostedAt = now.toEpochMilli()
            }
            arm(context, plan)
        }
    }
}
