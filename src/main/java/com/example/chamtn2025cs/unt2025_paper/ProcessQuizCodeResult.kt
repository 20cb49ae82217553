package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Mat

/**
 * Result of reading one code block: the input image, the read string, and the markers in
 * source-photo coordinates.
 */
data class ProcessQuizCodeResult(
    val processedImage: Mat, // Ảnh đã xử lý (mat)
    val result: String, //Chuỗi kết quả (SBD & mã đề & đáp án)
    val transformedPoints: List<CirclePoint> // Danh sách tọa độ CirclePoint đã biến đổi
)
