/*
 * Reads the Quiz from the "quiz" extra in onCreate, and every tile except the classroom one starts
 * another screen with that same quiz attached. The scan tile asks scanScreenFor which activity
 * handles the quiz's sheet form. The classroom tile stays on this screen: it opens a dialog that
 * rewrites the quiz's classroom link through ClassroomDB. The lateinit quiz field is set in
 * onCreate before any listener can fire, and open and chooseClassroom both depend on it.
 */
package com.example.chamtn2025cs

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.database.ClassroomDB
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.unt2025_paper.Unt2025Activity
import com.example.chamtn2025cs.unt2025_paper.UntHor2025Activity
import com.example.chamtn2025cs.unt2025_paper.UntNoSBD2025Activity
import com.example.chamtn2025cs.utils.GradeUtils

/**
 * The screen a quiz opens: every per-quiz screen starts from here with the extra "quiz".
 */
class QuizDetailActivity : AppCompatActivity() {
    private lateinit var quiz: Quiz

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quiz_detail)
        // The cast throws when the extra is missing or is not a Quiz, so every caller has to pass
        // one under this key.
        quiz = intent.getSerializableExtra("quiz") as Quiz
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = quiz.name
        }
        findViewById<TextView>(R.id.tvNameQuiz).text = quiz.name
        // For a form the table does not know, such as 17, scanScreenFor gives null and the tap
        // does nothing.
        findViewById<View>(R.id.llScan).setOnClickListener { scanScreenFor(quiz.form)?.let { open(it) } }
        findViewById<View>(R.id.llKey).setOnClickListener { open(ListKeyCodeActivity::class.java) }
        findViewById<View>(R.id.llReview).setOnClickListener { open(ReviewThumbActivity::class.java) }
        findViewById<View>(R.id.llReport).setOnClickListener { open(ReportActivity::class.java) }
        findViewById<View>(R.id.llClassroom).setOnClickListener { chooseClassroom() }
    }

    private fun open(screen: Class<*>) {
        startActivity(Intent(this, screen).putExtra("quiz", quiz))
    }

    /**
     * Links one of the user's classrooms to this quiz; the review screen reads the link back to
     * show pupils' names. A quiz has at most one classroom, so older links are cleared first.
     */
    private fun chooseClassroom() {
        // When kickOut gives null, the method returns before it opens the database or builds the
        // dialog.
        val uid = GradeUtils.kickOut(this) ?: return
        val db = ClassroomDB.getInstance(this)
        // A null list is treated as empty, so the dialog then shows only the empty message and the
        // cancel button.
        val classrooms = db.getAllClassrooms(uid) ?: arrayListOf()
        val builder = AlertDialog.Builder(this).setTitle(R.string.classroom)
        if (classrooms.isEmpty()) builder.setMessage(R.string.empty)
        // indexOfFirst gives -1 when no classroom holds this quiz, and the dialog then opens with
        // no item checked.
        val checked = classrooms.indexOfFirst { it.quizId == quiz.id }
        builder.setSingleChoiceItems(classrooms.map { it.name }.toTypedArray(), checked) { dialog, which ->
            db.clearQuizIdForClassroom(quiz.id)
            // The link is written after the clear above, so the picked classroom ends up as the
            // quiz's only link, even when it was the one already checked.
            db.updateClassroomWithQuizId(classrooms[which].id, quiz.id)
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow only finishes, so the user returns to whichever screen started this one.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The scan screen of a sheet form, or null while no screen reads that form.
         */
        fun scanScreenFor(form: Int): Class<*>? = when (form) {
            // The scan screens here check quiz.form again in read and return null for forms they
            // do not handle, so adding a form means changing both this table and that screen's
            // read.
            6, 7, 8, 9 -> ScanNowActivityHorizonQM2025::class.java
            15 -> UntHor2025Activity::class.java
            13 -> Unt2025Activity::class.java
            14 -> UntNoSBD2025Activity::class.java
            16 -> QM2025OTTLNActivity::class.java
            3, 4, 5 -> ScanNowActivityAzota2025::class.java
            0, 10, 11, 12 -> ScanNowActivityQM2025::class.java
            1 -> ScanNowActivityTNMK2025::class.java
            2 -> ScanNowActivity::class.java
            else -> null
        }
    }
}
