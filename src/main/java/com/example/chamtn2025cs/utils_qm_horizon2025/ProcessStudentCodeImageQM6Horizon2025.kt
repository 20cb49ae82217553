package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

/**
 * Reads a 10-row by 6-column student code grid from the warped sheet and maps the filled bubbles
 * back to the photo.
 */
class ProcessStudentCodeImageQM6Horizon2025 {
    /**
     * Processes a student code image
     *
     * @param image Input Mat image containing a student code
     * @return ProcessStudentCodeResult containing processed image, SBD result string,
     *         and points representing SBD coordinates
     */
    fun processStudentCodeImage(image: Mat, transformMatrix: Mat?): ProcessStudentCodeResult {

        GradeUtilsQMHorizon2025.matToBitmap(image)
        // Calculate region boundaries
        val startX = image.width() * 0.059602649006622516
        // For a 1208-pixel width, startX is 72 and endX is 256, so the crop is 880 pixels wide.
        // That gives six cells of about 146.7 pixels.
        val endX = image.width() * 0.2119205298013245
        val startY = image.height() * 0.045454545454545456
        val endY = image.height() * 0.045454545454545456

        // Crop image to SBD region
        val rectSBD = Rect(
            startX.toInt(),
            startY.toInt(),
            (image.width() - startX - endX).toInt(),
            (image.height() - startY - endY).toInt()
        )
        val colSBD = 6
        val sbdRegion = image.submat(rectSBD)
        // Cells are judged on the thresholded crop, so box coordinates are relative to the crop.
        val threshSbdRegion = GradeUtilsQMHorizon2025.createThresh(sbdRegion)
        GradeUtilsQMHorizon2025.matToBitmap(threshSbdRegion)
        val rowSBD = 10

        // Calculate grid dimensions
        val cellHeight = threshSbdRegion.rows().toDouble() / rowSBD
        val cellWidth = threshSbdRegion.cols().toDouble() / colSBD

        // Determine SBD code by analyzing each column
        val sbdCode = mutableListOf<String>()
        val transformedPoints = mutableListOf<CirclePoint>()

        for (c in 0 until colSBD) {
            // Create column bounding boxes, relative to the cropped region
            val columnBoundingBoxes = mutableListOf<Rect>()
            for (r in 0 until rowSBD) {
                // Offsets are kept in double and truncated per cell, so the six columns do not
                // build up rounding drift.
                val x = (c * cellWidth).toInt()
                val y = (r * cellHeight).toInt()

                val boundingBox = Rect(
                    x, y,
                    cellWidth.toInt(), cellHeight.toInt()
                )
                columnBoundingBoxes.add(boundingBox)
            }

            // Find which row has a filled circle in this column
            val rowResult = GradeUtilsQMHorizon2025.checkFillQMSBD(columnBoundingBoxes, threshSbdRegion)

            // A failed column puts a single "_", so the code always has one character per column,
            // six in all. Unlike the quiz readers, it uses checkFillQMSBD.
            if (rowResult == -2 || rowResult == -1) {
                sbdCode.add("_") // No SBD or unreadable SBD
                // Do not add this point to transformedPoints
            } else {
                sbdCode.add(rowResult.toString())
                // Calculate center point of the filled circle for transformation
                val centerX = startX + c * cellWidth + cellWidth * 0.5
                val centerY = startY + rowResult * cellHeight + cellHeight * 0.5
                val point = Point(centerX, centerY)
                transformedPoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))

            }
        }

        // Convert SBD list to string
        val result = sbdCode.joinToString("")

        // Transform points back to original image space
        val finalTransformedPoints = convertCirclePointsToOriginalImageSpace(transformedPoints, transformMatrix)

        return ProcessStudentCodeResult(
            processedImage = image,
            result = result,
            transformedPoints = finalTransformedPoints
        )
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inversePerspectiveMatrix = Mat()
        // Assumes transformMatrix maps photo to warped image. The inverse is computed once per
        // call.
        Core.invert(transformMatrix, inversePerspectiveMatrix)

        return circlePoints.map { circlePoint ->
            val srcPoint = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val dstPoint = MatOfPoint2f()
            Core.perspectiveTransform(srcPoint, dstPoint, inversePerspectiveMatrix)

            // One point in gives one point out at index 0. Coordinates are truncated to integers.
            val transformedPoint = dstPoint.toArray()[0]
            CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circlePoint.color)
        }
    }
}
