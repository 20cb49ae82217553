/*
 * Reads a three-digit code from the layout named NoSBD, using that layout's own margin fractions.
 * The cropped region is thresholded and split into 3 columns of 10 rows. For each column,
 * checkFillQuizCode gives a row index, which is used as the digit. Each found digit's cell centre
 * becomes a green CirclePoint. Those points are carried through the inverse of transformMatrix,
 * and the result bundles them with the input image and the digit string.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessQuizCodeImageUntNoSBD2025 {
    fun processQuizCodeImage2025(image: Mat, transformMatrix: Mat?): ProcessQuizCodeResult {
        GradeUtilsUnt2025.matToBitmap(image)
        // All margins are proportional to the image size, and the crop Rect truncates them to
        // whole pixels.
        val leftMargin = (0.1466833061342037 * image.width())
        val rightMargin = (0.2133051742344245 * image.width())
        val topMargin = (0.03773264502105692 * image.height())
        val bottomMargin = (0.2075465290042114 * image.height())
        val width = image.width() - leftMargin - rightMargin
        val height = image.height() - topMargin - bottomMargin
        val roi = Rect(leftMargin.toInt(), topMargin.toInt(), width.toInt(), height.toInt())
        val matForCrop = image.submat(roi)
        val thresh = GradeUtilsUnt2025.createThresh(matForCrop)
        GradeUtilsUnt2025.matToBitmap(thresh)

        // Dividing thresh into 10 equal rows makes each row index equal to a digit from 0 to 9.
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
            // Only results other than -1 and -2 are kept as digits, and both of those values are
            // handled the same way.
            if (num != -2 && num != -1) {
                result.add(num.toString())
                // The margins are re-added to place the point in image coordinates. For example, a
                // 1000 by 1000 image gives a 640 by 754 crop, so column 1 and digit 4 give x =
                // 213.3 + 106.7 + 146.7 → 466 and y = 37.7 + 301.6 + 37.7 → 377.
                val x = col * colWidth + 0 + colWidth / 2 + leftMargin
                val y = topMargin + num * rowHeight + 0.5 * rowHeight
                circlePoints.add(CirclePoint(x.toInt(), y.toInt(), "Green"))
            } else {
                // A column with no digit appends "00" without a point, so the string grows beyond
                // three characters.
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
        // The inverse must exist and be 3x3 for perspectiveTransform to accept it with 2-D points.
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
