/*
 * Pairs a warped region image with its optional transform matrix.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat

data class PerspectiveTransformResult(
    val warpedImage: Mat,
    val transformMatrix: Mat?
)
