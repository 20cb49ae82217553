package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.checkFillQMSBD
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.createThresh
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImageWriteAzota2025 {

    /**
     * Identical to ProcessStudentCodeImageAzota2025, same ratios and checker; returns a
     * 6-character code with "_" for unreadable columns.
     */
    fun processStudentCodeImage(
        image: Mat,
        transformMatrix: Mat?
    ): ProcessStudentCodeResult {
        // Result unused.
        matToBitmap(image)
        // Cắt vùng SBD, bỏ phần lề
        val SBDSubmat = image.submat(Rect(
            (image.width() * 0.05518541797611565).toInt(), // x
            (image.height() * 0.04546552974073946).toInt(), // y
            (image.width() - image.width() * 0.05518541797611565 - image.width() * 0.2827571757804316).toInt(), // width
            (image.height() - image.height() * 0.04546552974073946 - image.height() * 0.04546552974073946).toInt() // height
        ))
        // Chuyển sang ảnh đen trắng
        val threshSubmat = createThresh(SBDSubmat)
        matToBitmap(threshSubmat)
        // Chia ROI thành 10 dòng và 6 cột
        val s = StringBuilder()
        // Grid dimensions are taken from the thresholded crop.
        val rows = threshSubmat.rows()
        val cols = threshSubmat.cols()
        // Double division spreads the remainder; e.g. 305 rows gives 30.5 per cell, rects 30 high.
        val cellHeight = rows.toDouble() / 10 // Chiều cao mỗi ô
        val cellWidth = cols.toDouble() / 6  // Chiều rộng mỗi ô

        val circles = mutableListOf<CirclePoint>() // Lưu các tọa độ hình tròn

        for (colIndex in 0 until 6) {
            // Ten regions per column in top-to-bottom order, so the index returned is the digit.
            val regions = mutableListOf<Rect>()
            for (rowIndex in 0 until 10) {
                val region = Rect(
                    (colIndex * cellWidth).toInt(),          // Vị trí trục x
                    (rowIndex * cellHeight).toInt(),         // Vị trí trục y
                    cellWidth.toInt(),                 // Chiều rộng của ô
                    cellHeight.toInt()                 // Chiều cao của ô
                )
                regions.add(region)
            }
            // Hàm xử lý từng vùng con
            val filledLabelIndex = checkFillQMSBD(
                rows = regions,
                thresh = threshSubmat,
            )
            // Keeps the output at six characters even for blank or doubly marked columns.
            if (filledLabelIndex == -1 || filledLabelIndex == -2) s.append("_") // Không có ô được tô hoặc tô quá nhiều
            else if (filledLabelIndex != -1) {
                s.append("$filledLabelIndex") // Số được tô
                // Adds the crop offset so the point matches the full image before the inverse
                // transform.
                val center = Point(
                    (colIndex * cellWidth) + (image.width() * 0.05518541797611565) + (0.5 * cellWidth), // Tâm theo trục x
                    (image.height() * 0.04546552974073946) + (filledLabelIndex * cellHeight) + (0.5 * cellHeight)   // Tâm theo trục y
                )
                circles.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Green"))
            }
        }

        return ProcessStudentCodeResult(
            processedImage = image,
            result = s.toString(),
            transformedPoints = convertCirclePointsToOriginalImageSpace(
                circles,
                transformMatrix
            )
        )
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circles: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Tạo ma trận nghịch đảo của ma trận chuyển đổi
        val inverseTransformMatrix = Mat()
        // Needs a non-null, invertible matrix mapping original to processed space.
        Core.invert(transformMatrix, inverseTransformMatrix)

        return circles.map { circle ->

            val srcPoint32f = MatOfPoint2f(
                Point(
                    circle.x.toDouble(),
                    circle.y.toDouble()
                )
            )

            val dstPoint = MatOfPoint2f()
            Core.perspectiveTransform(srcPoint32f, dstPoint, inverseTransformMatrix)

            // One input point, so one output point.
            val transformedPoint = dstPoint.toArray()[0]
            CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circle.color)
        }
    }
}
