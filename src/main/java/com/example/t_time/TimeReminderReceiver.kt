/*
 * Broadcast receiver for the reminder: after boot it only re-arms the reminder through
 * MainActivity.setRepeatingReminder, and for any other broadcast it first posts a notification
 * that reopens MainActivity, then re-arms it.
 */
package com.example.t_time

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

class TimeReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The boot broadcast only re-arms the reminder and shows no notification.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            MainActivity.setRepeatingReminder(context)
            return
        }
        showNotification(context)
        
        // Erinnerung erneut planen
        MainActivity.setRepeatingReminder(context)
    }

    private fun showNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android 8.0; creating one that already exists changes nothing,
        // so this can run on every reminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "ttime_reminder_channel",
                "T-Time Erinnerungen",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Erinnert dich an deinen Stundenzettel"
            }
            notificationManager.createNotificationChannel(channel)
        }

        // The tap brings a running MainActivity to the front instead of stacking a second one,
        // whose timeline would hold its own copy of the entries and overwrite the other's saves.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, "ttime_reminder_channel")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Feierabend im Blick? 🛠️")
            .setContentText("Denk an deinen Stundenzettel in T-Time! Kurz eintragen und ab nach Hause.")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // The fixed id 1001 replaces any earlier reminder that is still showing instead of adding
        // another.
        notificationManager.notify(1001, builder.build())
    }
}
