/*
 * Displays string items in both the closed view and the drop-down view of a spinner-style control,
 * reusing key_code_item and its text1 view. It starts empty, and callers fill it through
 * ArrayAdapter's add methods. Both view methods share the same inflate-or-recycle logic, with a
 * ViewHolder cached in each row's tag.
 */
package com.example.chamtn2025cs.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.chamtn2025cs.R

class ReportQuestionNumberAdapter(mContext: Context) : ArrayAdapter<String?>(
    mContext, 0
) {
    private val layoutInflater: LayoutInflater


    init {
        layoutInflater = LayoutInflater.from(mContext)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        // Only a newly inflated row runs findViewById; later reuses read the holder back from the
        // tag.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = layoutInflater.inflate(R.layout.key_code_item, parent, false)
            holder.tvCode = convertView.findViewById(android.R.id.text1)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val code = getItem(position)
        // Formatting with %s copies the string unchanged, so "12" shows as "12"; a null item
        // throws at the !! instead.
        holder.tvCode.text = String.format("%s", code!!)


        return convertView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            holder = ViewHolder()
            convertView = layoutInflater.inflate(R.layout.key_code_item, parent, false)
            holder.tvCode = convertView.findViewById(android.R.id.text1)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)
        holder.tvCode.text = String.format("%s", item!!)


        return convertView
    }

    private class ViewHolder {
        lateinit var tvCode: TextView
    }
}
