/*
 * Shows string items in the selected view and in the drop-down list of a spinner-style control
 * through key_code_item's text1 view, starting with no items until callers add them. Each row is
 * inflated once and then recycled, with its ViewHolder read back from the tag.
 */
package com.example.chamtn2025cs.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.chamtn2025cs.R

class ReportQuizCodeAdapter(mContext: Context) : ArrayAdapter<String?>(
    mContext, 0
) {
    private val layoutInflater: LayoutInflater


    init {
        layoutInflater = LayoutInflater.from(mContext)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        // The holder and the tag are set together, so a row this adapter created always carries a
        // ViewHolder when it comes back for reuse.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = layoutInflater.inflate(R.layout.key_code_item, parent, false)
            holder.tvCode = convertView.findViewById(android.R.id.text1)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val code = getItem(position)
        // The item text is assigned as-is; the !! makes a null entry throw instead of showing a
        // blank row.
        holder.tvCode.text = code!!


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
        holder.tvCode.text = item!!


        return convertView
    }

    private class ViewHolder {
        lateinit var tvCode: TextView
    }
}
