/*
 * Reads the quiz code the same way as ProcessQuizCodeImage2025HSG301010 but with its own crop
 * fractions. The region is thresholded and split into 3 columns of 10 cells, and the index that
 * checkFillQuizCode returns per column becomes a digit. Centres of the detected cells are mapped
 * back through the inverse of transformMatrix, so that matrix must be square and invertible.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessQuizCodeImage2025KHTN10 {

    fun processQuizCodeImage2025(image: Mat, transformMatrix: Mat?): ProcessQuizCodeResult {
        GradeUtils2025KHTN10.matToBitmap(image)

        // Crop the image to extract the quiz code area
        val leftPercent = 0.1675629868648349
        val rightPercent = 0.2653433721195528
        val topPercent = 0.10822776544338514
        val bottomPercent = 0.1343476557398459

        val left = image.width() * leftPercent
        val right = image.width() * rightPercent
        val top = image.height() * topPercent
        val bottom = image.height() * bottomPercent
        val width = image.width() - left - right
        val height = image.height() - top - bottom

        // submat views image without copying, and the Rect stays inside image while each pair of
        // opposite fractions sums below 1.
        val imgQuizCode = image.submat(Rect(left.toInt(), top.toInt(), width.toInt(), height.toInt()))
        val qThresh = GradeUtils2025KHTN10.createThresh(imgQuizCode)
        GradeUtils2025KHTN10.matToBitmap(qThresh)

        // Split the crop region into 10 rows and 3 columns for fill detection
        val rows = qThresh.rows()
        val cols = qThresh.cols()
        // The steps stay fractional so cell edges don't drift, and only each cell's origin and
        // size are truncated.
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

            // The cells run top to bottom, and the returned index is used both as the digit text
            // and as the row for the marker centre.
            val index = GradeUtils2025KHTN10.checkFillQuizCode(answers, qThresh)

            // The values -1 and -2 are treated alike, and the two-character "00" lengthens the
            // joined code for each column without a digit.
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
        // Only columns that yield a digit add a point here, so there are at most three.
        val finalPoint =  convertCirclePointsToOriginalImageSpace(removedPoints, transformMatrix)
        return ProcessQuizCodeResult(image, quizCode, finalPoint)
    }

    /**
     * Each point goes through the inverted matrix with perspectiveTransform, the coordinates are
     * truncated to integers, and the colour is preserved.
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
