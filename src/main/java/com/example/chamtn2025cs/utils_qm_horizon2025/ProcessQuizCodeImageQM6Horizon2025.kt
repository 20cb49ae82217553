package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

/**
 * Reads a 10-row by 3-column bubble grid from an already warped sheet image and maps the filled
 * bubbles back to the unwarped photo.
 */
class ProcessQuizCodeImageQM6Horizon2025 {
    /**
     * Processes a student QUIZ CODE image
     *
     * @param image Input Mat image containing a QUIZ CODE
     * @return ProcessQuizCodeResult containing processed image, QUIZ CODE result string,
     *         and points representing QUIZ CODE coordinates
     */
    fun processQuizCodeImage2025(image: Mat, transformMatrix: Mat?): ProcessQuizCodeResult {

        GradeUtilsQMHorizon2025.matToBitmap(image)
        // Calculate region boundaries
        val startX = 30 + (image.width() - 30) * 0.11604714415231189
        // Both margins scale with width minus 30 pixels, and startX adds those 30 pixels back. For
        // a 1030-pixel width, startX is about 146 and endX about 249, so the crop is about 635
        // pixels wide.
        val endX = (image.width() - 30) * 0.24932003626473256
        val startY = image.height() * 0.045454545454545456
        val endY = image.height() * 0.045454545454545456
        // Crop image to QM region
        val qmRegion = image.submat(
            Rect(
                startX.toInt(), startY.toInt(),
                (image.width() - startX - endX).toInt(),
                (image.height() - startY - endY).toInt()
            )
        )
        // Cells are tested on the thresholded crop, so every box below is relative to the crop and
        // not to the full image.
        val threshQmRegion = GradeUtilsQMHorizon2025.createThresh(qmRegion)
        GradeUtilsQMHorizon2025.matToBitmap(threshQmRegion)

        val rowQM = 10
        val colQM = 3
        // Calculate grid dimensions
        val cellHeight = threshQmRegion.rows().toDouble() / rowQM
        val cellWidth = threshQmRegion.cols().toDouble() / colQM

        // Determine QM code by analyzing each column
        val qmCode = mutableListOf<String>()
        val transformedPoints = mutableListOf<CirclePoint>()

        for (c in 0 until colQM) {
            // Create column bounding boxes, relative to the cropped region
            val boundingBoxArr = mutableListOf<Rect>()
            for (r in 0 until rowQM) {
                // Cell positions stay in double until this truncation, so rounding error does not
                // add up across columns. The final box may miss a pixel or so at the crop edge.
                val x = (c * cellWidth).toInt()
                val y = (r * cellHeight).toInt()

                val boundingBox = Rect(
                    x, y,
                    cellWidth.toInt(), cellHeight.toInt()
                )
                boundingBoxArr.add(boundingBox)
            }

            // Find which row has a filled circle in this column
            val rowResult = GradeUtilsQMHorizon2025.checkFillQuizCode(boundingBoxArr, threshQmRegion)

            // Both failure codes put "00", two characters, where a read digit puts one. So the
            // result string has no fixed length, and a failed column leaves no point.
            if (rowResult == -2 || rowResult == -1) {
                qmCode.add("00") // No QM or unreadable QM
                // Do not add this point to transformedPoints
            } else {
                qmCode.add(rowResult.toString())
                // Calculate center point of the filled circle for transformation
                val centerX = c * cellWidth + startX + cellWidth * 0.5
                val centerY = startY + rowResult * cellHeight + 0.5 * cellHeight
                val point = Point(centerX, centerY)
                transformedPoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))

            }
        }

        // Convert QM_code list to string
        val result = qmCode.joinToString("")
        // Transform points back to original image space
        val finalTransformedPoints = convertCirclePointsToOriginalImageSpace(transformedPoints, transformMatrix)

        return ProcessQuizCodeResult(
            processedImage = image,
            result = result,
            transformedPoints = finalTransformedPoints
        )
    }

    /**
     * transformMatrix is assumed to map photo to warped image. Inverting it sends the warped
     * centres back onto the photo.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inversePerspectiveMatrix = Mat()
        // The inverse is computed once per call, even when no points were read.
        Core.invert(transformMatrix, inversePerspectiveMatrix)

        return circlePoints.map { circlePoint ->
            val srcPoint = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val dstPoint = MatOfPoint2f()
            Core.perspectiveTransform(srcPoint, dstPoint, inversePerspectiveMatrix)

            // One point goes in, so the single output point is at index 0. Coordinates are
            // truncated to whole pixels.
            val transformedPoint = dstPoint.toArray()[0]
            CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circlePoint.color)
        }
    }

}
