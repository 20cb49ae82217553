/*
 * Bundles an image, a recognised string and a list of CirclePoint markers returned together.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat

data class ProcessStudentCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
