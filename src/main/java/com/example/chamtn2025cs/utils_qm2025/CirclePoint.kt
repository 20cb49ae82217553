package com.example.chamtn2025cs.utils_qm2025

/**
 * Only x is mutable, so a point can be shifted horizontally after creation.
 */
data class CirclePoint(
    var x: Int,// Tọa độ X của điểm
    val y: Int,// Tọa độ Y của điểm
    val color: String// Màu của điểm (vd: "Red", "Green", "Orange", "Yellow"...)
)
