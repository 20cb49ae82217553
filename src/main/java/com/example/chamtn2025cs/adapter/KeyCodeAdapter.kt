/*
 * Shows KeyCode names in a spinner-style control, both in the selected view and in the drop-down
 * rows, using key_code_item. No list is passed to ArrayAdapter, so the adapter starts empty and
 * items appear only after they are added through ArrayAdapter's add methods. Each inflated row
 * keeps a ViewHolder in its tag, so recycled rows skip findViewById.
 */
package com.example.chamtn2025cs.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.model.KeyCode

class KeyCodeAdapter(mContext: Context) : ArrayAdapter<KeyCode?>(
    mContext, 0
) {
    private val layoutInflater: LayoutInflater


    init {
        layoutInflater = LayoutInflater.from(mContext)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        // A fresh row gets a new holder stored in its tag; a recycled row is expected to come from
        // this adapter so that the cast to ViewHolder holds.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = layoutInflater.inflate(R.layout.key_code_item, parent, false)
            holder.tvCode = convertView.findViewById(android.R.id.text1)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val code = getItem(position)
        // A null item throws here, so every added KeyCode must be non-null.
        holder.tvCode.text = code!!.name


        return convertView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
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
        holder.tvCode.text = item!!.name


        return convertView
    }

    private class ViewHolder {
        lateinit var tvCode: TextView
    }
}
