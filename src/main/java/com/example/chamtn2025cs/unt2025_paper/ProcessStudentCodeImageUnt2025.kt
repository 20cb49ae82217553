/*
 * Reads a six-digit student number by cropping the sheet with fixed margin fractions, thresholding
 * the crop, and splitting it into a grid of 6 columns by 10 rows. GradeUtilsUnt2025.checkFillQMSBD
 * gives a row index per column, and that index becomes one digit. A read digit also adds a green
 * CirclePoint at its cell centre. The points are mapped through the inverse of transformMatrix,
 * and the result holds the input image, the digit string and those points.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImageUnt2025 {
    fun processStudentCodeImage(image: Mat, transformMatrix: Mat?): ProcessStudentCodeResult {
        GradeUtilsUnt2025.matToBitmap(image)
        // The margins scale with the image size, and the crop Rect truncates them to Int.
        val leftMargin = (0.09017941454202077 * image.width())
        val rightMargin = (0.12293437204910292 * image.width())
        val topMargin = (0.038457544394060024 * image.height())
        val bottomMargin = (0.1922877219703001 * image.height())
        val width = image.width() - leftMargin - rightMargin
        val height = image.height() - topMargin - bottomMargin
        val roi = Rect(leftMargin.toInt(), topMargin.toInt(), width.toInt(), height.toInt())
        val matForCrop = image.submat(roi)
        val thresh = GradeUtilsUnt2025.createThresh(matForCrop)
        GradeUtilsUnt2025.matToBitmap(thresh)

        // With six columns and ten rows, each column is one digit position and each row index is
        // the digit 0–9.
        val rows = thresh.rows()
        val cols = thresh.cols()
        val rowHeight = rows.toDouble() / 10.0
        val colWidth = cols.toDouble() / 6.0
        val result = mutableListOf<String>()
        val circlePoints = mutableListOf<CirclePoint>()

        for (col in 0 until 6) {
            val bubbles = ArrayList<Rect>()
            for (row in 0 until 10) {
                val left = col * colWidth + 0
                val top = row * rowHeight + 0
                bubbles.add(Rect(left.toInt(), top.toInt(), colWidth.toInt(), rowHeight.toInt()))
            }
            val num = GradeUtilsUnt2025.checkFillQMSBD(bubbles, thresh)
            // Both -1 and -2 become "_", so the string always has six characters, and only read
            // columns get a point.
            if (num == -1 || num == -2) {
                result.add("_")
            } else {
                if (num != -1) {
                    result.add("$num")
                    // The cell centre is shifted by the margins into image coordinates. For
                    // example, a 1000 by 1000 image gives a 786 by 769 crop, so column 2 and digit
                    // 7 give x = 262 + 65.5 + 90.2 → 417 and y = 38.5 + 538.3 + 38.45 → 615.
                    val x = col * colWidth + 0 + colWidth / 2 + leftMargin
                    val y = topMargin + num * rowHeight + 0.5 * rowHeight
                    circlePoints.add(CirclePoint(x.toInt(), y.toInt(), "Green"))
                }
            }
        }

        var finalResult = result.joinToString("")

        // Biến đổi danh sách CirclePoint
        val transformedCirclePoints =
            convertCirclePointsToOriginalImageSpace(circlePoints, transformMatrix)

        return ProcessStudentCodeResult(image, finalResult, transformedCirclePoints)
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Tạo ma trận nghịch đảo của transformMatrix
        val inverseMatrix = Mat()
        // perspectiveTransform with 2-D points needs this inverse to be 3x3, so transformMatrix
        // must be invertible.
        Core.invert(transformMatrix, inverseMatrix)

        // Biến đổi tọa độ của từng điểm CirclePoint
        val transformedCirclePoints = mutableListOf<CirclePoint>()

        for (circlePoint in circlePoints) {
            // Tạo MatOfPoint2f cho điểm hiện tại
            val srcPoint = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))

            // Biến đổi điểm sử dụng ma trận nghịch đảo
            val transformedPoint = MatOfPoint2f()
            Core.perspectiveTransform(srcPoint, transformedPoint, inverseMatrix)

            // Lấy giá trị đã biến đổi
            val transformed = transformedPoint.toArray()[0]

            // Thêm vào danh sách kết quả mới
            transformedCirclePoints.add(
                CirclePoint(
                    transformed.x.toInt(),
                    transformed.y.toInt(),
                    circlePoint.color
                )
            )
        }
        return transformedCirclePoints
    }
}
