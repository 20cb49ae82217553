package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Warps a quadrilateral region of an image onto an upright rectangle.
 */
class PerspectiveTransformPaperQM6Horizon2025 {

    /**
     * Corners must be passed clockwise from top left, matching the order of dstPoints.
     */
    fun getPerspectiveTransformPaper(image: Mat, topLeft: Point, topRight: Point, bottomRight: Point, bottomLeft: Point
    ): PerspectiveTransformResult {
        val srcPoints = MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft)

        // Tính chiều rộng và chiều cao của hình cần cắt
        val rectWidth = maxOf((topRight.x - topLeft.x), (bottomRight.x - bottomLeft.x))
        val rectHeight = maxOf((bottomLeft.y - topLeft.y), (bottomRight.y - topRight.y))

        // Tọa độ hình dạng mới của vùng chữ nhật trong tọa độ đích
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(rectWidth - 1.0, 0.0),
            Point(rectWidth - 1.0, rectHeight - 1.0),
            Point(0.0, rectHeight - 1.0)
        )

        // Lấy ma trận biến đổi từ tứ giác sang chữ nhật hoàn chỉnh
        val matrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints)

        // Áp dụng ma trận biến đổi vào ảnh
        val warpedMat = Mat()
        // The output size is the rectangle's width and height, so the last pixel row and column
        // sit at width - 1 and height - 1, matching dstPoints.
        Imgproc.warpPerspective(image, warpedMat, matrix, Size(rectWidth, rectHeight))

        // Hiển thị ảnh sau khi biến đổi
        val displayImage = GradeUtilsQMHorizon2025.matToBitmap(warpedMat)

        // The matrix maps source image coordinates to warped ones.
        return PerspectiveTransformResult(warpedMat, matrix)
    }

}
