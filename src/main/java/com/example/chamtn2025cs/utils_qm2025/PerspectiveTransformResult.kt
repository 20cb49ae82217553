/*
 * Pairs the warped sheet image with the perspective matrix that produced it.
 */
package com.example.chamtn2025cs.utils_qm2025

import org.opencv.core.Mat

data class PerspectiveTransformResult(
    val warpedImage: Mat,
    val transformMatrix: Mat?
)
