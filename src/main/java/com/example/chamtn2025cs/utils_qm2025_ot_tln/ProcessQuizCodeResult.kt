/*
 * Holds one quiz-code read: the processed Mat, the decoded string and the circle points found on
 * that image.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

import org.opencv.core.Mat

data class ProcessQuizCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
