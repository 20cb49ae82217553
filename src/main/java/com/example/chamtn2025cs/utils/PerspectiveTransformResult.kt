/*
 * Bundles a warped image with the matrix that warped it.
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Mat

data class PerspectiveTransformResult(
    val warpedImage: Mat,
    val transformMatrix: Mat?
)
