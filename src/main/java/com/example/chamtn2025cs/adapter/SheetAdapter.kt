/*
 * Shows a fixed list of SheetItem rows in a RecyclerView, each with an image and a name. Pressing
 * a row's button passes that row's item to the onSelect callback, so the caller handles what
 * selecting a sheet means.
 */
package com.example.chamtn2025cs.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.chamtn2025cs.R

class SheetAdapter(
    private val items: List<SheetItem>,
    private val onSelect: (SheetItem) -> Unit
) : RecyclerView.Adapter<SheetAdapter.SheetViewHolder>() {

    inner class SheetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgSheet: ImageView = view.findViewById(R.id.imgSheet)
        val txtSheetName: TextView = view.findViewById(R.id.txtSheetName)
        val btnSelect: Button = view.findViewById(R.id.btnSelect)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SheetViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sheet, parent, false)
        return SheetViewHolder(view)
    }

    override fun onBindViewHolder(holder: SheetViewHolder, position: Int) {
        val item = items[position]

        holder.imgSheet.setImageResource(item.imageRes)
        holder.txtSheetName.text = item.name

        // The listener is set again on every bind so that a recycled holder reports the item it
        // now shows, not the one it showed before.
        holder.btnSelect.setOnClickListener {
            onSelect(item)
        }
    }

    override fun getItemCount(): Int = items.size
}
