/*
 * Bundles an image, a decoded code string and marked circle points.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Mat

data class ProcessStudentCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: MutableList<CirclePoint>)
