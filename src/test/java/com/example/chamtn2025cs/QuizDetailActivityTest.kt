/*
 * Covers the quiz detail screen and the key-code list. Each detail row opens its screen with the
 * quiz, a classroom can be linked, and codes can be added, opened and deleted. Shared codes import
 * into another quiz from a QR picture or a scan result. keyed writes codes straight to KeyCodeDB
 * and ScoreDB, and keysOf reads every code's three parts back so two quizzes compare as whole
 * maps.
 */
package com.example.chamtn2025cs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.chamtn2025cs.database.ClassroomDB
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.QuizDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.model.Classroom
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.utils.GradeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.FileInputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class QuizDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var uid: String

    @Before
    fun signIn() {
        uid = signInNewUser()
    }

    /**
     * Non-null findViewById; a missing view throws at once.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : Activity> open(screen: Class<T>, intent: Intent): T = Robolectric.buildActivity(screen, intent).setup().get()
    /**
     * Pops the next launch and fails unless it targets the expected screen, then returns its
     * intent.
     */
    private fun started(from: Activity, screen: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }

    /**
     * Every quiz here has the same shape and is stored for the test's user, so it shows in that
     * user's lists.
     */
    private fun quiz(name: String): Quiz = Quiz(UUID.randomUUID().toString(), name, 6, 0, 3, 2, 0.25, 4, 0.1, 0.25, 0.5, 1.0, 1, 0.5, "2025-01-01 00:00:00")
        .also { QuizDB.getInstance(app).addQuiz(uid, it) }

    private fun keyed(quiz: Quiz, code: String, p1: Int, p3: String) {
        val keyId = UUID.randomUUID().toString()
        KeyCodeDB.getInstance(app).save(quiz.id, keyId, code)
        ScoreDB.getInstance(app).save(quiz.id, keyId, null, null, arrayListOf(KeyP1(p1, 0), KeyP1(3, 1)), "0", "", 1)
        ScoreDB.getInstance(app).save(quiz.id, keyId, null, null, arrayListOf(KeyP2(true, 0), KeyP2(false, 1), KeyP2(true, 2), KeyP2(false, 3)), "0", "", 2)
        ScoreDB.getInstance(app).save(quiz.id, keyId, null, null, arrayListOf(KeyP3(p3, 0)), "0", "", 3)
    }

    /** Every code of the quiz with its keys of the three parts, keyed by code name. */
    private fun keysOf(quiz: Quiz): Map<String?, List<Any>> = KeyCodeDB.getInstance(app).getListKeyCode(quiz.id).orEmpty().associate { code ->
        val db = ScoreDB.getInstance(app)
        // associate keeps the last code for a repeated name; a quiz without codes gives an empty
        // map, since getListKeyCode returns null then.
        code.name to listOf(
            db.getKey(quiz.id, code.keyId, 1, KeyP1::class.java)!!.map { it.answer },
            db.getKey(quiz.id, code.keyId, 2, KeyP2::class.java)!!.map { it.answer },
            db.getKey(quiz.id, code.keyId, 3, KeyP3::class.java)!!.map { it.answer })
    }

    private fun keyList(quiz: Quiz) = open(ListKeyCodeActivity::class.java, Intent(app, ListKeyCodeActivity::class.java).putExtra("quiz", quiz))

    /**
     * The add dialog's options as used here: 0 starts a new code, 1 picks a picture, 2 opens the
     * scan screen.
     */
    private fun addOption(list: ListKeyCodeActivity, option: Int) {
        list.v<View>(R.id.btnAdd).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
    }

    @Test
    fun aQuizOpensItsDetailAndTheRowsOpenTheirScreens() {
        val quiz = quiz("Detail")
        val list = open(QuizzesActivity::class.java, Intent(app, QuizzesActivity::class.java))
        val lv = list.v<ListView>(R.id.lvQuizzes)
        // Row 0 is this user's only quiz.
        lv.performItemClick(null, 0, 0)
        val detail = open(QuizDetailActivity::class.java, started(list, QuizDetailActivity::class.java))
        assertEquals("Detail", detail.v<TextView>(R.id.tvNameQuiz).text.toString())

        val rows = listOf(
            R.id.llScan to ScanNowActivityHorizonQM2025::class.java, R.id.llKey to ListKeyCodeActivity::class.java,
            R.id.llReview to ReviewThumbActivity::class.java, R.id.llReport to ReportActivity::class.java
        )
        for ((row, screen) in rows) {
            detail.v<View>(row).performClick()
            // Each of the four rows hands the same quiz on as the "quiz" extra.
            assertEquals(quiz, started(detail, screen).getSerializableExtra("quiz"))
        }

        val classroom = Classroom(UUID.randomUUID().toString(), "12A1", 0, "2025-01-01 00:00:00", null, null)
        ClassroomDB.getInstance(app).addClassroom(uid, classroom)
        // Picking the first classroom in the dialog links it to the quiz in ClassroomDB.
        detail.v<View>(R.id.llClassroom).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals(classroom.id, ClassroomDB.getInstance(app).getClassroomIdFromQuizId(quiz.id))
    }

    @Test
    fun theKeyListAddsOpensAndDeletesCodes() {
        val quiz = quiz("Codes")
        keyed(quiz, "102", 0, "5")
        val list = keyList(quiz)
        val lv = list.v<ListView>(R.id.lvKeyCodes)
        assertEquals(View.GONE, list.v<TextView>(R.id.tv_empty).visibility)
        addOption(list, 0)
        // A new code starts KeysOfCodeActivity with no keyCode extra.
        assertNull(started(list, KeysOfCodeActivity::class.java).getSerializableExtra("keyCode"))
        lv.performItemClick(null, 0, 0)
        val keyId = KeyCodeDB.getInstance(app).getKeyByCode(quiz.id, "102")!!
        assertEquals(keyId, (started(list, KeysOfCodeActivity::class.java).getSerializableExtra("keyCode") as com.example.chamtn2025cs.model.KeyCode).keyId)

        // Idling the main looper after the confirm click lets the deletion finish before the
        // checks.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { ShadowLooper.idleMainLooper() }
        assertNull(KeyCodeDB.getInstance(app).getListKeyCode(quiz.id))
        assertNull(ScoreDB.getInstance(app).getKey(quiz.id, keyId, 1, KeyP1::class.java))
        assertEquals(View.VISIBLE, list.v<TextView>(R.id.tv_empty).visibility)
    }

    /**
     * Native graphics gives real pixels to the QR image the share step writes and the import reads
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharedKeysImportIntoAnotherQuiz() {
        val source = quiz("Source")
        keyed(source, "201", 0, "-1.5")
        keyed(source, "202", 2, "12")
        shadowOf(keyList(source)).clickMenuItem(R.id.share)
        // This is the first QR image the share step wrote for the source quiz; the !! fails if
        // none was written.
        val file = GradeUtils.getFilePNG(app, "qr_${source.id}_0")!!

        // from a picture of the QR code
        val target = quiz("Target")
        // The target already has a code "201" with other keys, so equal maps afterwards show the
        // import overwrote it and added "202", giving two rows.
        keyed(target, "201", 3, "7")
        val list = keyList(target)
        addOption(list, 1)
        val pick = shadowOf(list).nextStartedActivityForResult
        val uri = Uri.parse("content://media/external/images/qr")
        // Serves the QR file's bytes when the screen opens this content URI.
        shadowOf(app.contentResolver).registerInputStream(uri, FileInputStream(file))
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(keysOf(source), keysOf(target))
        assertEquals(2, list.v<ListView>(R.id.lvKeyCodes).adapter.count)

        // from zxing's scan screen, and a picture with no QR code
        val scanned = quiz("Scanned")
        val other = keyList(scanned)
        addOption(other, 2)
        val scan = shadowOf(other).nextStartedActivityForResult
        assertEquals(com.journeyapps.barcodescanner.CaptureActivity::class.java.name, scan.intent.component!!.className)
        // The scan result is the first string encodeQuiz gives for the source quiz.
        shadowOf(other).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", GradeUtils.encodeQuiz(app, source)!![0]))
        assertEquals(keysOf(source), keysOf(scanned))
        addOption(other, 1)
        // No stream is registered for this URI, so the picture can't be read and the import is
        // refused.
        shadowOf(other).receiveResult(shadowOf(other).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://none")))
        assertEquals(app.getString(R.string.qr_invalid), ShadowToast.getTextOfLatestToast())

        // a scanned code whose row is shorter than the quiz is refused, not reported as imported
        ShadowToast.reset()
        addOption(other, 2)
        shadowOf(other).receiveResult(shadowOf(other).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "[[301]]"))
        assertEquals(app.getString(R.string.qr_invalid), ShadowToast.getTextOfLatestToast())
        // The scanned quiz keeps the keys it already had.
        assertEquals(keysOf(source), keysOf(scanned))
    }
}
