package com.example.chamtn2025cs.utils_qm2025_ot_tln

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Pairs the cropped Mat with where its top-left corner sat in the source image.
 */
data class CroppedImageResult(
        val croppedImage: Mat,           // ảnh cắt sau khi xử lý
        val topLefPoint: Point           // tọa độ TOP_LEFT trong ảnh gốc
    )
