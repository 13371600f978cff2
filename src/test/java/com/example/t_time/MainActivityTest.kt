package com.example.t_time

import android.view.View
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsTodayTheTimelineAndNoEditBar() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMANY))
        assertEquals(today, activity.findViewById<android.widget.TextView>(R.id.tvDateDisplay).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.editBar).visibility)
        val timeline = activity.findViewById<View>(R.id.timelineView)
        assertTrue(timeline.parent.parent is ScrollView)
        assertEquals(96 * 50, timeline.height)
    }

    @Test
    fun infoAndSettingsShowTheirToasts() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.findViewById<View>(R.id.btnInfo).performClick()
        assertEquals("T-Time v0.1.0", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals("Settings", ShadowToast.getTextOfLatestToast())
    }
}
