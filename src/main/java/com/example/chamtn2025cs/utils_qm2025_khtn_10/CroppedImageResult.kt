package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Pairs a cropped Mat with topLefPoint, where the crop sits within the image it was cut from.
 */
data class CroppedImageResult(
    val croppedImage: Mat,
    val topLefPoint: Point // Top-left point (x, y) of the cropped region
)
