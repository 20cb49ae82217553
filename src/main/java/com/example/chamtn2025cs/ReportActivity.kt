/*
 * Shows, on a landscape screen, how many answer sets got each question of one quiz right, for each
 * key code. onCreate reads the Quiz from the intent and gets part sizes from CheckForm. It builds
 * questionMap from question number to label and loads each key code's answer sets from
 * ReportDB2025 into reportQuestionAnswers, keyed by code name. Choosing a code refills the
 * question spinner, redraws the bar chart of correct counts per question and recomputes the
 * totals. Choosing a question only recomputes the correct and incorrect totals. Spinner positions,
 * chart x indices and questionMap keys line up because questionMap keeps insertion order.
 */
package com.example.chamtn2025cs

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.chamtn2025cs.adapter.ReportQuestionNumberAdapter
import com.example.chamtn2025cs.adapter.ReportQuizCodeAdapter
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ReportDB2025
import com.example.chamtn2025cs.databinding.ActivityReportBinding
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.other_utils.CheckForm
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class ReportActivity : AppCompatActivity() {
    private lateinit var binding: ActivityReportBinding
    private var quiz: Quiz? = null
    private lateinit var reportQuestionNumberAdapter: ReportQuestionNumberAdapter
    private lateinit var reportQuizCodeAdapter: ReportQuizCodeAdapter
    private val keyCodeNames = ArrayList<String>()
    /**
     * Keys are question numbers as text, matched against Answer.questionNumber.toString(); values
     * are the labels shown in the question spinner and under the chart bars.
     */
    private var questionMap: LinkedHashMap<String, String> = linkedMapOf()
    /**
     * Code name to its answer sets; each inner list counts as one set when tallying correct and
     * incorrect.
     */
    private val reportQuestionAnswers = HashMap<String, ArrayList<ArrayList<Answer>>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        binding = ActivityReportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        quiz = intent.getSerializableExtra("quiz") as? Quiz
        // A missing extra, or one that is not a Quiz, closes the screen before any quiz!! below
        // can run.
        if (quiz == null) {
            finish()
            return
        }

        val form = CheckForm().checkFormInfo(
            quiz!!.form,
            quiz!!.numberOfQuestionPart1,
            quiz!!.numberOfQuestionPart2,
            quiz!!.numberOfQuestionPart3
        )
        questionMap = generateQuestionMap(form.questionP1s, form.questionP2s, form.questionP3s)
        val questionValues = questionMap.values.toList()

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = quiz!!.name
        }

        val keyCodes = KeyCodeDB.getInstance(this).getListKeyCode(quiz!!.id)
        // When the list is null, both collections stay empty, the code spinner has no items and
        // the initial selection block further down is skipped.
        if (keyCodes != null) {
            for (keyCode in keyCodes) {
                // A null name throws here. A repeated name is added twice to the spinner, while
                // its map entry keeps only the answers loaded last.
                keyCodeNames.add(keyCode.name!!)
                reportQuestionAnswers[keyCode.name!!] =
                    ReportDB2025.getInstance(this).getQuestionAnswers(quiz!!.id, keyCode.keyId)
            }
        }

        reportQuestionNumberAdapter = ReportQuestionNumberAdapter(this)
        binding.spnQuestionNumber.adapter = reportQuestionNumberAdapter

        reportQuizCodeAdapter = ReportQuizCodeAdapter(this)
        reportQuizCodeAdapter.addAll(keyCodeNames)
        binding.spnQuizCode.adapter = reportQuizCodeAdapter

        binding.spnQuizCode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The question list is rebuilt from labels taken once in onCreate, so each code
                // shows the same questions.
                reportQuestionNumberAdapter.apply {
                    clear()
                    addAll(questionValues)
                    notifyDataSetChanged()
                }

                // Switching codes always returns to the first question.
                binding.spnQuestionNumber.setSelection(0)

                initChart()

                // Posting defers the count until work already queued on the spinner has run, so
                // the reset position is the one read.
                binding.spnQuestionNumber.post {
                    if (reportQuestionNumberAdapter.count > 0) {
                        calculateAndDisplayResults()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        binding.spnQuestionNumber.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                calculateAndDisplayResults()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The question spinner is filled only by the code listener, so the posted block acts only
        // if that list is already filled when it runs.
        if (reportQuizCodeAdapter.count > 0) {
            binding.spnQuizCode.setSelection(0)

            binding.spnQuestionNumber.post {
                if (reportQuestionNumberAdapter.count > 0) {
                    binding.spnQuestionNumber.setSelection(0)
                    calculateAndDisplayResults()
                }
            }
        }
    }

    private fun calculateAndDisplayResults() {
        val selectedPosition = binding.spnQuestionNumber.selectedItemPosition
        // Covers an invalid position (-1) when nothing is selected, and a position left over from
        // a list that has since shrunk.
        if (selectedPosition < 0 || selectedPosition >= reportQuestionNumberAdapter.count) return

        // The spinner holds questionMap's labels in its order, so the position gives the key; labels
        // can repeat (part 3 restarts at 1).
        val selectedQuestionNumber = questionMap.keys.elementAt(selectedPosition)
        // Without a selected code, or without answers for it, the totals keep their previous text.
        val answers = (binding.spnQuizCode.selectedItem as String?)?.let { reportQuestionAnswers[it] } ?: return

        var correct = 0
        var incorrect = 0

        // A set counts as correct if any of its answers for this question is marked correct; a set
        // with no answer for it counts as incorrect. Example: three sets, two with a correct
        // answer for "5", give correct 2 and incorrect 1.
        for (i in answers) {
            val isCorrect = i.filter { it.questionNumber.toString() == selectedQuestionNumber && it.correct }

            if (isCorrect.isEmpty()) {
                incorrect++
            } else {
                correct++
            }
        }

        binding.tvValueCorrect.text = correct.toString()
        binding.tvValueIncorrect.text = incorrect.toString()
    }

    // Maps each question number to its display label; part 2 questions are labeled in groups of four (1a..1d, 2a..2d, ...)
    private fun generateQuestionMap(
        questionP1s: Int,
        questionP2s: Int,
        questionP3s: Int
    ): LinkedHashMap<String, String> {
        val questionMap: LinkedHashMap<String, String> = linkedMapOf()

        // A part size of 0 gives an empty range and adds nothing.
        for (i in 1..questionP1s) {
            questionMap[i.toString()] = i.toString()
        }

        if (questionP2s > 0) {
            val letters = listOf("a", "b", "c", "d")
            var questionIndex = questionP1s + 1
            // Only whole groups of four are labeled. With questionP1s = 3 and questionP2s = 8,
            // keys "4".."7" become 1a..1d and "8".."11" become 2a..2d; with questionP2s = 6, only
            // "4".."7" are added.
            for (i in 1..questionP2s / 4) {
                for (letter in letters) {
                    questionMap[questionIndex.toString()] = "${i}${letter}"
                    questionIndex++
                }
            }
        }

        if (questionP3s > 0) {
            for (i in 1..questionP3s) {
                // Part 3 keys start after the full questionP2s count and restart their labels at
                // 1. With 3, 8 and 2, keys "12" and "13" get labels "1" and "2".
                questionMap[(questionP1s + questionP2s + i).toString()] = i.toString()
            }
        }

        return questionMap
    }

    /**
     * Styles the chart, then builds one bar per question key for the selected code; the bar height
     * is the number of sets with a correct answer to that question.
     */
    private fun initChart() {
        binding.chart.setNoDataText("")
        binding.chart.apply {
            setPinchZoom(false)
            setDrawBarShadow(false)
            setDrawValueAboveBar(true)
            setDrawGridBackground(false)
            setScaleEnabled(false)
            setAutoScaleMinMaxEnabled(false)
            description.isEnabled = false
            setMaxVisibleValueCount(60)
            axisRight.isEnabled = false
            minimumWidth = 25
            setFitBars(true)
            extraTopOffset = 40f
        }

        val xAxis = binding.chart.xAxis
        xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            textSize = 12f
            textColor = ContextCompat.getColor(
                this@ReportActivity,
                R.color.colorPrimary
            )
            setDrawGridLines(false)
            isGranularityEnabled = false
            // Bars sit at whole-number x values, one per index, so a step of 1 places each label
            // under its bar.
            granularity = 1f
        }

        val l = binding.chart.legend
        l.apply {
            verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
            orientation = Legend.LegendOrientation.HORIZONTAL
            setDrawInside(false)
            isEnabled = false
            xEntrySpace = 0f
        }

        val correctColor =
            ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )

        // Returning here leaves the chart styled but with no new data.
        val answers = (binding.spnQuizCode.selectedItem as String?)?.let { reportQuestionAnswers[it] } ?: return
        val entries = mutableListOf<BarEntry>()
        val questionKeys = questionMap.keys.toList()
        val questionValues = questionMap.values.toList()

        // Applies the same per-set rule as calculateAndDisplayResults, but counts only the correct
        // sets, for every question at once.
        for ((index, key) in questionKeys.withIndex()) {
            var correct = 0

            for (i in answers) {
                val isCorrect =
                    i.filter { key == it.questionNumber.toString() && it.correct }

                if (isCorrect.isNotEmpty()) {
                    correct++
                }
            }
            // The x value is the position in questionMap, which the formatter below turns back
            // into that question's label.
            entries.add(BarEntry(index.toFloat(), correct.toFloat()))
        }

        val set = BarDataSet(entries, getString(R.string.correct)).apply {
            highLightColor = Color.rgb(244, 117, 117)
            color = correctColor
        }

        val xAxisValues = binding.chart.xAxis
        xAxisValues.apply {
            // One label per question, so none are skipped when there are many bars.
            labelCount = questionValues.size
            valueFormatter = IndexAxisValueFormatter(questionValues)
        }

        val data = BarData(set).apply {
            barWidth = 0.9f
            // Bar values are hidden, so the setDrawValueAboveBar setting above has nothing to
            // place.
            setDrawValues(false)
        }

        binding.chart.data = data
        binding.chart.invalidate()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
