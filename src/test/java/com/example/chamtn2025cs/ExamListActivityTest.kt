/*
 * Checks the scan-now path from the main menu: ScanNowActivity starts the quiz list and finishes
 * at once, and tapping a quiz opens the scan screen for its form, carrying the quiz as the "quiz"
 * extra. Quizzes are stored straight into QuizDB under the Firebase user the test signs in. With
 * no user, the list sends the guest to LoginActivity.
 */
package com.example.chamtn2025cs

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.chamtn2025cs.database.QuizDB
import com.example.chamtn2025cs.model.Quiz
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ExamListActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Main menu → scan now → the quiz list, as the user reaches it. */
    private fun openScanNow(): ExamListActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.scanNowButton).performClick()
        // The hand-off already happens during create(): by then the activity has finished and
        // started the list.
        val scanNow = Robolectric.buildActivity(ScanNowActivity::class.java, shadowOf(main).nextStartedActivity).create().get()
        assertTrue(scanNow.isFinishing)
        // visible() attaches and lays out the window, so the RecyclerView has child rows for the
        // test to find and click.
        return Robolectric.buildActivity(ExamListActivity::class.java, shadowOf(scanNow).nextStartedActivity).setup().visible().get()
    }

    @Test
    fun scanNowOpensTheScanScreenOfThePickedQuizForm() {
        // A new email each time gives a user with no earlier quizzes.
        ScanSheets.signIn("scan-now-${UUID.randomUUID()}@example.com")
        val form6 = ScanSheets.quiz(6, 4, 0, 0)
        val form2 = ScanSheets.quiz(2, 4, 0, 0)
        listOf(form6, form2).forEach { QuizDB.getInstance(app).addQuiz(FirebaseAuth.getInstance().currentUser!!.uid, it) }

        val list = openScanNow()
        val rows = list.findViewById<RecyclerView>(R.id.examRecyclerView)
        // Form 6 must open ScanNowActivityHorizonQM2025 and form 2 ScanNowActivity.
        for ((quiz, screen) in listOf(form6 to ScanNowActivityHorizonQM2025::class.java, form2 to ScanNowActivity::class.java)) {
            (0 until rows.childCount).map { rows.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tv_quizTitle).text == quiz.name }.performClick()
            // Popping the launch here leaves the queue empty for the next quiz.
            val started = shadowOf(list).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            assertEquals(quiz.id, (started.getSerializableExtra("quiz") as Quiz).id)
        }
    }

    @Test
    fun aUserWithNoQuizSeesTheEmptyListAndAGuestIsSentToLogin() {
        ScanSheets.signIn("no-quiz-${UUID.randomUUID()}@example.com")
        val list = openScanNow()
        assertEquals(app.getString(R.string.empty), list.findViewById<TextView>(R.id.examListHeaderTextView).text.toString())
        assertEquals(0, list.findViewById<RecyclerView>(R.id.examRecyclerView).adapter!!.itemCount)

        FirebaseAuth.getInstance().signOut()
        // A guest still passes through ScanNowActivity; the list itself then starts LoginActivity
        // and finishes.
        val guest = openScanNow()
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)
        assertTrue(guest.isFinishing)
    }
}
