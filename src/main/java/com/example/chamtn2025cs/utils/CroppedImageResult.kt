package com.example.chamtn2025cs.utils

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Offset of the cropped region in the source image, (0, 0) when no crop was made.
 */
data class CroppedImageResult(
    val croppedImage: Mat,
    val topLefPoint:Point // Góc trên bên trái của vùng cắt trong ảnh gốc
)
