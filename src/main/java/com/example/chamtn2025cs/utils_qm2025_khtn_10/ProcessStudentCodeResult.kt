/*
 * Holds the image, decoded code string and mapped bubble centre points.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat

data class ProcessStudentCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
