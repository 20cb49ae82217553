/*
 * Walks KeysOfCodeActivity through the checks its save makes on the code name and the answers. It
 * then reads what was stored back from KeyCodeDB and ScoreDB, and reopens the code to edit it. The
 * screen saves through its R.id.save menu item and reports each refusal with a toast, so save()
 * returns the latest toast text.
 */
package com.example.chamtn2025cs

import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.model.KeyCode
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class KeysOfCodeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(quiz: Quiz, code: KeyCode? = null): KeysOfCodeActivity = Robolectric.buildActivity(
        KeysOfCodeActivity::class.java,
        Intent(app, KeysOfCodeActivity::class.java).putExtra("quiz", quiz).putExtra("keyCode", code)
    ).setup().get()

    /**
     * Builds row i afresh from the adapter; as the successful save shows, clicks on such a view
     * still reach what save reads.
     */
    private fun KeysOfCodeActivity.row(list: Int, i: Int) = findViewById<ListView>(list)!!.let { it.adapter.getView(i, null, it) }

    private fun KeysOfCodeActivity.save(): String? {
        shadowOf(this).clickMenuItem(R.id.save)
        // ShadowToast keeps the last toast, so after a save that shows none this returns the
        // previous text.
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    @Test
    fun keysAreCheckedSavedReadBackAndEdited() {
        val quiz = Quiz(UUID.randomUUID().toString(), "Keys", 6, 0, 3, 2, 0.25, 4, 0.1, 0.25, 0.5, 1.0, 1, 0.5, "2025-01-01 00:00:00")
        var screen = open(quiz)
        screen.findViewById<EditText>(R.id.tvName)!!.setText("7")
        // A one-digit code is refused; "007" passes that check, and the missing answers are
        // reported next.
        assertEquals(app.getString(R.string.error_quiz_code), screen.save())
        screen.findViewById<EditText>(R.id.tvName)!!.setText("007")
        assertEquals(app.getString(R.string.error_answer_not_completed), screen.save())
        screen.row(R.id.lvKeysP1, 0).findViewById<RadioButton>(R.id.rdbB)!!.performClick()
        screen.row(R.id.lvKeysP1, 1).findViewById<RadioButton>(R.id.rdbD)!!.performClick()
        // Unclicked part II statements are saved as false, giving [false, true, false, false].
        screen.row(R.id.lvKeysP2, 1).findViewById<RadioButton>(R.id.rdbT)!!.performClick()
        val p3 = screen.row(R.id.lvKeysP3, 0).findViewById<EditText>(R.id.edtAnswer)!!
        p3.setText("1,x")
        assertEquals(app.getString(R.string.error_answer_number_format), screen.save())
        // A comma decimal is accepted and kept as the text "-1,5", while "1,x" was refused.
        p3.setText("-1,5")
        screen.save()
        // A successful save finishes the screen.
        assertTrue(screen.isFinishing)

        val db = ScoreDB.getInstance(app)
        var code = KeyCodeDB.getInstance(app).getListKeyCode(quiz.id)!!.single()
        assertEquals("007", code.name)
        assertEquals(listOf(1, 3), db.getKey(quiz.id, code.keyId, 1, KeyP1::class.java)!!.map { it.answer })
        assertEquals(listOf(false, true, false, false), db.getKey(quiz.id, code.keyId, 2, KeyP2::class.java)!!.map { it.answer })
        assertEquals(listOf("-1,5"), db.getKey(quiz.id, code.keyId, 3, KeyP3::class.java)!!.map { it.answer })

        screen = open(quiz, code)
        assertTrue(screen.row(R.id.lvKeysP1, 1).findViewById<RadioButton>(R.id.rdbD)!!.isChecked)
        screen.row(R.id.lvKeysP1, 0).findViewById<RadioButton>(R.id.rdbA)!!.performClick()
        screen.findViewById<EditText>(R.id.tvName)!!.setText("008")
        screen.save()
        // There is still a single code after saving under "008", so editing renames and overwrites
        // the code rather than adding one.
        code = KeyCodeDB.getInstance(app).getListKeyCode(quiz.id)!!.single()
        assertEquals("008", code.name)
        // Choosing A changed the first answer to 0.
        assertEquals(listOf(0, 3), db.getKey(quiz.id, code.keyId, 1, KeyP1::class.java)!!.map { it.answer })
        assertFalse(db.getKey(quiz.id, code.keyId, 2, KeyP2::class.java)!!.isEmpty())
    }
}
