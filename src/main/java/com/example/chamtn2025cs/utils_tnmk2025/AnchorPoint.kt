/*
 * Holds an integer identifier with its x and y coordinates as doubles.
 */
package com.example.chamtn2025cs.utils_tnmk2025

data class AnchorPoint(
    val id: Int,
    val x: Double,
    val y: Double
)
