package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.checkFillQMSBDA5
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.createThresh
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImageA5Azota2025 {

    /**
     * Reads a 6-digit code from a 10-row by 6-column bubble grid; each column yields one digit, or
     * "_" when checkFillQMSBDA5 returns -1 or -2.
     */
    fun processStudentCodeImage(
        image: Mat,
        transformMatrix: Mat?
    ): ProcessStudentCodeResult {
        // Return value is discarded, so this conversion has no effect on the result.
        matToBitmap(image)
        // Cắt vùng SBD, bỏ phần lề
        val SBDSubmat = image.submat(Rect(
            (image.width() * 0.06392380952380952).toInt(),
            (image.height() * 0.04639332024662004).toInt(),
            (image.width() - image.width() * 0.06392380952380952 - image.width() * 0.19131428571428571).toInt(),
            (image.height() - image.height() * 0.04639332024662004 - image.height() * 0.04639332024662004).toInt()
        ))
        // Chuyển sang ảnh đen trắng
        val threshSubmat = createThresh(SBDSubmat)
        matToBitmap(threshSubmat)
        // Chia ROI thành 10 dòng và 6 cột
        val s = StringBuilder()
        // Rows and cols come from the cropped, thresholded submat, not the full image, so cell
        // sizes are relative to the crop.
        val rows = threshSubmat.rows()
        val cols = threshSubmat.cols()
        // Fractional cell size keeps rounding error from piling up across rows; each Rect
        // truncates on its own, e.g. 305 rows gives 30.5, so row 3 starts at 91.
        val cellHeight = rows.toDouble() / 10 // Chiều cao mỗi ô
        val cellWidth = cols.toDouble() / 6  // Chiều rộng mỗi ô

        val circles = mutableListOf<CirclePoint>() // Lưu các tọa độ hình tròn

        // Xử lý từng cột
        for (colIndex in 0 until 6) {
            // Regions are listed top to bottom, so the returned index is the digit 0-9.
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
            val filledLabelIndex = checkFillQMSBDA5(
                rows = regions,
                thresh = threshSubmat,
            )
            // An empty or over-filled column still takes one character, so the result always has
            // length 6.
            if (filledLabelIndex == -1 || filledLabelIndex == -2) s.append("_") // Không có ô được tô hoặc tô quá nhiều
            else if (filledLabelIndex != -1) {
                s.append("$filledLabelIndex") // Số được tô
                // Adds the crop offset back so the centre lies in full-image coordinates, which
                // are what the inverse transform expects.
                val center = Point(
                    (colIndex * cellWidth) + (image.width() * 0.06392380952380952) + (0.5 * cellWidth), // Tâm theo trục x
                    (image.height() * 0.04639332024662004) + (filledLabelIndex * cellHeight) + (0.5 * cellHeight)   // Tâm theo trục y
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
        // Fails if transformMatrix is null or singular; it must map original to processed space
        // for its inverse to map back.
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

            // One point in gives one point out, so index 0 is always present.
            val transformedPoint = dstPoint.toArray()[0]
            CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circle.color)
        }
    }
}
