/*
 * The test clears UserDB and opens the settings through the main menu, then checks the defaults
 * shown. It moves the speed bar to 7, toggles the score switch and finishes the screen. A second
 * open must show both changes, and UserDB's checkTime and viewScore must return them, so the
 * screen has to store them by the time it finishes.
 */
package com.example.chamtn2025cs

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.example.chamtn2025cs.database.UserDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    /** Opens the settings from the main menu's settingButton, as the app does. */
    private fun open(): SettingActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.settingButton).performClick()
        // nextStartedActivity is the intent the click started, so the settings screen is built
        // from the app's own intent.
        return Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun changedSettingsAreShownAgainAndReadByTheScanScreens() {
        val db = UserDB.getInstance(RuntimeEnvironment.getApplication())
        // Clearing the stored settings makes the first open show the defaults: 3, "3 giây" and the
        // switch off.
        db.delete()
        var screen = open()
        assertEquals(3, screen.findViewById<SeekBar>(R.id.sb_speed).progress)
        assertEquals("3 giây", screen.findViewById<TextView>(R.id.tv_speed).text.toString())
        assertFalse(screen.findViewById<SwitchCompat>(R.id.swt_view_score).isChecked)

        // The progress is set in code, not by a drag, yet the later asserts expect 7 to have been
        // stored.
        screen.findViewById<SeekBar>(R.id.sb_speed).progress = 7
        screen.findViewById<SwitchCompat>(R.id.swt_view_score).performClick()
        screen.finish()

        screen = open()
        assertEquals(7, screen.findViewById<SeekBar>(R.id.sb_speed).progress)
        assertEquals("7 giây", screen.findViewById<TextView>(R.id.tv_speed).text.toString())
        assertTrue(screen.findViewById<SwitchCompat>(R.id.swt_view_score).isChecked)
        assertEquals(7, db.checkTime())
        assertTrue(db.viewScore())
    }
}
