package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

/**
 * Reads a 10-row by 3-column bubble grid like the QM6 reader, but the horizontal margins here are
 * plain fractions of the full width.
 */
class ProcessQuizCodeImageQM8Horizon2025 {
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
        val startX = image.width() * 0.11458333333333333
        // For a 960-pixel width, startX is 110 and endX is 310, so the crop is 540 pixels wide.
        // That gives cells of 180 pixels across.
        val endX = image.width() * 0.3229166666666667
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
        // The grid is laid over the thresholded crop, so box coordinates start at the crop's
        // corner.
        val threshQmRegion = GradeUtilsQMHorizon2025.createThresh(qmRegion)
        GradeUtilsQMHorizon2025.matToBitmap(threshQmRegion)

        val rowQuizCode = 10
        val colQM = 3
        // Calculate grid dimensions
        val cellHeight = threshQmRegion.rows().toDouble() / rowQuizCode
        val cellWidth = threshQmRegion.cols().toDouble() / colQM

        // Determine QUIZ CODE by analyzing each column
        val quizCodeList = mutableListOf<String>()
        val transformedPoints = mutableListOf<CirclePoint>()
        for (c in 0 until colQM) {
            // Create column bounding boxes, relative to the cropped region
            val colBoundingBoxesArr = mutableListOf<Rect>()
            for (r in 0 until rowQuizCode) {
                // Positions are truncated per cell from double offsets, which keeps the drift
                // under one pixel across all three columns.
                val x = (c * cellWidth).toInt()
                val y = (r * cellHeight).toInt()

                val boundingBox = Rect(
                    x, y,
                    cellWidth.toInt(),
                    cellHeight.toInt()
                )
                colBoundingBoxesArr.add(boundingBox)
            }

            // Find which row has a filled circle in this column
            val rowResult = GradeUtilsQMHorizon2025.checkFillQuizCode(colBoundingBoxesArr, threshQmRegion)
            // Both failure codes write "00", so one bad column makes the string one character
            // longer than a fully read code. No marker point is added.
            if (rowResult == -2 || rowResult == -1) {
                quizCodeList.add("00") // No QUIZ CODE or unreadable QUIZ CODE
                // Do not add this point to transformedPoints
            } else {
                quizCodeList.add(rowResult.toString())
                // Calculate center point of the filled circle for transformation
                val centerX = c * cellWidth + startX + cellWidth * 0.5
                val centerY = startY + rowResult * cellHeight + 0.5 * cellHeight
                val point = Point(centerX, centerY)
                transformedPoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))

            }
        }


        // Convert QUIZ_CODE list to string
        val result = quizCodeList.joinToString("")
        // Transform points back to original image space
        val finalTransformedPoints = convertCirclePointsToOriginalImageSpace(transformedPoints, transformMatrix)

        return ProcessQuizCodeResult(
            processedImage = image,
            result = result,
            transformedPoints = finalTransformedPoints
        )
    }

    /**
     * Undoes the sheet warp so markers land on the photo. It assumes transformMatrix maps photo to
     * warped image.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inversePerspectiveMatrix = Mat()
        // The inverse is built once and reused for each point.
        Core.invert(transformMatrix, inversePerspectiveMatrix)

        return circlePoints.map { circlePoint ->
            val srcPoint = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val dstPoint = MatOfPoint2f()
            Core.perspectiveTransform(srcPoint, dstPoint, inversePerspectiveMatrix)

            // Each call warps exactly one point, so only index 0 exists. The result is truncated
            // to an integer pixel.
            val transformedPoint = dstPoint.toArray()[0]
            CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circlePoint.color)
        }
    }

}
