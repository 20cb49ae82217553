/*
 * Extracts a three-digit-column quiz code from a fixed crop of an aligned sheet, and returns it
 * with green centre points placed in original-image coordinates. The crop is thresholded and cut
 * into a 3×10 grid of equal cells. GradeUtilsAzota2025.checkFillQuizCode then picks the filled row
 * in each column. The code string joins the column results, and the points go through the inverse
 * of m. This file uses crop fractions that differ from the A5 variant.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessQuizCodeImageAzota2025() {

    fun processQuizCodeImage2025(image: Mat, m: Mat?): ProcessQuizCodeResult {
        GradeUtilsAzota2025.matToBitmap(image)

        // The left start and right margin scale with the width, so the crop follows the image's
        // resolution.
        val cropMarginH = image.width() * 0.31696296296296295
        val cropStartH = image.width() * 0.09755555555555555

        val cropWidth = image.width() - cropStartH - cropMarginH
        // The top and bottom margins are equal, so the region sits centred vertically.
        val cropMarginW = image.height() * 0.04546552974073946
        val cropStartW = image.height() * 0.04546552974073946

        val cropHeight = image.height() - cropStartW - cropMarginW

        val startX = cropStartH
        val startY = cropStartW

        val w = cropWidth
        val h = cropHeight

        // submat returns a view that shares image's pixels, not a copy.
        val roi = Rect(startX.toInt(), startY.toInt(), w.toInt(), h.toInt())
        val croppedImageMat = image.submat(roi)

        val thresh = GradeUtilsAzota2025.createThresh(croppedImageMat)
        GradeUtilsAzota2025.matToBitmap(thresh)

        // There are ten rows per column: a 500-row threshold gives 50-pixel cells.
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

            val id = GradeUtilsAzota2025.checkFillQuizCode(quizCodeCropBox, thresh)

            // Either sentinel adds "00" and no point, so that column draws no marker.
            if (id == -2 || id == -1) {
                quizCodeText.add("00")
            } else {
                quizCodeText.add("$id")

                val circleX = startX + (col * quizCodeCropW + quizCodeCropW * 0.5)
                // The row centre is offset by startY: id 2 with 50-pixel cells gives startY+125.
                val circleY = startY + (id * quizCodeCropH + quizCodeCropH * 0.5)

                circlePoints.add(CirclePoint(circleX.toInt(), circleY.toInt(),"Green"))
            }
        }

        val quizCode = quizCodeText.joinToString("")

        // Chuyển đổi tọa độ các điểm tròn trở lại không gian ảnh gốc
        val originalImageCircles = convertCirclePointsToOriginalImageSpace(circlePoints, m)

        return ProcessQuizCodeResult(image, quizCode,originalImageCircles)
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val invertedMat = Mat()
        // Inverting the matrix lets points found here be mapped back onto the photo.
        Core.invert(transformMatrix, invertedMat)

        val originalImageCircles = mutableListOf<CirclePoint>()

        for (point in circlePoints) {
            val src = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val dst = MatOfPoint2f()

            Core.perspectiveTransform(src, dst, invertedMat)

            val transformedPoint = dst.toArray()[0]
            originalImageCircles.add(CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(),point.color))
        }

        return originalImageCircles
    }
}
