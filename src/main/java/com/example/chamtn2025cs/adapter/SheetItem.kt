/*
 * Pairs a drawable resource id with a display name for one selectable sheet.
 */
package com.example.chamtn2025cs.adapter

data class SheetItem(
    val imageRes: Int,
    val name: String
)
