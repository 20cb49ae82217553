package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat

/**
 * Result class for quiz code image processing
 *
 * @property processedImage Processed image as a Mat
 * @property result String representation of student QUIZ CODE
 * @property transformedPoints List of CirclePoint objects representing marked positions
 */
data class ProcessQuizCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
