/*
 * Carries the image, the joined quiz code, and the detected digit centres mapped back through the
 * inverse transform.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat

data class ProcessQuizCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
