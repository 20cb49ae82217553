/*
 * Integer pixel position plus a color name that drawPointOnLargeImage maps to a circle color.
 */
package com.example.chamtn2025cs.utils_azota2025

data class CirclePoint(
    var x: Int,
    val y: Int,
    val color: String
)
