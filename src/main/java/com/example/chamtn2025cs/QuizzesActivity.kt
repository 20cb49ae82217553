/*
 * Lists the signed-in teacher's quizzes, newest first, and lets the user open, add, copy or delete
 * them. loadQuizzes reads the quizzes from QuizDB into the quizzes field. Each later change to
 * that field is followed by updateAdapterWithSortedQuizzes, which re-sorts the list and replaces
 * the adapter, so list positions refer to the sorted adapter rather than to the field. A long
 * press opens showOption, which routes to copy or delete. The copy dialog's form spinner can also
 * be moved by the sheet picker result handled in onActivityResult. Copy and delete write to
 * QuizDB, KeyCodeDB and ScoreDB together, keyed by quiz id.
 */
package com.example.chamtn2025cs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.QuizDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.databinding.CopyQuizBinding
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.QuizMenuItem
import com.example.chamtn2025cs.quiz2025.QuizzesAdapter
import com.example.chamtn2025cs.utils.GradeUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class QuizzesActivity : AppCompatActivity() {

    /**
     * Rebuilt on every reload or change, so it only stays valid until the next call to loadQuizzes
     * or updateAdapterWithSortedQuizzes.
     */
    private var quizzesAdapter: QuizzesAdapter? = null
    private lateinit var lvQuizzes: ListView
    /**
     * Unsorted backing list; the sorted copy lives only inside the adapter.
     */
    private var quizzes = arrayListOf<Quiz>()
    /**
     * Kept as a field so onActivityResult can reach the spinner of the copy dialog that is
     * currently open.
     */
    private lateinit var copyView: CopyQuizBinding
    /**
     * Registered in onCreate because result launchers must be registered before the activity is
     * started.
     */
    private lateinit var newQuizLauncher: ActivityResultLauncher<Intent>
    private lateinit var tvEmpty: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quizzes)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Danh sách chấm"
        }

        tvEmpty = findViewById(R.id.tv_empty)

        // The list is reloaded only when NewQuizActivity reports RESULT_OK; a cancelled add leaves
        // it unchanged.
        newQuizLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult())
            { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    loadQuizzes()
                }
            }

        val btnAdd: FloatingActionButton = findViewById(R.id.btnAdd)
        btnAdd.bringToFront()
        btnAdd.setOnClickListener {
            val intent = Intent(this, NewQuizActivity::class.java)
            newQuizLauncher.launch(intent)
        }

        lvQuizzes = findViewById(R.id.lvQuizzes)
        // The item comes from the adapter, so the position maps to the sorted order the user sees.
        lvQuizzes.setOnItemClickListener { adapterView, _, position, _ ->
            val quiz = adapterView.getItemAtPosition(position) as Quiz
            val intent = Intent(this, QuizDetailActivity::class.java)
            intent.putExtra("quiz", quiz)
            startActivity(intent)
        }

        // Returning true consumes the long press, so the normal item click does not also fire.
        lvQuizzes.setOnItemLongClickListener { _, _, i, _ ->

            showOption(i)
            true
        }

        loadQuizzes()
    }

    private fun loadQuizzes() {
        // If kickOut yields no mail, the method returns early and the current list and adapter
        // stay as they are.
        val mail =
            GradeUtils.kickOut(this) ?: return
        quizzes = QuizDB.getInstance(this).getAllQuizzes(mail)
            ?: ArrayList() // Lấy danh sách bài kiểm tra của giáo viên

        // Newest first: a quiz dated "2025-03-02 08:00:00" sorts above one dated "2025-03-01
        // 08:00:00". A null parse result becomes Long.MAX_VALUE, which puts that quiz at the top.
        val sortedQuizzes = quizzes.sortedWith { quiz1, quiz2 ->
            // Parse the creation times of quiz1 and quiz2
            val time1 = quiz1.date.parse() ?: Long.MAX_VALUE
            val time2 = quiz2.date.parse() ?: Long.MAX_VALUE
            // Compare the times in descending order
            time2.compareTo(time1)
        }
        tvEmpty.visibility = if (quizzes.isEmpty()) View.VISIBLE else View.GONE
        quizzesAdapter = QuizzesAdapter(this, sortedQuizzes)
        lvQuizzes.adapter = quizzesAdapter
    }

    /**
     * SimpleDateFormat.parse throws on text it cannot read, so the catch returns the current time.
     * A malformed date therefore sorts as if the quiz had just been created.
     */
    private fun String.parse(): Long? {
        return try {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = formatter.parse(this)
            date?.time
        } catch (e: Throwable) {
            Date().time
        }

    }

    private fun delete(position: Int) {
        // The position indexes the sorted adapter, so the quiz is taken from the adapter and not
        // from the unsorted field.
        val quiz = quizzesAdapter!!.getItem(position) ?: return
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.confirm_delete)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.cancel()
            // Scores and the quiz row are deleted by quiz id. The key codes are then listed, and
            // each one is removed by its own keyId.
            ScoreDB.getInstance(this).deleteQuiz(quiz.id)
            QuizDB.getInstance(this).deleteQuiz(quiz.id)
            KeyCodeDB.getInstance(this).getListKeyCode(quiz.id)?.forEach {
                KeyCodeDB.getInstance(this).deleteKey(quiz.id, it.keyId)
            }
            // Removal goes by the Quiz object, not by position, because the field's order differs
            // from the adapter's order.
            quizzes.remove(quiz)
            tvEmpty.visibility = if (quizzes.isEmpty()) View.VISIBLE else View.GONE
            updateAdapterWithSortedQuizzes()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        builder.show()
    }

    private fun copy(position: Int) {
        // Nothing is shown when no user is signed in, because the copied quiz is stored under that
        // user's uid.
        val quiz = quizzesAdapter!!.getItem(position) ?: return
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val codes = KeyCodeDB.getInstance(this).getListKeyCode(quiz.id)
        copyView = CopyQuizBinding.inflate(layoutInflater)

        val edtQuizName = copyView.edtQuizName
        val spnForm = copyView.spnForm
        val btnSearchSheet = copyView.btnSearchSheet
        // Preselects the source quiz's form. If its id is not among the copy menu items,
        // selectedForm is null and the spinner falls back to index 0.
        var selectedForm: QuizMenuItem? =
            QuizMenuItem.getItemMenuForCopy().find { it.id == quiz.form }

        val forms = QuizMenuItem.getItemMenuForCopy().map { it.label }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, forms)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnForm.adapter = adapter
        spnForm.setSelection(selectedForm?.let { forms.indexOf(it.label) } ?: 0)
        spnForm.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: android.view.View?,
                position: Int,
                id: Long
            ) {
                val selectedLabel = forms[position]
                // Maps the chosen label back to its menu item; this also runs when
                // onActivityResult moves the spinner to a picked sheet.
                selectedForm =
                    QuizMenuItem.getItemMenuForCopy().find { it.label == selectedLabel }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {

            }
        }

        btnSearchSheet.setOnClickListener {
            val intent = Intent(this, SelectSheetActivity::class.java)
            // The result arrives in onActivityResult with REQUEST_CODE_SELECT_SHEET and moves this
            // dialog's spinner, which is why copyView is kept as a field.
            startActivityForResult(intent, NewQuizActivity.REQUEST_CODE_SELECT_SHEET)
        }

        // Drops the characters \ / + ~ ^ % @ * from typed or pasted text. For example, "a/b*c"
        // becomes "abc". Returning null tells the InputFilter to keep the source unchanged.
        edtQuizName.filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
            val allowedCharacters = StringBuilder()
            for (i in start until end) {
                val char = source[i]
                val value = char.toString()
                // Allow only characters that are NOT in the disallowed list
                val regex = Regex("[\\\\/+~^%@*]")
                if (!regex.matches(value)) {
                    allowedCharacters.append(char)
                }
            }
            // Keep the input as typed if nothing was removed, otherwise use the filtered text
            if (allowedCharacters.length == end - start) null else allowedCharacters.toString()
        })
        val builder = AlertDialog.Builder(this)
        builder.setView(copyView.root)
        val title = String.format("%s - %s", getString(R.string.copy), quiz.name)
        builder.setMessage(title)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.cancel()
            val name = edtQuizName.text.toString()
            // An empty name aborts with a toast. The dialog has already been cancelled, so the
            // user must reopen the copy option.
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.error_quiz_name, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            // Uses the same pattern that parse reads, so the copy sorts by its creation time.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val quizId = UUID.randomUUID().toString()
            val form = selectedForm?.id
                ?: quiz.form
            // Every scoring field is carried over from the source quiz; only the id, name, form
            // and date are new.
            val newQuiz = Quiz(
                quizId,
                name,
                form,
                quiz.hasStdCode,
                3,
                quiz.numberOfQuestionPart1,
                quiz.scorePerOnePart1,
                quiz.numberOfQuestionPart2,
                quiz.scorePerOnePart21,
                quiz.scorePerOnePart22,
                quiz.scorePerOnePart23,
                quiz.scorePerOnePart24,
                quiz.numberOfQuestionPart3,
                quiz.scorePerOnePart3,
                date
            )
            QuizDB.getInstance(this).addQuiz(user.uid, newQuiz)

            // Each key code gets a fresh keyId under the new quiz. Its three key parts are read
            // from the source key and saved only when non-empty.
            codes?.forEach {
                val keyId = UUID.randomUUID().toString()
                KeyCodeDB.getInstance(this).save(quizId, keyId, it.name ?: "")
                val key1 = ScoreDB.getInstance(this).getKey(it.id, it.keyId, 1, KeyP1::class.java)
                val key2 = ScoreDB.getInstance(this).getKey(it.id, it.keyId, 2, KeyP2::class.java)
                val key3 = ScoreDB.getInstance(this).getKey(it.id, it.keyId, 3, KeyP3::class.java)

                if (key1?.isNotEmpty() == true) {
                    ScoreDB.getInstance(this).save(
                        quizId,
                        keyId,
                        null,
                        null,
                        key1,
                        "0",
                        "",
                        1
                    )
                }
                if (key2?.isNotEmpty() == true) {
                    ScoreDB.getInstance(this).save(
                        quizId,
                        keyId,
                        null,
                        null,
                        key2,
                        "0",
                        "",
                        2
                    )
                }
                if (key3?.isNotEmpty() == true)
                    ScoreDB.getInstance(this).save(
                    quizId,
                    keyId,
                    null,
                    null,
                    key3,
                    "0",
                    "",
                    3
                )
            }

            // The insert position does not matter, because updateAdapterWithSortedQuizzes re-sorts
            // the list right away.
            quizzes.add(0, newQuiz)
            updateAdapterWithSortedQuizzes()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }

        builder.show()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_CODE_SELECT_SHEET pairs this with the sheet picker launched from the copy dialog.
        // Any other result is ignored here.
        if (requestCode == NewQuizActivity.REQUEST_CODE_SELECT_SHEET && resultCode == Activity.RESULT_OK) {
            val selectedSheetName = data?.getStringExtra("selected_sheet_name")
            if (selectedSheetName != null) {
                // Find the position of the selectedSheetName in the adapter
                val adapter = copyView.spnForm.adapter as ArrayAdapter<String>
                // The spinner adapter holds form labels, so the returned sheet name must match one
                // of those labels to be found.
                val position = adapter.getPosition(selectedSheetName)
                // Set the selection of the spinner
                copyView.spnForm.setSelection(position)
            }
        }
    }
    private fun updateAdapterWithSortedQuizzes() {
        // Uses the same parse as loadQuizzes, so entries are ordered newest first after a copy or
        // delete.
        val sortedQuizzes = quizzes.sortedByDescending { it.date.parse() }
        quizzesAdapter = QuizzesAdapter(this, sortedQuizzes)
        lvQuizzes.adapter = quizzesAdapter
        tvEmpty.visibility = if (quizzes.isEmpty()) View.VISIBLE else View.GONE
    }
    private fun showOption(position: Int) {
        val builder = AlertDialog.Builder(this)
        val options = arrayOf(getString(R.string.copy), getString(R.string.delete))
        // Indexes follow the options array: 0 is copy and 1 is delete.
        builder.setItems(options) { dialog, index ->
            dialog.cancel()
            when (index) {
                0 -> copy(position)
                1 -> delete(position)
            }
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        builder.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow, enabled in onCreate, simply closes this screen.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
