/*
 * Shows each Student as a row with their student number and name. It reuses convertView when one
 * is given, but calls findViewById again on every bind because it keeps no view holder.
 */
package com.example.chamtn2025cs.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.model.Student

class StudentsAdapter(context: Context, students: ArrayList<Student>) : ArrayAdapter<Student>(context, 0, students) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_student, parent, false)
        val item = getItem(position)
        val tvStudentSBD = v.findViewById<TextView>(R.id.tvStudentSBD)
        val tvStudentName = v.findViewById<TextView>(R.id.tvStudentName)
        // If getItem returns null, both text views are set to null and appear empty.
        tvStudentSBD.text = item?.studentNumber
        tvStudentName.text = item?.name
        return v
    }
}
