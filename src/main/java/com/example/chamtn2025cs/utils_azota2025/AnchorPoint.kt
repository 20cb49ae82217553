/*
 * Holds one numbered point with double-precision x and y coordinates.
 */
package com.example.chamtn2025cs.utils_azota2025

data class AnchorPoint(val id: Int, val x: Double, val y: Double)
