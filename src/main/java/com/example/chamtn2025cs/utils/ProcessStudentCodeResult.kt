/*
 * Holds the cropped image, the decoded digit string and the centres of the marked cells.
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Mat

data class ProcessStudentCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint>
)
