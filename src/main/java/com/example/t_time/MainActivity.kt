/*
 * Shows one day at a time: a German date header plus a TTimeTimelineView that gets the same day as
 * an eight-digit key. The two day buttons move the shared calendar, then refresh the header and
 * the key. Tapping a slot adds a single entry through a dialog. Edit mode shows the edit bar,
 * where confirm saves a text for the selected range. At start it also schedules a wake-up
 * broadcast to TimeReminderReceiver at the next 16:00.
 */
package com.example.t_time

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var timelineView: TTimeTimelineView
    private lateinit var tvDateDisplay: TextView
    /**
     * The day currently shown, read by both helper methods and moved by the day buttons. It is set
     * in onCreate before any helper runs.
     */
    private lateinit var calendar: Calendar

    private val dateFormat = SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.GERMANY)
    /**
     * Year, month and day with no separators, used as the per-day key for the timeline.
     */
    private val dateKeyFormat = SimpleDateFormat("yyyyMMdd", Locale.GERMANY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Berechtigungen fordern
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, notifications need a runtime grant. The reminder below is
            // scheduled whatever the answer is.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
        }

        // Den 16-Uhr-Reminder starten
        setRepeatingReminder(this)

        //Initialisierung der Views
        tvDateDisplay = findViewById(R.id.tvDateDisplay)
        timelineView = findViewById(R.id.timelineView)
        val btnInfo = findViewById<ImageButton>(R.id.btnInfo)
        val btnSettings = findViewById<ImageButton>(R.id.btnSettings)
        val btnPrevDay = findViewById<ImageButton>(R.id.btnPrevDay)
        val btnNextDay = findViewById<ImageButton>(R.id.btnNextDay)

        val editBar = findViewById<LinearLayout>(R.id.editBar)
        val btnConfirm = findViewById<Button>(R.id.btnConfirmEdit)
        val btnCancel = findViewById<Button>(R.id.btnCancelEdit)

        // Starts at now, so the first screen shows today. The header and the key are derived from
        // it right after.
        calendar = Calendar.getInstance()
        updateDateDisplay()

        syncDateWithTimeline()

        // --- LOGIK ---

        // Editier-Modus Ein-schalten
        timelineView.setOnStartEditListener {
            editBar.visibility = View.VISIBLE
            Toast.makeText(this, "Bearbeitungsmodus aktiv", Toast.LENGTH_SHORT).show()
        }

        // Eintrag für den angeklickten Slot erstellen
        timelineView.setOnSlotClickListener { h, m ->
            val time = String.format("%02d:%02d", h, m)
            // The title time is zero-padded, so hour 9, minute 5 shows as 09:05.
            val b = AlertDialog.Builder(this)
            b.setTitle("Eintrag für $time")

            val input = EditText(this)
            input.hint = "Was hast du gemacht?"
            b.setView(input)

            b.setPositiveButton("Speichern") { _, _ ->
                val desc = input.text.toString()
                // Empty text is dropped, but whitespace-only text is still saved.
                if (desc.isNotEmpty()) timelineView.addEntry(h, m, desc)
            }
            b.setNegativeButton("Abbrechen", null)
            b.show()
        }

        btnCancel.setOnClickListener {
            // Leaves edit mode in the view and hides the bar, so both stay in step.
            timelineView.exitEditMode()
            editBar.visibility = View.GONE
        }

        btnConfirm.setOnClickListener {
            // The selection is captured when confirm is pressed, before the dialog opens. Its
            // first and second values become the range start and end.
            val range = timelineView.getSelectionRange()
            val b = AlertDialog.Builder(this)
            b.setTitle("Eintrag für Zeitraum")

            val input = EditText(this)
            b.setView(input)

            b.setPositiveButton("Speichern") { _, _ ->
                val desc = input.text.toString()
                if (desc.isNotEmpty()) {
                    timelineView.addRangeEntry(range.first, range.second, desc)
                    // The bar hides only after a non-empty save. Saving empty text leaves it
                    // visible.
                    editBar.visibility = View.GONE
                }
            }
            b.setNegativeButton("Abbrechen", null)
            b.show()
        }

        // Navigation Tage ändern
        btnPrevDay.setOnClickListener {
            // Calendar.add rolls over month and year borders. The header and the timeline key are
            // refreshed in that order.
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            updateDateDisplay()
            syncDateWithTimeline()
        }

        btnNextDay.setOnClickListener {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            updateDateDisplay()
            syncDateWithTimeline()
        }

        // Info
        btnInfo.setOnClickListener {
            Toast.makeText(this, "T-Time v0.1.0", Toast.LENGTH_SHORT).show()
        }

        //Einstellungen
        btnSettings.setOnClickListener {
            Toast.makeText(this, "Settings", Toast.LENGTH_SHORT).show()
        }

    } //onCreate ends

    private fun updateDateDisplay() {
        tvDateDisplay.text = dateFormat.format(calendar.time)
    }

    private fun syncDateWithTimeline() {
        val isoDate = dateKeyFormat.format(calendar.time)
        // The timeline receives the key for the new day whenever the calendar changes.
        timelineView.setCurrentDate(isoDate)
    }

    companion object {
        fun setRepeatingReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, TimeReminderReceiver::class.java)
            // Request code 0 with the same intent yields a matching PendingIntent, so a new call
            // replaces the earlier alarm instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Today at 16:00:00. The milliseconds keep the current value.
            val calendar: Calendar = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, 16)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
            }

            // If 16:00 has already passed, for example at 17:30, the alarm moves to 16:00
            // tomorrow. At 15:00 it stays today.
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DATE, 1)
            }

            // Berechtigung auf Android 12+ prüfen
            val canScheduleExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmManager.canScheduleExactAlarms()
            } else {
                true
            }

            if (canScheduleExact) {
                // A single exact alarm that fires even in idle mode and wakes the device.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            } else {
                // Fallback without exact permission. The system may deliver it later than 16:00.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            }
        }
    }
}
