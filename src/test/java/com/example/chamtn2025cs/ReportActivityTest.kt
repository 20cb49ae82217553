/*
 * Checks the per-question report. Three answer sheets for one quiz and key code are saved straight
 * into ReportDB2025, then ReportActivity is opened with the quiz as an extra. For the question
 * picked in its spinner, it must count right and wrong answers, and it must draw one bar per
 * question with that question's right count.
 */
package com.example.chamtn2025cs

import android.content.Intent
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ReportDB2025
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.Quiz
import com.github.mikephil.charting.charts.BarChart
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {

    @Test
    fun countsAndChartForPartOneAndPartThreeQuestions() {
        val context = RuntimeEnvironment.getApplication()
        // Form 0 with 4 part I questions, 2 part II questions (8 statements) and 2 part III
        // questions: question 13 is part III's "1".
        val quiz = Quiz(UUID.randomUUID().toString(), "Report", 0, 0, 3, 4, 0.25, 8, 0.1, 0.25, 0.5, 1.0, 2, 0.5, "")
        val keyId = UUID.randomUUID().toString()
        KeyCodeDB.getInstance(context).save(quiz.id, keyId, "101")
        // Three sheets as the scan screens save them: question 1 right on two, question 13 on one.
        for ((q1, q13) in listOf(true to false, true to false, false to true)) {
            val answers = arrayListOf(Answer(q1, 1), Answer(true, 2), Answer(q13, 13))
            ReportDB2025.getInstance(context).saveQuestionAnswer(quiz.id, keyId, UUID.randomUUID().toString(),
                UUID.randomUUID().toString(), answers, arrayListOf(), null, "")
        }

        val activity = Robolectric.buildActivity(ReportActivity::class.java,
            Intent(context, ReportActivity::class.java).putExtra("quiz", quiz)).setup().get()
        val questions = activity.requireViewById<Spinner>(R.id.spn_question_number)
        val correct = activity.requireViewById<TextView>(R.id.tv_value_correct)
        val incorrect = activity.requireViewById<TextView>(R.id.tv_value_incorrect)
        fun select(position: Int): String {
            questions.setSelection(position)
            // Idling the main looper for a second lets the selection handler and any delayed work
            // update the counters.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return "${questions.selectedItem} ${correct.text}/${incorrect.text}"
        }

        assertEquals("1 2/1", select(0))
        // Position 12 is question 13, labelled as part III's 1: one right, two wrong. Position 13,
        // part III's 2, was answered on no sheet, so all 3 count as wrong.
        assertEquals("1 1/2", select(12))
        assertEquals("2 0/3", select(13))
        val bars = activity.requireViewById<BarChart>(R.id.chart).data!!.dataSets[0].entries
        // There are 14 positions, from 4 + 8 + 2 questions; each bar is a right count: 2 for
        // question 1, 3 for question 2, 1 for question 13, 0 elsewhere.
        assertEquals(listOf(2f, 3f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f), bars.map { it.y })
    }
}
