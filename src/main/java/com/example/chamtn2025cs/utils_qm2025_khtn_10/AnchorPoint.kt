/*
 * Pairs an integer id with double-precision x and y coordinates.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

data class AnchorPoint (
    val id: Int,
    val x: Double,
    val y:Double
)
