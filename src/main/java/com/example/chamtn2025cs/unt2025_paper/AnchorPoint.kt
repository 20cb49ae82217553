package com.example.chamtn2025cs.unt2025_paper

/**
 * Reference point with a numeric id and real-valued coordinates.
 */
data class AnchorPoint(
    val id: Int,
    val x: Double,  // tọa độ x
    val y: Double   // tọa độ y
)
