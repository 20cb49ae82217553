/*
 * Shows each KeyP2 entry as a row with a sub-question label and true/false radio buttons, and
 * stores the user's choice in the entry's Boolean answer. The binding follows the same order as
 * the part 1 adapter. Rows are recycled through a ViewHolder. The group is cleared and set from
 * item.answer while mIsProgress suppresses the listener. A fresh listener then writes later taps
 * back to the item now shown.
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
import com.example.chamtn2025cs.model.KeyP2

class KeysOfCodeP2Adapter(context: Context, listKeyP2s: ArrayList<KeyP2>) :
    ArrayAdapter<KeyP2>(context, 0, listKeyP2s) {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    private var mIsProgress = false
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_key_p2, parent, false)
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
            // Four consecutive questionNumbers form one question, labelled a to d by adding 97 to
            // the remainder; for example 5 gives 5/4+1 = 2 and 5%4+97 = 98, so "2b".
            viewHolder.tvQuestionNO.text = (item.questionNumber / 4 + 1).toString() + (item.questionNumber % 4 + 97).toChar()
            mIsProgress = true
            viewHolder.radioGroup.clearCheck()
            // Because answer is a Boolean, one of the two buttons is always checked once binding
            // ends.
            if (item.answer) {
                viewHolder.radioGroup.check(R.id.rdbT)
            } else {
                viewHolder.radioGroup.check(R.id.rdbF)
            }
            mIsProgress = false
            // Any checked id other than rdbT, including rdbF, stores false.
            viewHolder.radioGroup.setOnCheckedChangeListener { group, checkId -> if (!mIsProgress) item.answer = checkId == R.id.rdbT }
        }
        // Return the completed view to render on screen
        return convertView
    }

    private class ViewHolder {
        lateinit var tvQuestionNO: TextView
        lateinit var radioGroup: RadioGroup
    }
}
