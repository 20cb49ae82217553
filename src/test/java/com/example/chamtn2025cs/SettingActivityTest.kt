package com.example.chamtn2025cs

import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private fun open(): SettingActivity =
        Robolectric.buildActivity(SettingActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SettingActivity::class.java)).setup().get()

    @Test
    fun changedSettingsAreShownAgainAndReadByTheScanScreens() {
        val db = UserDB.getInstance(RuntimeEnvironment.getApplication())
        db.delete()
        var screen = open()
        assertEquals(3, screen.findViewById<SeekBar>(R.id.sb_speed)!!.progress)
        assertEquals("3 giây", screen.findViewById<TextView>(R.id.tv_speed)!!.text.toString())
        assertFalse(screen.findViewById<SwitchCompat>(R.id.swt_view_score)!!.isChecked)

        screen.findViewById<SeekBar>(R.id.sb_speed)!!.progress = 7
        screen.findViewById<SwitchCompat>(R.id.swt_view_score)!!.performClick()
        screen.finish()

        screen = open()
        assertEquals(7, screen.findViewById<SeekBar>(R.id.sb_speed)!!.progress)
        assertEquals("7 giây", screen.findViewById<TextView>(R.id.tv_speed)!!.text.toString())
        assertTrue(screen.findViewById<SwitchCompat>(R.id.swt_view_score)!!.isChecked)
        assertEquals(7, db.checkTime())
        assertTrue(db.viewScore())
    }
}
