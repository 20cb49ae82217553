/*
 * Holds an integer id paired with a double-precision x, y position.
 */
package com.example.chamtn2025cs.utils_qm2025

data class AnchorPoint(
    val id: Int,
    val x: Double,
    val y: Double
)
