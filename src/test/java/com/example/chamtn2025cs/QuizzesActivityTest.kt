/*
 * Drives the quiz list screen through Robolectric as a user would: each test opens it from the
 * main menu, then creates, copies or deletes quizzes through its buttons, long-press menu and
 * dialogs. Each test then checks both the rows on screen and what the quiz, key-code and score
 * databases hold. Before every test, the id returned by signInNewUser is kept in uid, and every
 * stored quiz is filed under it. Helpers pass each activity's started intent on to the next one:
 * main menu to list, list to the new-quiz screen, screen or list to the sheet picker. Results go
 * back with receiveResult, so each step depends on the intent captured in the step before it.
 */
package com.example.chamtn2025cs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.QuizDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.Quiz
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class QuizzesActivityTest {
    /**
     * Every database singleton is fetched with this application context, so the tests read and
     * write the same stores the screens are checked against.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set before each test by signIn; every QuizDB read and write here is keyed by it.
     */
    private lateinit var uid: String

    @Before
    fun signIn() {
        uid = signInNewUser()
    }

    /** The quiz list as the main menu's quizzesButton opens it. */
    private fun quizzes(): QuizzesActivity {
        // MainActivity is built and its button clicked only to capture the intent it starts, so
        // the list is built from that intent with whatever extras the menu adds.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.quizzesButton)!!.performClick()
        return Robolectric.buildActivity(QuizzesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Non-null findViewById shorthands: a missing id fails with a NullPointerException at the
     * lookup, not later at the assertion.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Inflates row i straight from the adapter with no recycled view, so rows can be checked
     * without laying the ListView out.
     */
    private fun ListView.row(i: Int): View = adapter.getView(i, null, this)

    /** NewQuizActivity as the list's add button starts it, with the given name and counts. */
    private fun newQuiz(list: QuizzesActivity, name: String, vararg fields: Pair<Int, String>): NewQuizActivity {
        // The add button must start NewQuizActivity for a result; that same intent is later handed
        // to receiveResult so the list matches the reply to its request.
        list.v<View>(R.id.btnAdd).performClick()
        val screen = Robolectric.buildActivity(NewQuizActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().get()
        screen.v<EditText>(R.id.edtQuizName).setText(name)
        fields.forEach { (id, text) -> screen.v<EditText>(id).setText(text) }
        return screen
    }

    /**
     * Valid values for every count and score field. The maximum is 12 × 0.25 + 4 × 1 + 6 × 0.5 =
     * 10, so saving these finishes at once, without the confirm dialog that a total of 9.5 brings
     * up in the save test.
     */
    private val counts = arrayOf(
        R.id.edtQuestionsPart1 to "12", R.id.edtScorePerOnePart1 to "0.25", R.id.edtQuestionsPart2 to "4",
        R.id.edtScorePerOnePart21 to "0.1", R.id.edtScorePerOnePart22 to "0.25", R.id.edtScorePerOnePart23 to "0.5",
        R.id.edtScorePerOnePart24 to "1", R.id.edtQuestionsPart3 to "6", R.id.edtScorePerOnePart3 to "0.5"
    )

    /**
     * Taps the menu's save item and returns the newest toast's text, or null if no toast was ever
     * shown; an older toast stays latest, so compare only after a save that shows one.
     */
    private fun NewQuizActivity.save(): String? {
        shadowOf(this).clickMenuItem(R.id.save)
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    /** A quiz of form 6 stored for this user, with one code "101" keyed in part I. */
    private fun storedQuiz(name: String, date: String): Quiz {
        // The early date string puts this quiz below any quiz made during the test, as
        // aCreatedQuizIsListedNewestFirst checks with its row order.
        val quiz = Quiz(UUID.randomUUID().toString(), name, 6, 1, 3, 2, 0.25, 4, 0.1, 0.25, 0.5, 1.0, 1, 0.5, date)
        QuizDB.getInstance(app).addQuiz(uid, quiz)
        val keyId = UUID.randomUUID().toString()
        KeyCodeDB.getInstance(app).save(quiz.id, keyId, "101")
        ScoreDB.getInstance(app).save(quiz.id, keyId, null, null, arrayListOf(KeyP1(2, 0), KeyP1(1, 1)), "0", "", 1)
        return quiz
    }

    private fun longPressOption(list: QuizzesActivity, row: Int, option: Int): AlertDialog {
        val lv = list.v<ListView>(R.id.lvQuizzes)
        // The long-click listener is called directly with a null view, so the screen must work
        // from the position alone; the tests use option 0 for copy and 1 for delete.
        lv.onItemLongClickListener.onItemLongClick(lv, null, row, 0)
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        options.listView.performItemClick(null, option, 0)
        // Idling lets the option's follow-up dialog be shown, so the latest dialog returned is
        // that one rather than the options menu.
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aCreatedQuizIsListedNewestFirst() {
        val list = quizzes()
        // With no quiz yet, the empty label shows; Older is stored after the list opened, so it
        // only appears once the list reloads.
        assertEquals(View.VISIBLE, list.v<TextView>(R.id.tv_empty).visibility)
        storedQuiz("Older", "2020-01-01 08:00:00")
        val screen = newQuiz(list, "Toán 12", *counts)
        screen.save()
        assertTrue(screen.isFinishing)
        // Feeding RESULT_OK back under the add request makes the list reload from the store,
        // putting the new quiz above Older.
        shadowOf(list).receiveResult(screen.intent, Activity.RESULT_OK, null)

        val lv = list.v<ListView>(R.id.lvQuizzes)
        assertEquals(View.GONE, list.v<TextView>(R.id.tv_empty).visibility)
        val row = lv.row(0)
        assertEquals("Toán 12", row.v<TextView>(R.id.tvName).text.toString())
        assertEquals(app.getString(R.string.A4_TN2025_QM), row.v<TextView>(R.id.tvForm).text.toString())
        // The part I, II and III question counts, joined as the adapter prints them.
        assertEquals("Số câu: 12; 4; 6", row.v<TextView>(R.id.tvNumQuestions).text.toString())
        assertEquals("Older", lv.row(1).v<TextView>(R.id.tvName).text.toString())
        assertEquals(View.VISIBLE, lv.row(1).v<TextView>(R.id.tvScanSdt).visibility)
    }

    @Test
    fun aGuestIsSentToLogin() {
        // With no Firebase user, setup sends the list to LoginActivity and finishes it.
        FirebaseAuth.getInstance().signOut()
        val list = quizzes()
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertTrue(list.isFinishing)
    }

    @Test
    fun saveChecksEachFieldTheFormCapsAndTheTotal() {
        val list = quizzes()
        val screen = newQuiz(list, "")
        assertEquals(app.getString(R.string.error_quiz_name), screen.save())
        screen.v<EditText>(R.id.edtQuizName).setText("Caps")
        assertEquals(app.getString(R.string.error_edtQuestionsPart1), screen.save())
        counts.forEach { (id, text) -> screen.v<EditText>(id).setText(text) }
        screen.v<EditText>(R.id.edtScorePerOnePart22).setText("")
        assertEquals(app.getString(R.string.error_edtScorePerOnePart2), screen.save())
        screen.v<EditText>(R.id.edtScorePerOnePart22).setText("0.25")
        screen.v<EditText>(R.id.edtQuestionsPart1).setText("41")
        assertEquals("Số câu hỏi phần I không lớn hơn 40", screen.save())
        screen.v<EditText>(R.id.edtQuestionsPart1).setText("10")
        screen.v<EditText>(R.id.edtQuestionsPart2).setText("9")
        assertEquals("Số câu hỏi phần II không lớn hơn 8", screen.save())
        screen.v<EditText>(R.id.edtQuestionsPart2).setText("4")
        // A lone "." fails to parse, which gives the general invalid-value message rather than a
        // field's own error.
        screen.v<EditText>(R.id.edtScorePerOnePart1).setText(".")
        assertEquals("Số câu hỏi hoặc điểm không hợp lệ", screen.save())
        screen.v<EditText>(R.id.edtScorePerOnePart1).setText("0.25")

        // 10 × 0.25 + 4 × 1 + 6 × 0.5 = 9.5: the user is asked first
        screen.v<EditText>(R.id.edtQuestionsPart2).setText("4")
        // A total under 10 opens a confirm dialog titled with the total instead of saving; the
        // negative button leaves the screen open and the positive one saves and finishes.
        screen.save()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(confirm).title.toString().contains("9.5"))
        confirm.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick().also { ShadowLooper.idleMainLooper() }
        assertFalse(screen.isFinishing)
        screen.save()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick().also { ShadowLooper.idleMainLooper() }
        assertTrue(screen.isFinishing)
        // Only the confirmed save reached the store: single() requires exactly one quiz, named
        // Caps.
        assertEquals("Caps", QuizDB.getInstance(app).getAllQuizzes(uid)!!.single().name)

        // form 16 has part III only: parts I and II are 0 and locked, and so is the student code
        val other = newQuiz(list, "TLN")
        val spinner = other.v<Spinner>(R.id.spnMain)
        // Spinner selection callbacks run from the main looper, so it is idled before the locked
        // fields are checked.
        spinner.setSelection(formPosition(16))
        ShadowLooper.idleMainLooper()
        assertEquals("0", other.v<EditText>(R.id.edtQuestionsPart1).text.toString())
        assertFalse(other.v<EditText>(R.id.edtScorePerOnePart24).isEnabled)
        assertFalse(other.v<View>(R.id.cbStdCode).isEnabled)
        spinner.setSelection(0)
        ShadowLooper.idleMainLooper()
        assertTrue(other.v<EditText>(R.id.edtQuestionsPart1).isEnabled)
        assertTrue(other.v<View>(R.id.cbStdCode).isEnabled)
    }

    /**
     * Spinner position of a form id in the same menu list the screens use; indexOfFirst gives -1
     * for an id that is not in the list.
     */
    private fun formPosition(form: Int) = com.example.chamtn2025cs.model.QuizMenuItem.getItemMenuForCopy().indexOfFirst { it.id == form }

    /** Picks the sheet at position 2 of SelectSheetActivity (form 7) and hands the result back. */
    private fun pickSheet(caller: Activity): String {
        // The caller must have started the picker for a result with request code 100; the picker
        // is built from that intent.
        val request = shadowOf(caller).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        val picker = Robolectric.buildActivity(SelectSheetActivity::class.java, request.intent).setup().get()
        val sheets = picker.v<RecyclerView>(R.id.recyclerViewSheets)
        // The view holder at position 2 exists only if setup has bound it; otherwise the !!
        // throws.
        sheets.findViewHolderForAdapterPosition(2)!!.itemView.v<View>(R.id.btnSelect).performClick()
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        // The picker's own result code and intent go back under the original request, then the
        // looper runs whatever the caller posts in reply.
        shadowOf(caller).receiveResult(request.intent, shadowOf(picker).resultCode, result)
        ShadowLooper.idleMainLooper()
        return result.getStringExtra("selected_sheet_name")!!
    }

    @Test
    fun pickingASheetReturnsItsLabelAndMovesTheSpinner() {
        // After the pick, the spinner shows the picked label and the screen's form becomes 7.
        val screen = newQuiz(quizzes(), "Sheet")
        screen.v<View>(R.id.btnSearchSheet).performClick()
        assertEquals("QM 2025 - Lý, Hóa, Sinh, Địa", pickSheet(screen))
        assertEquals("QM 2025 - Lý, Hóa, Sinh, Địa", screen.v<Spinner>(R.id.spnMain).selectedItem)
        assertEquals(7, screen.form)
    }

    @Test
    fun copyMakesANewQuizWithTheKeysUnderNewIds() {
        val source = storedQuiz("Source", "2021-01-01 08:00:00")
        val list = quizzes()
        var dialog = longPressOption(list, 0, 0)
        // Confirming with an empty name only toasts the name error: the store still holds just the
        // source quiz.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { ShadowLooper.idleMainLooper() }
        assertEquals(app.getString(R.string.error_quiz_name), ShadowToast.getTextOfLatestToast())
        assertEquals(1, QuizDB.getInstance(app).getAllQuizzes(uid)!!.size)

        // A new long press gives a fresh dialog; the picker is started from the list rather than
        // the dialog, so pickSheet reads the list's started intents.
        dialog = longPressOption(list, 0, 0)
        dialog.findViewById<EditText>(R.id.edtQuizName)!!.setText("Copy")
        dialog.findViewById<View>(R.id.btnSearchSheet)!!.performClick()
        pickSheet(list)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { ShadowLooper.idleMainLooper() }

        val copy = QuizDB.getInstance(app).getAllQuizzes(uid)!!.single { it.name == "Copy" }
        assertEquals(7, copy.form)
        assertEquals("Copy", list.v<ListView>(R.id.lvQuizzes).row(0).v<TextView>(R.id.tvName).text.toString())
        val code = KeyCodeDB.getInstance(app).getListKeyCode(copy.id)!!.single()
        val sourceKeyId = KeyCodeDB.getInstance(app).getListKeyCode(source.id)!!.single().keyId
        assertEquals("101", code.name)
        assertNotEquals(sourceKeyId, code.keyId)
        assertEquals(listOf(2, 1), ScoreDB.getInstance(app).getKey(copy.id, code.keyId, 1, KeyP1::class.java)!!.map { it.answer })
    }

    @Test
    fun deleteRemovesTheQuizItsCodesAndKeys() {
        val quiz = storedQuiz("Gone", "2021-01-01 08:00:00")
        val keyId = KeyCodeDB.getInstance(app).getListKeyCode(quiz.id)!!.single().keyId
        val list = quizzes()
        // Once option 1 is confirmed, all three stores return null rather than empty lists for the
        // deleted quiz, and the empty label shows again.
        longPressOption(list, 0, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { ShadowLooper.idleMainLooper() }
        assertNull(QuizDB.getInstance(app).getAllQuizzes(uid))
        assertNull(KeyCodeDB.getInstance(app).getListKeyCode(quiz.id))
        assertNull(ScoreDB.getInstance(app).getKey(quiz.id, keyId, 1, KeyP1::class.java))
        assertEquals(View.VISIBLE, list.v<TextView>(R.id.tv_empty).visibility)
    }
}
