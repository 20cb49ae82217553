/*
 * Holds a warped image together with an optional transform matrix.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Mat

data class PerspectiveTransformResult(
    val warpedImage: Mat,
    val transformMatrix: Mat?
)
