/*
 * Drives MainActivity's timeline with synthetic touch events at x 300 and the vertical middle of a
 * slot. It then checks dialogs, toasts, the edit bar, stored preferences and the timeline height.
 * A tap opens a dialog for one slot. A long press turns on edit mode, in which a drag selects a
 * slot range that the confirm button sends to a dialog. Entries are stored as JSON text under
 * all_data in TTimePrefs, keyed first by BASIC_ISO_DATE day and then by slot number.
 */
package com.example.t_time

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Entries, ranges, day navigation and saving, by touch events on MainActivity's timeline (slot n is y 50n..50n+50). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class TimelineTest {
    /**
     * JUnit creates a new test instance per method, so each test starts with its own activity.
     */
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val timeline = activity.findViewById<View>(R.id.timelineView)
    private val editBar = activity.findViewById<View>(R.id.editBar)

    /**
     * Advances the main looper's clock by ms, so delayed callbacks such as the long-press timeout
     * and dialog work get to run.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun touch(action: Int, slot: Int) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now. The y value is slot*50+25, which hits the middle
        // of the slot; for example, slot 38 is at y 1925.
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 300f, slot * 50f + 25f, 0))
    }

    private fun tap(slot: Int) { touch(MotionEvent.ACTION_DOWN, slot); touch(MotionEvent.ACTION_UP, slot); idle(400) }

    /**
     * Holding for 1000 ms between down and up exceeds the platform long-press timeout, so the view
     * sees a long press rather than a tap.
     */
    private fun longPress(slot: Int) { touch(MotionEvent.ACTION_DOWN, slot); idle(1000); touch(MotionEvent.ACTION_UP, slot) }

    /** Types the text into the latest dialog and presses Speichern; returns the dialog's title. */
    private fun save(text: String): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return shadowOf(dialog).title.toString()
    }

    private fun savedDays(): String? =
        activity.getSharedPreferences("TTimePrefs", Context.MODE_PRIVATE).getString("all_data", null)

    private fun dateText() = activity.findViewById<TextView>(R.id.tvDateDisplay).text.toString()

    @Test
    fun tapOnSlotSavesItsEntryAndLongTextGrowsTheSlot() {
        tap(38)
        // Slot 38 maps to 09:30 because 38 quarter hours make 570 minutes.
        assertEquals("Eintrag für 09:30", save("Meeting mit dem Team über das neue Projekt und die Planung"))
        val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        // Checks the stored JSON shape: the day key, then the slot number as a string key with the
        // text as its value.
        assertTrue(savedDays()!!.contains("\"$today\":{\"38\":\"Meeting mit dem Team"))
        // The long text makes its slot taller, so the whole timeline exceeds the empty-day height
        // of 4800.
        assertTrue(timeline.height > 96 * 50)
    }

    @Test
    fun emptyTextSavesNothing() {
        tap(38)
        save("")
        // Null means all_data was never written, not even as an empty day.
        assertNull(savedDays())
        longPress(38)
        activity.findViewById<View>(R.id.btnConfirmEdit).performClick()
        save("")
        assertNull(savedDays())
        // Confirming an empty range leaves edit mode on, unlike the successful range save below.
        assertEquals(View.VISIBLE, editBar.visibility)
    }

    @Test
    fun longPressAndDragSaveARange() {
        longPress(38)
        assertEquals("Bearbeitungsmodus aktiv", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, editBar.visibility)
        // In edit mode, a fresh down at 38 starts the selection and the move to 41 extends it.
        touch(MotionEvent.ACTION_DOWN, 38)
        touch(MotionEvent.ACTION_MOVE, 41)
        touch(MotionEvent.ACTION_UP, 41)
        activity.findViewById<View>(R.id.btnConfirmEdit).performClick()
        assertEquals("Eintrag für Zeitraum", save("Workshop"))
        val day = savedDays()!!
        for (slot in 38..41) assertTrue(day.contains("\"$slot\":\"Workshop\""))
        // Neighbours 37 and 42 stay unsaved, so the range covers exactly 38 to 41 inclusive.
        assertFalse(day.contains("\"37\"") || day.contains("\"42\""))
        assertEquals(View.GONE, editBar.visibility)
    }

    @Test
    fun dragNearTheScreensBottomScrollsTheDay() {
        longPress(40)
        // Moving to y 2775 while in edit mode is expected to scroll the view; idle(100) lets any
        // delayed scrolling run first.
        touch(MotionEvent.ACTION_MOVE, 55)
        idle(100)
        touch(MotionEvent.ACTION_UP, 55)
        assertTrue(activity.findViewById<View>(R.id.timelineScrollView).scrollY > 0)
    }

    @Test
    fun cancelEndsEditMode() {
        longPress(10)
        activity.findViewById<View>(R.id.btnCancelEdit).performClick()
        assertEquals(View.GONE, editBar.visibility)
        // After cancelling, a tap acts as a plain tap again; slot 10 maps to 02:30.
        tap(10)
        assertEquals("Eintrag für 02:30", save("Frühstück"))
    }

    @Test
    fun dayNavigationShowsEachDaysEntries() {
        tap(38)
        save("Heute")
        val format = DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMANY)
        // Each of the next 40 days has no entries, so its timeline is back at the base height.
        for (day in 1L..40L) {
            activity.findViewById<View>(R.id.btnNextDay).performClick()
            idle()
            assertEquals(LocalDate.now().plusDays(day).format(format), dateText())
            assertEquals(96 * 50, timeline.height)
        }
        // Forty clicks back return to today, whose entry again makes the timeline taller than an
        // empty day.
        repeat(40) { activity.findViewById<View>(R.id.btnPrevDay).performClick() }
        idle()
        assertEquals(LocalDate.now().format(format), dateText())
        assertTrue(timeline.height > 96 * 50)
    }

    @Test
    fun entriesSurviveARestart() {
        tap(38)
        save("Bleibt")
        // A new activity reads the stored preferences, so today's entry shows up as extra timeline
        // height.
        val restarted = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue(restarted.findViewById<View>(R.id.timelineView).height > 96 * 50)
    }
}
