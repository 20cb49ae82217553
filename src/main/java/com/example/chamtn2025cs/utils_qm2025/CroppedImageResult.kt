package com.example.chamtn2025cs.utils_qm2025

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * topLefPoint maps coordinates in croppedImage back to the source image.
 */
data class CroppedImageResult(
    val croppedImage: Mat,// Ảnh đã crop (Mat của OpenCV)
    val topLefPoint: Point// Điểm trên bên trái vùng crop (trong hệ tọa độ gốc)
)
