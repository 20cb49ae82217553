/*
 * Shows each KeyP1 answer-key entry as a row with its question number and four radio buttons, and
 * writes the user's choice back into that entry. getView reuses recycled rows through a ViewHolder
 * kept in the view's tag. It sets the checked button from item.answer while mIsProgress is true.
 * It then installs a listener that changes item.answer only while the flag is false, so the checks
 * made during binding never write back. Answers 0 to 3 map to A to D, and any other value leaves
 * every button unchecked.
 */
package com.example.chamtn2025cs.quiz2025

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioGroup
import android.widget.TextView
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.model.KeyP1

class KeysOfCodeP1Adapter(context: Context, listKeyP1s: ArrayList<KeyP1>) :
    ArrayAdapter<KeyP1>(context, 0, listKeyP1s) {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * While true, the radio listener ignores callbacks, because clearCheck and check in getView
     * fire the listener still attached from the row's previous item.
     */
    private var mIsProgress = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_key_p1, parent, false)
            viewHolder = ViewHolder()
            viewHolder.tvQuestionNO = convertView.findViewById(R.id.tvQuestionNO)
            viewHolder.radioGroup = convertView.findViewById(R.id.radioGroup)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.getTag() as ViewHolder
        }
        // Get the data item for this position
        val item = getItem(position)
        if (item != null) {
            // questionNumber is zero-based, so 0 is shown as "1".
            viewHolder.tvQuestionNO.text = (item.questionNumber + 1).toString()
            mIsProgress = true
            // Removes the selection left by whatever item this recycled row showed before; the
            // flag set above keeps that callback from changing the old item.
            viewHolder.radioGroup.clearCheck()
            when (item.answer) {
                0 -> viewHolder.radioGroup.check(R.id.rdbA)
                1 -> viewHolder.radioGroup.check(R.id.rdbB)
                2 -> viewHolder.radioGroup.check(R.id.rdbC)
                3 -> viewHolder.radioGroup.check(R.id.rdbD)
            }
            mIsProgress = false
            // Replaces the previous binding's listener so changes go to the item now shown; it is
            // attached only after the flag is cleared, so only user taps reach it.
            viewHolder.radioGroup.setOnCheckedChangeListener { group, checkId ->
                if (!mIsProgress) {
                    // An id outside the four buttons, such as -1 from a cleared group, leaves
                    // item.answer unchanged.
                    when (checkId) {
                        R.id.rdbA -> item.answer = 0
                        R.id.rdbB -> item.answer = 1
                        R.id.rdbC -> item.answer = 2
                        R.id.rdbD -> item.answer = 3
                    }
                }
            }
        }
        // Return the completed view to render on screen
        return convertView
    }


    private class ViewHolder {
        lateinit var tvQuestionNO: TextView
        lateinit var radioGroup: RadioGroup
    }
}
