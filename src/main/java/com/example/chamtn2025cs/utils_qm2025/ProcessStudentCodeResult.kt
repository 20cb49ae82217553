/*
 * Carries the input image, the decoded code string and the mapped bubble centres.
 */
package com.example.chamtn2025cs.utils_qm2025

import org.opencv.core.Mat

data class ProcessStudentCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
