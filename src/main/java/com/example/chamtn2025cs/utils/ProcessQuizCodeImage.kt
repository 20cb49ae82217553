/*
 * Reads a digit code from a bubble grid in an image. The sheet region is cropped, thresholded, and
 * split into three columns of ten rows. In each column, the row with the highest share of nonzero
 * pixels is taken as that column's digit. Its cell center, shifted back by the crop's top-left
 * offset, is recorded as a green marker. The digits are joined into a string and returned with the
 * cropped (not thresholded) image and the markers.
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point

class ProcessQuizCodeImage {
    fun processQuizCodeImage(image: Mat): ProcessQuizCodeResult {
        GradeUtils.matToBitmap(image)

        val cropResult = CropQuizAndStudentCode().cropQuizAndStudentCodePaper(image, 0.8)
        val imageQuizAndStudentCode = cropResult.croppedImage
        val topLefPoint = cropResult.topLefPoint

        GradeUtils.matToBitmap(imageQuizAndStudentCode)

        val imgQuizAndStudentCodeThresh = GradeUtils.createThresh(imageQuizAndStudentCode)
        GradeUtils.matToBitmap(imgQuizAndStudentCodeThresh)

        val h_thr = imgQuizAndStudentCodeThresh.rows().toDouble()
        val w_thr = imgQuizAndStudentCodeThresh.cols().toDouble()

        // The grid is fixed at ten rows per column, and the row index is the digit 0 to 9; for
        // example, a 300-pixel-high crop gives 30-pixel cells.
        val block_h = h_thr / 10
        val block_w = w_thr / 3

        val quizAndStudentCode = mutableListOf<String>()
        val transformedPoints = mutableListOf<CirclePoint>()

        // 1. Detect filled bubbles
        for (col in 0 until 3) {
            var maxFilledRatio = 0.0
            var selectedRow = -1
            for (row in 0 until 10) {
                val x = col * block_w
                val y = row * block_h
                val roi = imgQuizAndStudentCodeThresh.submat(
                    y.toInt(),
                    (y + block_h).toInt(),
                    x.toInt(),
                    (x + block_w).toInt()
                )

                val totalPixels = block_h * block_w
                val filledPixels = Core.countNonZero(roi)
                val filledRatio = filledPixels / totalPixels

                if (filledRatio > maxFilledRatio) {
                    maxFilledRatio = filledRatio
                    selectedRow = row
                }
            }

            // When no cell in a column is more than 12% filled, that column adds no digit, so the
            // result string can be shorter than three characters.
            if (selectedRow != -1 && maxFilledRatio > 0.12) {
                // Adding topLefPoint moves the cell center from crop coordinates back into the
                // input image's coordinates.
                val bubbleCenterX = col * block_w + 0.5 * block_w + topLefPoint.x
                val bubbleCenterY = selectedRow * block_h + 0.5 * block_h + topLefPoint.y
                quizAndStudentCode.add("$selectedRow")

                val transformedOriginalPoint = Point(
                    bubbleCenterX,
                    bubbleCenterY,
                )

                transformedPoints.add(
                    CirclePoint(
                        transformedOriginalPoint.x.toInt(),
                        transformedOriginalPoint.y.toInt(),
                        "Green"
                    )
                )
            }
        }

        // Generate result
        val result = quizAndStudentCode.joinToString("")


        return ProcessQuizCodeResult(
            imageQuizAndStudentCode,
            result,
            transformedPoints
        )
    }
}
