/*
 * Shows the quizzes of the account that GradeUtils.kickOut returns, in a RecyclerView whose
 * adapter is an inner class, so each row's tap can call the activity's scan. If kickOut returns
 * null, onCreate stops after setting the layout and the title, and no list is shown. Otherwise a
 * tap goes from the row to scan, which picks the activity class from the quiz's form and starts it
 * with the quiz attached.
 */
package com.example.chamtn2025cs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.chamtn2025cs.database.QuizDB
import com.example.chamtn2025cs.databinding.ActivityExamListBinding
import com.example.chamtn2025cs.databinding.ItemQuizBinding
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.utils.GradeUtils

/**
 * The main menu's "scan now": lists the user's quizzes and opens the scan screen of the picked
 * quiz's form, the one quiz detail's Scan opens.
 */
class ExamListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityExamListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExamListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.scan)
        }

        // A null from getAllQuizzes counts as no quizzes, so the header shows the empty text and
        // the list has no rows.
        val mail = GradeUtils.kickOut(this) ?: return
        val quizzes = QuizDB.getInstance(this).getAllQuizzes(mail) ?: ArrayList()
        binding.examListHeaderTextView.setText(if (quizzes.isEmpty()) R.string.empty else R.string.quizzes)
        binding.examRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.examRecyclerView.adapter = QuizAdapter(quizzes)
    }

    private fun scan(quiz: Quiz) {
        // A form with no scan screen makes the tap do nothing; otherwise the quiz goes as the
        // "quiz" extra.
        val screen = QuizDetailActivity.scanScreenFor(quiz.form) ?: return
        startActivity(Intent(this, screen).putExtra("quiz", quiz))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class QuizAdapter(private val quizzes: List<Quiz>) :
        RecyclerView.Adapter<QuizAdapter.Holder>() {

        inner class Holder(val item: ItemQuizBinding) : RecyclerView.ViewHolder(item.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemQuizBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val quiz = quizzes[position]
            holder.item.tvQuizTitle.text = quiz.name
            /**
             * The listener is set again on every bind, so a recycled row opens the quiz now at its
             * position.
             */
            holder.item.root.setOnClickListener { scan(quiz) }
        }

        override fun getItemCount() = quizzes.size
    }
}
