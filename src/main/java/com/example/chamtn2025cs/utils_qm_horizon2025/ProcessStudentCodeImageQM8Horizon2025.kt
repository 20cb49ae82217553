/*
 * Reads a six-digit bubble grid from an already-rectified image by trimming fixed proportional
 * margins, thresholding what remains and splitting it into six columns of ten rows. For each
 * column it asks GradeUtilsQMHorizon2025.checkFillQMSBD which row is filled. The digits are joined
 * into a string. A marker point is made for each filled bubble and mapped through the inverse of
 * transformMatrix into that matrix's source space. Both come back in a ProcessStudentCodeResult.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImageQM8Horizon2025 {
    fun processStudentCodeImage(
        image: Mat,
        transformMatrix: Mat?
    ): ProcessStudentCodeResult {
        GradeUtilsQMHorizon2025.matToBitmap(image)

        //Crop Image
        val ratioX1 = 0.07051282051282051
        val ratioX2 = 0.23717948717948717
        val ratioY1 = 0.045454545454545456
        val ratioY2 = 0.045454545454545456

        // With a 780×440 input, x1 = 55, x2 = 185 and y1 = y2 = 20, leaving a 540×400 region that
        // starts at (55, 20).
        val x1 = image.width() * ratioX1
        val x2 = image.width() * ratioX2
        val y1 = image.height() * ratioY1
        val y2 = image.height() * ratioY2

        val newWidth = image.width() - x1 - x2
        val newHeight = image.height() - y1 - y2
        // Offsets and sizes are truncated to whole pixels, and submat shares pixel data with image
        // rather than copying it.
        val roi = Rect(x1.toInt(), y1.toInt(), newWidth.toInt(), newHeight.toInt())
        val newStudentCodeImage = image.submat(roi)

        val processedImage = GradeUtilsQMHorizon2025.createThresh(newStudentCodeImage)

        GradeUtilsQMHorizon2025.matToBitmap(processedImage)

        val imageHeight = processedImage.rows()
        val imageWidth = processedImage.cols()

        // The crop is split evenly into ten rows for the values 0 to 9 and six digit columns, so
        // the 540×400 example gives 90×40 cells.
        val cellHeight = imageHeight.toDouble() / 10
        val cellWidth = imageWidth.toDouble() / 6

        val recognizedDigits = mutableListOf<String>()
        val codes = mutableListOf<CirclePoint>()

        for (i in 0 until 6) {  // Each column corresponds to a digit
            val digitContours = mutableListOf<Rect>()

            for (r in 0 until 10) {  // Each row corresponds to 0-9
                val x = i * cellWidth
                val y = r * cellHeight
                // Cell corners and sizes are truncated separately, so with fractional cell sizes
                // the last row or column can stop a pixel or two short of the crop's edge.
                val rect = Rect(
                    x.toInt(),
                    y.toInt(),
                    cellWidth.toInt(),
                    cellHeight.toInt()
                )
                digitContours.add(rect)
            }
            // Find which digit in this column is filled in
            val result =
                GradeUtilsQMHorizon2025.checkFillQMSBD(
                    digitContours,
                    processedImage
                )
            // Both -1 and -2 record an underscore for this column and add no marker; any other
            // value is used as the filled row index below.
            if (result == -1 || result == -2) {
                recognizedDigits.add("_")
            } else if (result != -1) {
                recognizedDigits.add(result.toString())

                // Add dot code
                val code =
                    Point(
                        i * cellWidth + x1 + cellWidth * 0.5,
                        y1 + result * cellHeight + cellHeight * 0.5,
                    )
                codes.add(CirclePoint(code.x.toInt(), code.y.toInt(), "Green"))
            }
        }

        // Entries follow column order from left to right, e.g. "12_456" when only the third column
        // returned -1 or -2.
        val recognizedNumber = recognizedDigits.joinToString("")

        // Markers exist only for columns with a recognised row, so this list can hold fewer than
        // six points.
        val convertCodes = convertCirclePointsToOriginalImageSpace(codes, transformMatrix)

        // The image returned is the uncropped input, not the thresholded crop.
        return ProcessStudentCodeResult(
            image,
            recognizedNumber,
            convertCodes
        )
    }

    /**
     * Core.invert uses LU decomposition by default, so transformMatrix has to be a square,
     * invertible matrix, and perspectiveTransform then needs that 3×3 inverse to map 2-D points.
     * Coordinates are truncated to Int both before and after mapping, so a point can land up to
     * about a pixel off.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Calculate the inverse matrix to map points back to original image space
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        val transformedPoints = mutableListOf<CirclePoint>()

        // Loop through each CirclePoint and transform its coordinates
        for (circlePoint in circlePoints) {
            // perspectiveTransform works on point matrices, so each marker is wrapped in its own
            // one-element MatOfPoint2f.
            val imagePoint = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val transformedPoint = MatOfPoint2f()

            // Apply the inverse transformation to convert points back to the original image space
            Core.perspectiveTransform(imagePoint, transformedPoint, inverseMatrix)

            // Add the transformed point and the original color to the result list
            val newPoint = transformedPoint.toArray()[0]

            transformedPoints.add(
                CirclePoint(
                    newPoint.x.toInt(),
                    newPoint.y.toInt(),
                    circlePoint.color
                )
            )
        }

        return transformedPoints
    }
}
