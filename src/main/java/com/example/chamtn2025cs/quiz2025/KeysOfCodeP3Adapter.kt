/*
 * Shows each KeyP3 entry as a row with its question number and an EditText, and copies every edit
 * into the entry's answer string. Each row's ViewHolder keeps the TextWatcher it last attached. On
 * rebinding, that watcher is removed before setText. A new watcher bound to the current item is
 * then added. Without the removal, setText on a recycled row would fire the old watcher and copy
 * this item's text into the item the row showed before.
 */
package com.example.chamtn2025cs.quiz2025

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.model.KeyP3

class KeysOfCodeP3Adapter(context: Context, listKeyP3s: ArrayList<KeyP3>) :
    ArrayAdapter<KeyP3>(context, 0, listKeyP3s) {
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.item_key_p3, parent, false)
            viewHolder = ViewHolder()
            viewHolder.tvQuestionNO = view.findViewById(R.id.tvQuestionNO)
            viewHolder.edtAnswer = view.findViewById(R.id.edtAnswer)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }
        val item = getItem(position)
        if (item != null) {
            viewHolder.tvQuestionNO.text = (item.questionNumber + 1).toString()
            // Null only on a row's first binding, when no watcher has been attached yet.
            if (viewHolder.textWatcher != null) viewHolder.edtAnswer.removeTextChangedListener(viewHolder.textWatcher)
            viewHolder.edtAnswer.setText(item.answer)
            // Captures this position's item, so a new watcher is made on every getView call rather
            // than reused.
            viewHolder.textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    // Runs after each keystroke, so the entry holds the full current text,
                    // including an empty string once the field is cleared.
                    item.answer = s.toString()
                }
            }
            viewHolder.edtAnswer.addTextChangedListener(viewHolder.textWatcher)
        }
        // Return the completed view to render on screen
        return view
    }

    private class ViewHolder {
        lateinit var tvQuestionNO: TextView
        lateinit var edtAnswer: EditText
        /**
         * Tracked so the next binding of this row can detach it.
         */
        var textWatcher: TextWatcher? = null
    }
}
