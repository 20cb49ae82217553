/*
 * Pairs integer pixel coordinates with a color string; only x is reassignable.
 */
package com.example.chamtn2025cs.utils_tnmk2025

data class CirclePoint(var x: Int, val y: Int, val color: String)
