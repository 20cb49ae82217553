/*
 * Shows each Quiz as a list row with its name, date, question counts for the three parts, a label
 * for its answer-sheet form and a visibility flag tied to hasStdCode. Recycled rows are reused,
 * but the five TextViews are looked up with findViewById on every call, since there is no
 * ViewHolder. Every field is read through null checks on item, so a null item still yields a row.
 */
package com.example.chamtn2025cs.quiz2025

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.model.Form
import com.example.chamtn2025cs.model.Quiz

class QuizzesAdapter(context: Context, quizzes: List<Quiz>) :
    ArrayAdapter<Quiz>(context, 0, quizzes) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Check if an existing view is being reused, otherwise inflate the view
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.quiz_item, parent, false)
        }
        // Get the data item for this position
        val item = getItem(position)

        val tvName = convertView!!.findViewById<TextView>(R.id.tvName)
        val tvDate = convertView.findViewById<TextView>(R.id.tvDate)
        val tvForm = convertView.findViewById<TextView>(R.id.tvForm)
        val tvNumQuestions = convertView.findViewById<TextView>(R.id.tvNumQuestions)
        val tvScanSdt = convertView.findViewById<TextView>(R.id.tvScanSdt)
        // form is compared below with Form ordinals, so it is stored as a number; a null item
        // gives null here, which falls to the default label.
        val formItem = if (item != null) item.form else null

        tvName.text = item?.name
        tvDate.text = item?.date
        var numOfQuestionsPart2: Int? = null
        if (item != null) {
            // Part 2 is counted in sub-items, four per question, matching the grouping in
            // KeysOfCodeP2Adapter; integer division turns 16 into 4, and 18 also into 4.
            numOfQuestionsPart2 = item.numberOfQuestionPart2 / 4
        }
        var numCauPhan1: Int? = null
        if (item != null) {
            numCauPhan1 = item.numberOfQuestionPart1
        }
        var numCauPhan3: Int? = null
        if (item != null) {
            numCauPhan3 = item.numberOfQuestionPart3
        }
        // Counts are listed in part order 1, 2, 3 and separated by semicolons, for example "Số
        // câu: 40; 4; 6".
        tvNumQuestions.text = "Số câu: " + numCauPhan1 + "; " + numOfQuestionsPart2 + "; " + numCauPhan3
        // The mapping depends on each Form constant's ordinal, so reordering the Form enum changes
        // which label a stored quiz gets; unmatched values and null show R.string.A5_50.
        val resStr = when (formItem) {
            Form.A4_TN2025_QM.ordinal -> R.string.A4_TN2025_QM
            Form.A4_TN2025_BGD.ordinal -> R.string.A4_TN2025_BGD
            Form.A4_TN2025_TNMK.ordinal -> R.string.A4_TN2025_TNMK
            Form.A4_TN2025_AZOTA.ordinal -> R.string.A4_TN2025_AZOTA
            Form.A5_TN2025_AZOTA.ordinal -> R.string.A5_TN2025_AZOTA
            Form.A4_TNTL_2025_AZOTA.ordinal -> R.string.A4_TNTL_AZOTA_2025
            Form.QM_2025_TOAN.ordinal -> R.string.QM_2025_TOAN
            Form.QM_2025_LY_HOA_SINH_DIA.ordinal -> R.string.QM_2025_LY_HOA_SINH_DIA
            Form.QM_2025_SU_GDCD_CONGNGHE_TIN.ordinal -> R.string.QM_2025_SU_GDCD_CONGNGHE_TIN
            Form.QM_2025_NGOAI_NGU.ordinal -> R.string.QM_2025_NGOAI_NGU
            Form.QM_2025_KHTN_10.ordinal -> R.string.QM_2025_KHTN_10
            Form.QM_2025_HSG_30_10_10.ordinal -> R.string.QM_2025_HSG_30_10_10
            Form.QM_2025_HSG_30_20_00.ordinal -> R.string.QM_2025_HSG_30_20_00
            Form.A4_UNT_2025.ordinal -> R.string.UNT_2025_A4
            Form.A4_UNT_NOSBD_2025.ordinal -> R.string.A4_UNT_NOSBD_2025
            Form.UNT_2025_NGANG.ordinal -> R.string.UNT_2025_NGANG
            Form.QM_2025_OT_TLN.ordinal -> R.string.QM_2025_OT_TLN
            else -> R.string.A5_50
        }
        tvForm.setText(resStr)
        // Only a value of exactly 1 shows the view; GONE also removes its space from the row.
        tvScanSdt.visibility = if (item != null && item.hasStdCode == 1) View.VISIBLE else View.GONE
        // Return the completed view to render on screen
        return convertView
    }
}
