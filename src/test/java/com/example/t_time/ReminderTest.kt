/*
 * Checks the daily 16:00 reminder. Starting MainActivity must schedule an RTC_WAKEUP alarm. Firing
 * that alarm must make TimeReminderReceiver post notification 1001 on the reminder channel and
 * schedule the next alarm. A boot broadcast must only reschedule. The alarm and notification
 * managers are read through Robolectric shadows, and onlyAlarm() demands exactly one pending
 * alarm, so a duplicate schedule fails these tests.
 */
package com.example.t_time

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * single() throws when no alarm or several alarms are pending, so each caller also asserts
     * that there is exactly one.
     */
    private fun onlyAlarm(): ShadowAlarmManager.ScheduledAlarm = alarms.scheduledAlarms.single()

    @Test
    fun startingMainActivitySetsOneAlarmAtTheNext16() {
        Robolectric.setupActivity(MainActivity::class.java)
        // A second start must replace the alarm rather than add another; onlyAlarm then fails if
        // two were set.
        Robolectric.setupActivity(MainActivity::class.java)
        val alarm = onlyAlarm()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        val at = Instant.ofEpochMilli(alarm.triggerAtTime).atZone(ZoneId.systemDefault()).toLocalDateTime()
        val today16 = LocalDate.now().atTime(16, 0)
        // If the test runs at or after 16:00, the expectation moves to tomorrow; for example, at
        // 17:30 the alarm is due at 16:00 the next day.
        val next = if (LocalDateTime.now().isBefore(today16)) today16 else today16.plusDays(1)
        // withNano(0) drops any sub-second part of the trigger time, so only the whole seconds
        // must match.
        assertEquals(next, at.withNano(0))
    }

    @Test
    fun alarmPostsTheReminderAndSetsTheNextOne() {
        Robolectric.setupActivity(MainActivity::class.java)
        val alarm = onlyAlarm()
        assertEquals(TimeReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        alarms.fireAlarm(alarm)
        // Idling the main looper lets the broadcast sent by the fired alarm be delivered before
        // the notification is read.
        shadowOf(Looper.getMainLooper()).idle()
        val notification = notifications.getNotification(1001)
        assertEquals("ttime_reminder_channel", notification.channelId)
        assertEquals("Feierabend im Blick? 🛠️", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Denk an deinen Stundenzettel in T-Time! Kurz eintragen und ab nach Hause.",
            notification.extras.getString(Notification.EXTRA_TEXT))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        // A running MainActivity is reused; a second one on top would hold its own copy of the entries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            opens.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        // There is still exactly one alarm after firing, so the receiver rescheduled without
        // leaving a duplicate.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun bootCompletedOnlyReschedules() {
        // No activity is started in this test, so any pending alarm must come from handling
        // BOOT_COMPLETED.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        onlyAlarm()
        // A boot must not post the reminder itself.
        assertEquals(0, notifications.size())
    }
}
