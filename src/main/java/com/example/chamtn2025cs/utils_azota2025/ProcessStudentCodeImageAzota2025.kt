package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.checkFillQMSBD
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.createThresh
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImageAzota2025 {

    /**
     * Same grid reading as the A5 variant but with this sheet's margin ratios and checkFillQMSBD;
     * output is always 6 characters, "_" for empty or multiple marks.
     */
    fun processStudentCodeImage(
        image: Mat,
        transformMatrix: Mat?
    ): ProcessStudentCodeResult {
        // Return value is discarded here.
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
        // Cell sizes come from the crop, so the centre below must add the crop origin back.
        val rows = threshSubmat.rows()
        val cols = threshSubmat.cols()
        // Kept as doubles so truncation happens per Rect; with 610 rows each cell is 61.0 and row
        // 9 starts at 549.
        val cellHeight = rows.toDouble() / 10 // Chiều cao mỗi ô
        val cellWidth = cols.toDouble() / 6  // Chiều rộng mỗi ô

        val circles = mutableListOf<CirclePoint>() // Lưu các tọa độ hình tròn

        // Xử lý từng cột
        for (colIndex in 0 until 6) {
            // Ordered top to bottom so the returned index equals the digit.
            val regions = mutableListOf<Rect>()
            for (rowIndex in 0 until 10) {
                // Tạo vùng con (Rect) cho từng ô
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
            // Every column appends exactly one character, keeping digit positions aligned.
            if (filledLabelIndex == -1 || filledLabelIndex == -2) s.append("_") // Không có ô được tô hoặc tô quá nhiều
            else if (filledLabelIndex != -1) {
                s.append("$filledLabelIndex") // Số được tô
                // Centre of the chosen cell, shifted by the crop's x and y offsets into full-image
                // space.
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

    // Hàm phụ trợ để chuyển đổi các điểm từ không gian ảnh đã xử lý về ảnh gốc
    private fun convertCirclePointsToOriginalImageSpace(
        circles: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Tạo ma trận nghịch đảo của ma trận chuyển đổi
        val inverseTransformMatrix = Mat()
        // The inverse takes the points back into the original photo; a null or singular matrix
        // cannot be inverted.
        Core.invert(transformMatrix, inverseTransformMatrix)

        // Chuyển đổi từng điểm
        return circles.map { circle ->

            val srcPoint32f = MatOfPoint2f(
                Point(
                    circle.x.toDouble(),
                    circle.y.toDouble()
                )
            )

            val dstPoint = MatOfPoint2f()
            Core.perspectiveTransform(srcPoint32f, dstPoint, inverseTransformMatrix)

            // perspectiveTransform returns one point per input point, so [0] always exists.
            val transformedPoint = dstPoint.toArray()[0]
            CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circle.color)
        }
    }
}
