/*
 * Collects the settings for a new quiz and stores it through QuizDB under the signed-in Firebase
 * user's id. The form is picked in spnMain or comes back from SelectSheetActivity. Both paths
 * write the shared form field, which saveQuiz checks question counts against and which
 * updateEditTextStatesBasedOnForm uses to lock fields. Saving runs from the options menu: saveQuiz
 * checks that every field is filled and numeric and that the counts fit the form's limits, and it
 * requires a signed-in user. Then validateTotalScore either continues at once or asks through a
 * dialog. Only after that is the quiz built and stored, and the activity finishes with RESULT_OK.
 */
package com.example.chamtn2025cs

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.chamtn2025cs.database.QuizDB
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.QuizMenuItem
import com.example.chamtn2025cs.other_utils.CheckForm
import com.google.firebase.auth.FirebaseAuth

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class NewQuizActivity : AppCompatActivity() {
    private lateinit var edtQuizName: EditText
    private lateinit var spnMain: Spinner
    private lateinit var btnSearchSheet: ImageButton
    private lateinit var spnOther: Spinner
    private lateinit var edtQuestionsPart1    : EditText
    private lateinit var edtQuestionsPart2    : EditText
    private lateinit var edtQuestionsPart3    : EditText

    private lateinit var edtScorePerOnePart1  : EditText
    /**
     * Part 2 has four per-question scores, one in each of these fields; only the last one,
     * edtScorePerOnePart24, enters the total-score check in validateTotalScore.
     */
    private lateinit var edtScorePerOnePart21 : EditText
    private lateinit var edtScorePerOnePart22 : EditText
    private lateinit var edtScorePerOnePart23 : EditText
    private lateinit var edtScorePerOnePart24 : EditText
    private lateinit var edtScorePerOnePart3  : EditText
    private lateinit var cbStdCode: Switch
    /**
     * Spinner positions in spnMain index straight into this list, because the adapter labels are
     * mapped from it in the same order.
     */
    private lateinit var quizMenuItems: List<QuizMenuItem>
    /**
     * Holds the id of the chosen form, not a spinner position. It stays -1 only when the menu list
     * is empty; otherwise setupSpinners replaces it with the first item's id.
     */
    var form = -1
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_quizz)

        edtQuizName = findViewById(R.id.edtQuizName)

        spnMain = findViewById(R.id.spnMain)
        btnSearchSheet  = findViewById<ImageButton>(R.id.btnSearchSheet);
        spnOther= findViewById(R.id.spnOther)
        edtQuizName=findViewById(R.id.edtQuizName)

        // Drops the characters backslash, slash, plus, tilde, caret, percent, at and asterisk from
        // typed or pasted text. For example, pasting "a/b*c" inserts "abc".
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            val filtered = StringBuilder()
            for (i in start until end) {
                val char = source[i]
                // Nếu ký tự KHÔNG phải là ký tự cấm, giữ lại
                if (!char.toString().matches(Regex("[\\\\/+~^%@*]"))) {
                    filtered.append(char)
                }
            }

            // Nếu chuỗi trả về có độ dài bằng số ký tự đầu vào (end - start) thì nghĩa là không có ký tự nào bị loại bỏ
            // -> trả về null: chấp nhận tất cả
            if (filtered.length == end - start) {
                // Returning null tells the EditText to keep the source unchanged, which avoids
                // replacing it with an identical copy.
                return@InputFilter null
            }
            else
            {
                // Nếu có ký tự nào bị loại bỏ, trả về chuỗi đã lọc
                return@InputFilter filtered.toString()
            }

        }

        edtQuizName.filters = arrayOf(filter)

        // The list is assigned before setupSpinners because both it and the spinner listener index
        // into quizMenuItems.
        quizMenuItems =QuizMenuItem.getItemMenuForCopy()
        setupSpinners(quizMenuItems)

        edtQuestionsPart1    =findViewById(R.id.edtQuestionsPart1)
        edtQuestionsPart2    =findViewById(R.id.edtQuestionsPart2)
        edtQuestionsPart3    =findViewById(R.id.edtQuestionsPart3)
        edtScorePerOnePart1  =findViewById(R.id.edtScorePerOnePart1)
        edtScorePerOnePart21 =findViewById(R.id.edtScorePerOnePart21)
        edtScorePerOnePart22 =findViewById(R.id.edtScorePerOnePart22)
        edtScorePerOnePart23 =findViewById(R.id.edtScorePerOnePart23)
        edtScorePerOnePart24 =findViewById(R.id.edtScorePerOnePart24)
        edtScorePerOnePart3  =findViewById(R.id.edtScorePerOnePart3)
        cbStdCode=findViewById(R.id.cbStdCode)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(R.string.quizzes)
        }

        // The chosen sheet name comes back in onActivityResult, matched by
        // REQUEST_CODE_SELECT_SHEET.
        btnSearchSheet.setOnClickListener { v: View? ->
            val intent =
                Intent(this@NewQuizActivity, SelectSheetActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_SELECT_SHEET)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Returning true for save and home marks the item as handled; other items go to the
        // superclass.
        if (id == R.id.save) {
            saveQuiz()
        } else if (id == android.R.id.home) {
            finish()
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }
    /**
     * The checks run in order and stop at the first failure with its own toast, so nothing is
     * saved until every step passes.
     */
    private fun saveQuiz() {
        // Kiểm tra mỗi trường, nếu lỗi thì hiện toast cụ thể và return
        if (TextUtils.isEmpty(edtQuizName.text)) {
            Toast.makeText(this, R.string.error_quiz_name, Toast.LENGTH_LONG).show()
            return
        }

        val selectedForm = spnMain.selectedItemPosition

        // getOrNull gives null when the spinner has no selection (position -1) or the list is
        // empty, so no index exception can occur.
        val selectedFormId = quizMenuItems.getOrNull(selectedForm)
        if (selectedFormId == null) {
            Toast.makeText(this, R.string.error_choose_form, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtQuestionsPart1.text)) {
            Toast.makeText(this, R.string.error_edtQuestionsPart1, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtScorePerOnePart1.text)) {
            Toast.makeText(this, R.string.error_edtScorePerOnePart1, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtQuestionsPart2.text)) {
            Toast.makeText(this, R.string.error_edtQuestionsPart2, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtScorePerOnePart21.text)) {
            Toast.makeText(this, R.string.error_edtScorePerOnePart2, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtScorePerOnePart22.text)) {
            Toast.makeText(this, R.string.error_edtScorePerOnePart2, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtScorePerOnePart23.text)) {
            Toast.makeText(this, R.string.error_edtScorePerOnePart2, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtScorePerOnePart24.text)) {
            Toast.makeText(this, R.string.error_edtScorePerOnePart2, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtQuestionsPart3.text)) {
            Toast.makeText(this, R.string.error_edtQuestionsPart3, Toast.LENGTH_LONG).show()
            return
        }

        if (TextUtils.isEmpty(edtScorePerOnePart3.text)) {
            Toast.makeText(this, R.string.error_edtScorePerOnePart3, Toast.LENGTH_LONG).show()
            return
        }
        // đủ zữ liệu =>

        if (listOf(edtQuestionsPart1, edtQuestionsPart2, edtQuestionsPart3)
                .any { it.text.toString().replace(",", ".").toIntOrNull() == null } ||
            listOf(edtScorePerOnePart1, edtScorePerOnePart21, edtScorePerOnePart22,
                edtScorePerOnePart23, edtScorePerOnePart24, edtScorePerOnePart3)
                .any { it.text.toString().replace(",", ".").toDoubleOrNull() == null }) {
            Toast.makeText(this, "Số câu hỏi hoặc điểm không hợp lệ", Toast.LENGTH_LONG).show()
            return
        }

        //lay bien
        val id = UUID.randomUUID().toString()
        val quizName = edtQuizName.getText().toString()
        val isLocked = if (cbStdCode.isChecked()) 1 else 0
        val status=3
        // Text that does not parse was turned away above, so these conversions do not throw.
        var numberOfQuestionPart1 =toFlexibleInt(edtQuestionsPart1.text.toString())
        // Each part 2 question is counted as four items. An entry of 4 is stored as 16 and
        // compared in the same units as formP2, which is why the message divides formP2 by 4.
        var numberOfQuestionPart2 =toFlexibleInt(edtQuestionsPart2.text.toString())*4
        var numberOfQuestionPart3 =toFlexibleInt(edtQuestionsPart3.text.toString())
        var scorePerOnePart1 =toFlexibleDouble(edtScorePerOnePart1.text.toString())
        var scorePerOnePart21 =toFlexibleDouble(edtScorePerOnePart21.text.toString())
        var scorePerOnePart22 =toFlexibleDouble(edtScorePerOnePart22.text.toString())
        var scorePerOnePart23 =toFlexibleDouble(edtScorePerOnePart23.text.toString())
        var scorePerOnePart24 =toFlexibleDouble(edtScorePerOnePart24.text.toString())
        var scorePerOnePart3 =toFlexibleDouble(edtScorePerOnePart3.text.toString())

        //kiem tt can so / so cau tren form
        var formInfo=CheckForm().maxQuestionOfForm(form)
        var formP1=formInfo.questionP1s
        var formP2=formInfo.questionP2s
        var formP3=formInfo.questionP3s
        if (numberOfQuestionPart1 > formP1) {
            Toast.makeText(this, "Số câu hỏi phần I không lớn hơn $formP1", Toast.LENGTH_LONG).show()
            return
        }
        if (numberOfQuestionPart2> formP2) {
            Toast.makeText(this, "Số câu hỏi phần II không lớn hơn ${formP2/4}", Toast.LENGTH_LONG).show()
            return
        }

        if (numberOfQuestionPart3> formP3) {
            Toast.makeText(this, "Số câu hỏi phần III không lớn hơn $formP3", Toast.LENGTH_LONG).show()
            return
        }

        //luu ngay
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // The timestamp uses the pattern year-month-day hours:minutes:seconds in the device's
        // default locale.
        val dateCreated = sdf.format(Date()).toString()
        val auth: FirebaseAuth = FirebaseAuth.getInstance()
        // Kiểm tra người dùng chưa đăng nhập => Login
        if (auth.currentUser == null) {
            // Đăng xuất
            auth.signOut()

            // Mở LoginActivity
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish() // đóng NewQuizActivity để không quay lại được bằng nút Back
            return
        }

        // The quiz is built only inside this callback. If the user cancels the dialog, isValid is
        // false, nothing is stored, and the screen stays open with its input.
        validateTotalScore(onValidated = { isValid ->
            if (isValid) {
                // Nếu tổng điểm hợp lệ, tiến hành lưu quiz
                val quiz = Quiz(
                    id, quizName, form, isLocked, status,
                    numberOfQuestionPart1, scorePerOnePart1,
                    numberOfQuestionPart2, scorePerOnePart21, scorePerOnePart22, scorePerOnePart23, scorePerOnePart24,
                    numberOfQuestionPart3, scorePerOnePart3,
                    dateCreated
                )
                QuizDB.getInstance(this).addQuiz(FirebaseAuth.getInstance().currentUser?.uid ?: "",quiz)
                // RESULT_OK lets the caller know a quiz was added.
                setResult(RESULT_OK)
                finish()
                Toast.makeText(this, "Đã lưu bài kiểm tra!", Toast.LENGTH_SHORT).show()
            }
        })

    }
    private fun toFlexibleDouble(input: String): Double {
        // This throws NumberFormatException on text that does not parse, so it is only called
        // after the checks in saveQuiz.
        return input.replace(",", ".").toDouble()
    }

    private fun toFlexibleInt(input: String): Int {
        // After the comma replacement, any decimal text fails toInt, so the same check before
        // calling this is needed.
        return input.replace(",", ".").toInt()
    }

    /**
     * The result is handed to the callback rather than returned, because the answer may only be
     * known after the user taps a dialog button.
     */
    private fun validateTotalScore(onValidated: (Boolean) -> Unit) {
        // Part 2 uses the raw entered count here, not the count multiplied by 4 that saveQuiz
        // stores.
        val p1Questions = toFlexibleDoubleOrZero(edtQuestionsPart1.text.toString())
        val p2Questions = toFlexibleDoubleOrZero(edtQuestionsPart2.text.toString())
        val p3Questions = toFlexibleDoubleOrZero(edtQuestionsPart3.text.toString())

        val p1Score = toFlexibleDoubleOrZero(edtScorePerOnePart1.text.toString())
        val p2Score = toFlexibleDoubleOrZero(edtScorePerOnePart24.text.toString())
        val p3Score = toFlexibleDoubleOrZero(edtScorePerOnePart3.text.toString())

        // Example: 12 questions at 0.25 plus 4 at 1.0 plus 6 at 0.5 gives 3 + 4 + 3 = 10.0, so
        // saving goes on without a dialog. Any other sum asks first.
        val totalMaxScore =
            p1Questions * p1Score +
                    p2Questions * p2Score +
                    p3Questions * p3Score

        // The comparison is exact, so a sum such as 9.5 or 10.5 always opens the confirmation
        // dialog.
        if (totalMaxScore != 10.0) {
            AlertDialog.Builder(this)
                .setTitle("Tổng điểm bài kiểm tra là $totalMaxScore bạn có chắc chắn muốn Lưu?")
                .setPositiveButton("OK") { _, _ -> onValidated(true) }
                .setNegativeButton("Hủy") { _, _ -> onValidated(false) }
                .create()
                .show()
        } else {
            onValidated(true)
        }
    }

    private fun toFlexibleDoubleOrZero(input: String): Double {
        // Text that does not parse counts as 0.0 instead of throwing, so this is safe to call on
        // any field content.
        return input.replace(",", ".").toDoubleOrNull() ?: 0.0
    }

    private fun setupSpinners(quizMenuItems: List<QuizMenuItem>) {
        if (quizMenuItems.isNotEmpty()) {
            // The first item becomes the default form, matching the spinner's initial position 0.
            form = quizMenuItems[0].id
        } else {
            // Xử lý trường hợp danh sách rỗng
            Toast.makeText(this, "Không có mục nào trong danh sách", Toast.LENGTH_LONG).show()
        }

        val labels = quizMenuItems.map { it.label }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnMain.adapter = adapter
        spnMain.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The Spinner fires this once after the adapter is set, so the field states for the
            // initial form are applied without any user action. The view is null when the
            // selection is set while no row view is laid out.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The position comes from the adapter built from the same list, so it is a valid
                // index into quizMenuItems.
                val selectedItem = quizMenuItems[position]
                form= selectedItem.id
                spnOther.visibility = View.GONE
                // Choosing a form both records it in the shared form field and locks or unlocks
                // the input fields for it.
                updateEditTextStatesBasedOnForm(form)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }



    }

    /**
     * Only a successful result for REQUEST_CODE_SELECT_SHEET that carries a selected_sheet_name
     * changes the selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_SELECT_SHEET && resultCode == RESULT_OK) {
            val selectedSheetName = data?.getStringExtra("selected_sheet_name")

            if (selectedSheetName != null) {
                val adapter = spnMain.adapter as ArrayAdapter<String>
                // The returned name is matched against the spinner labels, so it must equal one of
                // the labels from quizMenuItems.
                val position = adapter.getPosition(selectedSheetName)

                spnMain.setSelection(position)

                val selectedFormId = quizMenuItems[position].id
                // form is written here directly as well as through the spinner listener, so it
                // matches the chosen sheet right after this returns.
                form= selectedFormId
            }
        }
    }
    fun updateEditTextStatesBasedOnForm(form: Int) {
        val editTexts = listOf(
            edtQuestionsPart1, edtQuestionsPart2, edtQuestionsPart3,
            edtScorePerOnePart1, edtScorePerOnePart21, edtScorePerOnePart22,
            edtScorePerOnePart23, edtScorePerOnePart24, edtScorePerOnePart3
        )

        // For form 16, only the part 3 count and score stay editable. The rest are disabled and
        // set to "0", which still passes the empty and numeric checks in saveQuiz and adds nothing
        // to the total score. The switch is forced off, so isLocked is saved as 0.
        if (form == 16) {
            cbStdCode.isChecked = false
            cbStdCode.isEnabled = false
            for (editText in editTexts)
            {
                if (editText != edtQuestionsPart3 && editText != edtScorePerOnePart3) {editText.isEnabled = false; editText.setText("0")}
            }
        }
        else
        {
            // Leaving form 16 turns the fields and the switch back on but keeps the zeros written
            // into them.
            for (editText in editTexts) editText.isEnabled = true
            cbStdCode.isEnabled = true
        }
    }
    companion object {
        /**
         * Request code that ties the SelectSheetActivity result to the check in onActivityResult.
         */
        const val REQUEST_CODE_SELECT_SHEET = 100
    }
}
