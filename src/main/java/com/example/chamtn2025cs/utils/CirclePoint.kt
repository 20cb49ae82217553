/*
 * Pairs integer coordinates with a colour string; only x can be reassigned.
 */
package com.example.chamtn2025cs.utils

data class CirclePoint(var x: Int, val y: Int, val color: String)
