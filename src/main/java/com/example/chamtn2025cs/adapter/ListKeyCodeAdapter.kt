/*
 * Lists the names from the given KeyCode list, one list_keys_item row each, reusing recycled rows
 * instead of inflating new ones.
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

class ListKeyCodeAdapter(context: Context, listKeys: ArrayList<KeyCode>) : ArrayAdapter<KeyCode?>(
    context, 0, listKeys
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView =
                LayoutInflater.from(context).inflate(R.layout.list_keys_item, parent, false)
        }
        val item = getItem(position)

        val tvCode = convertView!!.findViewById<TextView>(R.id.tvCode)

        // A null entry in listKeys leaves the row's text empty rather than failing.
        tvCode.text = if (item != null) item.name else null

        return convertView
    }
}
