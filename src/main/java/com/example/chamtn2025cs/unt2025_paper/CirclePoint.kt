/*
 * Pixel position plus colour name for one circle; only x is mutable.
 */
package com.example.chamtn2025cs.unt2025_paper

data class CirclePoint(var x: Int, val y: Int, val color: String)
