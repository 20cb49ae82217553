/*
 * Holds integer x and y coordinates with a color string; only x can be reassigned.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

data class CirclePoint(
    var x: Int,
    val y: Int,
    val color: String
)
