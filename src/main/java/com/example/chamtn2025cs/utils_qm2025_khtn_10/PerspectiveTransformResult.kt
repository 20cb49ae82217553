/*
 * Pairs a warped image with an optional transform matrix so both can be returned together.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat

data class PerspectiveTransformResult(
    val warpedImage: Mat,
    val transformMatrix: Mat?
)
