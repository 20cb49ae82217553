/*
 * Links a sheet id with its drawable resource ID and display label.
 */
package com.example.chamtn2025cs.model

data class SheetResource(
    val id:Int,
    val drawableRes: Int,
    val label: String,
)
