/*
 * Returned by processQuizCodeImage2025: input image, joined code string, mapped marker points.
 */
package com.example.chamtn2025cs.utils_qm2025

import org.opencv.core.Mat

data class ProcessQuizCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
