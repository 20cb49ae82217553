/*
 * Reads the quiz code from a sheet image by cropping a fixed fractional region, thresholding it,
 * and splitting it into 3 columns of 10 cells. Each column's cells go to
 * GradeUtils2025KHTN10.checkFillQuizCode, whose index becomes that column's digit. Centres of the
 * detected cells are then mapped through the inverse of transformMatrix, so transformMatrix must
 * be a square, invertible matrix that matches image.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessQuizCodeImage2025HSG301010 {

    fun processQuizCodeImage2025(image: Mat, transformMatrix: Mat?): ProcessQuizCodeResult {
        GradeUtils2025KHTN10.matToBitmap(image)

        // Crop the image to extract the quiz code area
        val leftPercent = 0.1792475855095708
        val rightPercent = 0.21411387329591017
        val topPercent = 0.09228606527272958
        val bottomPercent = 0.17322475652537328

        val left = image.width() * leftPercent
        val right = image.width() * rightPercent
        val top = image.height() * topPercent
        val bottom = image.height() * bottomPercent
        val width = image.width() - left - right
        val height = image.height() - top - bottom

        // submat shares pixels with image rather than copying them, and the Rect stays inside
        // image while each pair of opposite fractions sums below 1.
        val imgQuizCode = image.submat(Rect(left.toInt(), top.toInt(), width.toInt(), height.toInt()))
        val qThresh = GradeUtils2025KHTN10.createThresh(imgQuizCode)
        GradeUtils2025KHTN10.matToBitmap(qThresh)

        // Split the crop region into 10 rows and 3 columns for fill detection
        val rows = qThresh.rows()
        val cols = qThresh.cols()
        // The steps stay fractional so cell edges don't drift across the grid, and only each
        // cell's own origin and size are truncated.
        val rowStep = rows.toDouble() / 10.0           // Height of each row
        val colStep = cols.toDouble() / 3.0            // Width of each column

        val codeDigits = mutableListOf<String>()
        val removedPoints = mutableListOf<CirclePoint>()

        // Loop through each column to find the filled digit
        for (i in 0 until 3) { // 3 columns
            val answers = mutableListOf<Rect>()
            for (j in 0 until 10) { // 10 rows per column

                val startXAns = 0.0 + i * colStep
                val startYAns = 0.0 + j * rowStep
                val widthAns = colStep
                val heightAns = rowStep

                val xAns = startXAns.toInt()
                val yAns = startYAns.toInt()
                val wAns = widthAns.toInt()
                val hAns = heightAns.toInt()

                val roiAns = Rect(xAns, yAns, wAns, hAns)
                answers.add(roiAns)
            }

            // The cells are listed top to bottom, and the code treats the returned index both as
            // the digit and as the row whose centre is marked.
            val index = GradeUtils2025KHTN10.checkFillQuizCode(answers, qThresh)

            // A column with no usable digit adds the two characters "00", so the joined code grows
            // by one character for each such column.
            if (index == -2 || index == -1) {
                codeDigits.add("00")
            } else {
                codeDigits.add(index.toString())

                // Calculate center point for the found code digit
                val xC = i * colStep + left + colStep * 0.5
                val yC = top + index * rowStep + 0.5 * rowStep
                val point = Point(xC, yC)
                removedPoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))
            }
        }

        val quizCode = codeDigits.joinToString("")
        // Only columns that yield a digit produce a point, so this list holds between zero and
        // three entries.
        val finalPoint = convertCirclePointsToOriginalImageSpace(removedPoints, transformMatrix)
        return ProcessQuizCodeResult(image, quizCode, finalPoint)
    }

    /**
     * Each point is pushed through the inverted perspective matrix on its own, the result is
     * truncated to integers, and the colour is kept.
     */
    private fun convertCirclePointsToOriginalImageSpace(circlePoints: List<CirclePoint>, transformMatrix: Mat?): List<CirclePoint> {
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        return circlePoints.map { circlePoint ->
            val centerPoint = Point(circlePoint.x.toDouble(), circlePoint.y.toDouble())
            val srcMat = MatOfPoint2f(centerPoint)
            val dstMat = MatOfPoint2f()
            Core.perspectiveTransform(srcMat, dstMat, inverseMatrix)
            val originalCenter = dstMat.toArray()[0]
            CirclePoint(originalCenter.x.toInt(), originalCenter.y.toInt(), circlePoint.color)
        }
    }

}
