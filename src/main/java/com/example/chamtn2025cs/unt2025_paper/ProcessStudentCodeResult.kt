package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Mat

data class ProcessStudentCodeResult(
    val processedImage: Mat,
    val result: String,
    val transformedPoints: List<CirclePoint> // ⚡ điểm tô trên ảnh gốc
)
