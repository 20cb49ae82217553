/*
 * Loads both settings from UserDB into the seek bar and the switch. A change to either control
 * writes both values back through updateTime. save reads the widgets themselves, so it can run
 * only after they are found and filled.
 */
package com.example.chamtn2025cs

import android.os.Bundle
import android.view.MenuItem
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.example.chamtn2025cs.database.UserDB

/**
 * The pause between two scans (seconds) and whether a graded sheet stays on screen; the scan
 * screens read both through UserDB.checkTime() and UserDB.viewScore().
 */
class SettingActivity : AppCompatActivity() {
    private lateinit var sbSpeed: SeekBar
    private lateinit var tvSpeed: TextView
    private lateinit var swtViewScore: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.setting)
        }

        sbSpeed = findViewById(R.id.sb_speed)
        tvSpeed = findViewById(R.id.tv_speed)
        swtViewScore = findViewById(R.id.swt_view_score)

        val userDB = UserDB.getInstance(this)
        // The listeners are attached only after these values are set, so loading the stored
        // settings does not write them straight back.
        sbSpeed.progress = userDB.checkTime()
        swtViewScore.isChecked = userDB.viewScore()
        // Uses the same label format as onProgressChanged, so the first text shown matches what
        // dragging shows.
        tvSpeed.text = "${sbSpeed.progress} giây"

        // Every change is stored at once, so leaving the screen in any way keeps it.
        sbSpeed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tvSpeed.text = "$progress giây"
                // Saves on every step while dragging, not only at release, so the stored pause
                // always equals the bar's position.
                save()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // The switch also saves the pause, because updateTime takes both values in one call.
        swtViewScore.setOnCheckedChangeListener { _, _ -> save() }
    }

    private fun save() {
        // Each call passes the current state of both widgets, whichever control changed.
        UserDB.getInstance(this).updateTime(sbSpeed.progress, swtViewScore.isChecked)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
