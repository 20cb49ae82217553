/*
 * Lists one row per entry of QuizResourceProvider.resources, in that order, with its picture and
 * label. Tapping a row sets RESULT_OK with that label and finishes. Leaving by the up arrow or
 * back sets no result, so the caller must also handle a pick that never happened.
 */
package com.example.chamtn2025cs

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.chamtn2025cs.adapter.SheetAdapter
import com.example.chamtn2025cs.adapter.SheetItem
import com.example.chamtn2025cs.model.QuizResourceProvider

/**
 * Shows the picture of every sheet form; Select returns the form's label in "selected_sheet_name",
 * which the caller looks up among its spinner labels.
 */
class SelectSheetActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_sheet)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.select_sheet_from_image)
        }
        // The label is returned rather than an index, so it has to match one of the caller's
        // spinner labels exactly.
        val sheets = QuizResourceProvider.resources.map { SheetItem(it.drawableRes, it.label) }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewSheets)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = SheetAdapter(sheets) { sheet ->
            setResult(RESULT_OK, Intent().putExtra("selected_sheet_name", sheet.name))
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
