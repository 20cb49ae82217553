/*
 * Pairs an OpenCV Mat with a Point stored as topLefPoint.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Mat
import org.opencv.core.Point

data class CroppedImageResult(
    val croppedImage: Mat,
    val topLefPoint: Point
)
