/*
 * Reads a quiz code from a fixed region of an aligned sheet image, and returns that code plus
 * marker points in the original photo's coordinates. The method crops by size fractions and
 * thresholds the crop. It then splits the crop into three columns of ten cells, and
 * GradeUtilsAzota2025.checkFillQuizCode picks the filled cell in each column. Each found cell adds
 * one digit and one green centre point, and the inverse of m maps those points back. No state
 * survives between calls.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessQuizCodeImageA5Azota2025() {

    fun processQuizCodeImage2025(image: Mat, m: Mat?): ProcessQuizCodeResult {
        GradeUtilsAzota2025.matToBitmap(image)

        // Cắt vùng mã đề
        val cropMarginH = image.width() * 0.3558888888888889
        val cropStartH = image.width() * 0.09322222222222223

        val cropWidth = image.width() - cropStartH - cropMarginH
        // The top and bottom margins use the same fraction, which centres the crop vertically.
        val cropMarginW = image.height() * 0.04639332024662004
        val cropStartW = image.height() * 0.04639332024662004

        val cropHeight = image.height() - cropStartW - cropMarginW

        val startX = cropStartH
        val startY = cropStartW

        val w = cropWidth
        val h = cropHeight

        val roi = Rect(startX.toInt(), startY.toInt(), w.toInt(), h.toInt())
        val croppedImageMat = image.submat(roi)

        val thresh = GradeUtilsAzota2025.createThresh(croppedImageMat)
        GradeUtilsAzota2025.matToBitmap(thresh)

        // The crop splits into ten equal rows: a 300×500 threshold gives cells 100 wide and 50
        // high.
        val quizCodeCropH = thresh.rows() / 10.0
        val quizCodeCropW = thresh.cols() / 3.0

        val quizCodeText = mutableListOf<String>()
        val circlePoints = mutableListOf<CirclePoint>() // Danh sách lưu các điểm tròn

        for (col in 0 until 3) {
            val quizCodeCropBox = mutableListOf<Rect>()
            for (row in 0 until 10) {
                val x = col * quizCodeCropW
                val y = row * quizCodeCropH
                quizCodeCropBox.add(
                    Rect(
                        (x).toInt(),
                        (y).toInt(),
                        quizCodeCropW.toInt(),
                        quizCodeCropH.toInt()
                    )
                )
            }

            // The returned id serves below as the filled row index, and both -1 and -2 count as no
            // usable mark.
            val id = GradeUtilsAzota2025.checkFillQuizCode(quizCodeCropBox, thresh)

            if (id == -2 || id == -1) {
                quizCodeText.add("00")
            } else {
                quizCodeText.add("$id")

                // This is the cell centre plus the crop offset: with 100×50 cells, column 1 and id
                // 4 give startX+150 and startY+225.
                val circleX = startX + (col * quizCodeCropW + quizCodeCropW * 0.5)
                val circleY = startY + (id * quizCodeCropH + quizCodeCropH * 0.5)

                circlePoints.add(CirclePoint(circleX.toInt(), circleY.toInt(),"Green"))
            }
        }

        var quizCode = quizCodeText.joinToString("")

        // Chuyển đổi tọa độ các điểm tròn trở lại không gian ảnh gốc
        val originalImageCircles = convertCirclePointsToOriginalImageSpace(circlePoints, m)

        return ProcessQuizCodeResult(image, quizCode,originalImageCircles)
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val invertedMat = Mat()
        Core.invert(transformMatrix, invertedMat)

        val originalImageCircles = mutableListOf<CirclePoint>()

        for (point in circlePoints) {
            val src = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val dst = MatOfPoint2f()

            // The inverse of m carries each point from this image back to the space m was applied
            // from, and coordinates are cut to Int.
            Core.perspectiveTransform(src, dst, invertedMat)

            val transformedPoint = dst.toArray()[0]
            originalImageCircles.add(CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(),point.color))
        }

        return originalImageCircles
    }
}
