/*
 * Reads a three-digit code from a sheet image by cropping a region set by fixed fractions of the
 * image size, thresholding it, and splitting it into a grid of 3 columns by 10 rows. For each
 * column, GradeUtilsUnt2025.checkFillQuizCode returns a row index, which becomes one digit of the
 * result string. The centre of that cell is recorded as a green CirclePoint. All points then go
 * through the inverse of transformMatrix, while processedImage is the unchanged input image.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessQuizCodeImageUnt2025 {
    fun processQuizCodeImage2025(image: Mat, transformMatrix: Mat?): ProcessQuizCodeResult {
        GradeUtilsUnt2025.matToBitmap(image)
        // The margins are fractions of the image size, so the crop scales with resolution, and
        // they are truncated to Int when the Rect is built.
        val leftMargin = (0.1746285714285714 * image.width())
        val rightMargin = (0.06342857142857143 * image.width())
        val topMargin = (0.038457544394060024 * image.height())
        val bottomMargin = (0.1922877219703001 * image.height())
        val width = image.width() - leftMargin - rightMargin
        val height = image.height() - topMargin - bottomMargin
        val roi = Rect(leftMargin.toInt(), topMargin.toInt(), width.toInt(), height.toInt())
        val matForCrop = image.submat(roi)
        val thresh = GradeUtilsUnt2025.createThresh(matForCrop)
        GradeUtilsUnt2025.matToBitmap(thresh)

        // Cell sizes come from thresh's own dimensions, and each column has 10 rows, so the row
        // index is the digit 0–9.
        val rows = thresh.rows()
        val cols = thresh.cols()
        val rowHeight = rows.toDouble() / 10.0
        val colWidth = cols.toDouble() / 3.0
        val result = mutableListOf<String>()
        val circlePoints = mutableListOf<CirclePoint>()

        for (col in 0 until 3) {
            val bubbles = ArrayList<Rect>()
            for (row in 0 until 10) {
                val left = col * colWidth + 0
                val top = row * rowHeight + 0
                bubbles.add(Rect(left.toInt(), top.toInt(), colWidth.toInt(), rowHeight.toInt()))
            }
            val num = GradeUtilsUnt2025.checkFillQuizCode(bubbles, thresh)
            // Any value other than -1 or -2 is used as the filled row, and both negatives count as
            // no digit.
            if (num != -2 && num != -1) {
                result.add(num.toString())
                // The margins are added back to map the cell centre into image coordinates. For
                // example, a 762 by 769 thresh with margins 174.6 and 38.5 gives, for column 1 and
                // digit 4, x = 254 + 127 + 174.6 → 555 and y = 38.5 + 307.6 + 38.45 → 384.
                val x = col * colWidth + 0 + colWidth / 2 + leftMargin
                val y = topMargin + num * rowHeight + 0.5 * rowHeight
                circlePoints.add(CirclePoint(x.toInt(), y.toInt(), "Green"))
            } else {
                // An unread column appends "00" and no CirclePoint, so the joined string is longer
                // than three characters in that case.
                result.add(0.toString() + 0)
            }
        }
        var finalResult = result.joinToString("")

        // Biến đổi danh sách CirclePoint
        val transformedCirclePoints =
            convertCirclePointsToOriginalImageSpace(circlePoints, transformMatrix)

        return ProcessQuizCodeResult(image, finalResult, transformedCirclePoints)
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Tạo ma trận nghịch đảo của transformMatrix
        val inverseMatrix = Mat()
        // transformMatrix must be an invertible 3x3 matrix, because perspectiveTransform needs a
        // 3x3 matrix for 2-D points.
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
