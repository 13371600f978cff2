/*
 * Checks MainActivity under Robolectric: the launcher intent must resolve to it, and a fresh start
 * must show today's date in German long form, hide the edit bar and place the timeline inside a
 * ScrollView. The info and settings buttons must raise their toasts. Each test builds its own
 * activity, so no state passes between them.
 */
package com.example.t_time

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app as the launcher would: the manifest's MAIN/LAUNCHER activity. */
    @Test
    fun launchShowsTodayTheTimelineAndNoEditBar() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if no activity or more than one activity in the package answers the
        // launcher intent, so this proves exactly one is declared.
        assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // The expected text uses the same pattern with the German locale, so day and month names
        // must come out in German.
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMANY))
        assertEquals(today, activity.findViewById<android.widget.TextView>(R.id.tvDateDisplay).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.editBar).visibility)
        val timeline = activity.findViewById<View>(R.id.timelineView)
        assertTrue(timeline.parent.parent is ScrollView)
        // 96 quarter-hour slots of 50 pixels each give an empty day a height of 4800.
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
