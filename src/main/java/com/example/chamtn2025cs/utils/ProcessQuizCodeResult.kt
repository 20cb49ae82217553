/*
 * Holds a decoded digit string, its source image and the marker points.
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Mat

data class ProcessQuizCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
