package com.example.chamtn2025cs.utils_qm2025_ot_tln

/**
 * Data class to represent a circle point with position and color.
 *
 * @param x The x-coordinate of the circle point.
 * @param y The y-coordinate of the circle point.
 * @param color The color name of the circle.
 */
data class CirclePoint(
    var x: Int,
    val y: Int,
    val color: String
)
