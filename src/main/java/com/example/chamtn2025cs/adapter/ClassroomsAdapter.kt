/*
 * Renders each Classroom of a fixed list as a row inflated from classroom_item, filling in its
 * name, date and number of students. The list is handed to ArrayAdapter at construction, and
 * ArrayAdapter then answers the count and getItem.
 */
package com.example.chamtn2025cs.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.model.Classroom

class ClassroomsAdapter(context: Context, classrooms: List<Classroom>) :
    ArrayAdapter<Classroom>(context, 0, classrooms) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // A row is inflated only when the list view offers no recycled row; otherwise the offered
        // row is reused and its three text views are overwritten.
        if (convertView == null) {
            convertView =
                LayoutInflater.from(context).inflate(R.layout.classroom_item, parent, false)
        }
        val item = getItem(position)

        val tvName = convertView!!.findViewById<TextView>(R.id.tvName)
        val tvDate = convertView.findViewById<TextView>(R.id.tvDate)
        val tvNumOfStudents = convertView.findViewById<TextView>(R.id.tvNumOfStudents)

        tvName.text = if (item != null) item.name else null
        tvDate.text = if (item != null) item.date else null
        tvNumOfStudents.text = "Số học sinh: " + if (item != null) item.numberOfStudents else null
        return convertView
    }
}
