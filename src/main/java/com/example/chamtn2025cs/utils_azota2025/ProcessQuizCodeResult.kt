/*
 * Pairs a processed image with its result text and a list of circle points.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Mat

data class ProcessQuizCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
