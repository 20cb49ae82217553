/*
 * Holds a warped image together with the optional perspective matrix used to produce it.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Mat

data class PerspectiveTransformResult(
    val warpedImage: Mat,
    val transformMatrix: Mat?
)
