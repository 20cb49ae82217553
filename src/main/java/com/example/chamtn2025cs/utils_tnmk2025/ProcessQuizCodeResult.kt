/*
 * Carries the input image, the code string and source-space marker points.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Mat

data class ProcessQuizCodeResult(val processedImage: Mat, val result: String, val transformedPoints:List<CirclePoint>)
