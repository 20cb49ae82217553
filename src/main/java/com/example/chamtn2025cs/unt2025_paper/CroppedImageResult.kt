package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Cropped image together with the top-left corner where the crop was taken.
 */
data class CroppedImageResult(
    val croppedImage: Mat,
    val topLefPoint: Point  // Góc trên bên trái của ảnh cắt
)
