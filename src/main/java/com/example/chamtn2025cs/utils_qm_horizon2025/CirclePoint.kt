/*
 * Holds an integer position with a colour string; only x can change.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

data class CirclePoint(var x: Int, val y: Int, val color: String)
