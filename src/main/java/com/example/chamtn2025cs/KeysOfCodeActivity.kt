/*
 * Edits the answer keys of one quiz code in three in-memory lists, one per part. Each list is
 * sized by the quiz's question count for that part, and rows saved in ScoreDB fill it when a code
 * is being edited. The same list objects go to the three list adapters. On save, the lists are
 * checked, the code row is written to KeyCodeDB, and then each non-empty part is written to
 * ScoreDB.
 */
package com.example.chamtn2025cs

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.databinding.ActivityKeysOfCodeBinding
import com.example.chamtn2025cs.model.KeyCode
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.quiz2025.KeysOfCodeP1Adapter
import com.example.chamtn2025cs.quiz2025.KeysOfCodeP2Adapter
import com.example.chamtn2025cs.quiz2025.KeysOfCodeP3Adapter
import java.util.UUID

/**
 * The keys of one quiz code: part I (A-D), part II (true/false per statement), part III (short
 * answers), one row per question of the quiz. Extras: "quiz", and "keyCode" when editing.
 */
class KeysOfCodeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityKeysOfCodeBinding
    private lateinit var quiz: Quiz
    /**
     * Null means a new code. It picks the title, whether a saved key is loaded, and whether save
     * inserts or updates.
     */
    private var keyCode: KeyCode? = null
    private val keyP1s = arrayListOf<KeyP1>()
    private val keyP2s = arrayListOf<KeyP2>()
    private val keyP3s = arrayListOf<KeyP3>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKeysOfCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        quiz = intent.getSerializableExtra("quiz") as Quiz
        keyCode = intent.getSerializableExtra("keyCode") as KeyCode?
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(if (keyCode == null) R.string.add_new_key else R.string.key)
        }
        // For a new code this sets null, which leaves the name field empty.
        binding.tvName.setText(keyCode?.name)
        // Saved answers are laid over one blank row per question, so a changed count still fits.
        val db = ScoreDB.getInstance(this)
        val saved1 = keyCode?.let { db.getKey(quiz.id, it.keyId, 1, KeyP1::class.java) }
        val saved2 = keyCode?.let { db.getKey(quiz.id, it.keyId, 2, KeyP2::class.java) }
        val saved3 = keyCode?.let { db.getKey(quiz.id, it.keyId, 3, KeyP3::class.java) }
        // A saved key whose questionNumber is at or beyond the count is dropped. For three
        // questions with saved keys 0 and 2, row 1 becomes KeyP1(-1, 1), which save rejects
        // because -1 is outside 0..3.
        for (i in 0 until quiz.numberOfQuestionPart1) keyP1s.add(saved1?.find { it.questionNumber == i } ?: KeyP1(-1, i))
        // Part II is never validated, so a row left at its default is saved as false.
        for (i in 0 until quiz.numberOfQuestionPart2) keyP2s.add(saved2?.find { it.questionNumber == i } ?: KeyP2(false, i))
        // A blank answer fails the completeness check in save.
        for (i in 0 until quiz.numberOfQuestionPart3) keyP3s.add(saved3?.find { it.questionNumber == i } ?: KeyP3("", i))
        // A part with zero questions hides both its title and its list.
        showPart(binding.tvP1, binding.lvKeysP1, keyP1s.size)
        showPart(binding.tvP2, binding.lvKeysP2, keyP2s.size)
        showPart(binding.tvP3, binding.lvKeysP3, keyP3s.size)
        // Each adapter gets the same list object that save later checks and writes.
        binding.lvKeysP1.adapter = KeysOfCodeP1Adapter(this, keyP1s)
        binding.lvKeysP2.adapter = KeysOfCodeP2Adapter(this, keyP2s)
        binding.lvKeysP3.adapter = KeysOfCodeP3Adapter(this, keyP3s)
    }

    private fun showPart(title: TextView, list: ListView, count: Int) {
        title.visibility = if (count > 0) View.VISIBLE else View.GONE
        list.visibility = title.visibility
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.save_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> save()
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The code is three digits, as the scan reads it. A new code inserts its key rows, an edited
     * one updates them under its key id.
     */
    private fun save() {
        val name = binding.tvName.text.toString().trim()
        // Only the first failing check is shown. "12" fails the code check. A part III answer of "
        // 1,5" passes the number check, because the comma is replaced only for parsing.
        val error = when {
            !name.matches(Regex("\\d{3}")) -> R.string.error_quiz_code
            keyP1s.any { it.answer !in 0..3 } || keyP3s.any { it.answer.isBlank() } -> R.string.error_answer_not_completed
            keyP3s.any { it.answer.trim().replace(',', '.').toDoubleOrNull() == null } -> R.string.error_answer_number_format
            else -> null
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            return
        }
        // Only trimming is stored, so "1,5" is saved with its comma.
        keyP3s.forEach { it.answer = it.answer.trim() }
        val old = keyCode
        // An edited code keeps its key id, so its part rows stay linked to the new name.
        val keyId = old?.keyId ?: UUID.randomUUID().toString()
        // KeyCodeDB.save matches rows by name, so a renamed code drops its old row first.
        if (old != null) KeyCodeDB.getInstance(this).deleteKey(quiz.id, keyId)
        KeyCodeDB.getInstance(this).save(quiz.id, keyId, name)
        savePart(keyId, keyP1s, 1, old != null)
        savePart(keyId, keyP2s, 2, old != null)
        savePart(keyId, keyP3s, 3, old != null)
        setResult(RESULT_OK)
        finish()
    }

    private fun <T> savePart(keyId: String, keys: ArrayList<T>, type: Int, update: Boolean) {
        // A part with no questions writes nothing to ScoreDB.
        if (keys.isEmpty()) return
        val db = ScoreDB.getInstance(this)
        if (update) db.saveUpdate(quiz.id, keyId, null, null, keys, "0", "", type)
        else db.save(quiz.id, keyId, null, null, keys, "0", "", type)
    }
}
