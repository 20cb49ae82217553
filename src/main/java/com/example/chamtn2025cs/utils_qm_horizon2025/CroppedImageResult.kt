/*
 * Holds a cropped OpenCV image together with its topLefPoint.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat
import org.opencv.core.Point

data class CroppedImageResult(
    val croppedImage: Mat,
    val topLefPoint: Point,
)
