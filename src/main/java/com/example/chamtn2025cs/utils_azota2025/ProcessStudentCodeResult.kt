/*
 * Holds the six-character code (one digit or "_" per column) and the filled-bubble centres mapped
 * back to original-image coordinates.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Mat

data class ProcessStudentCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
