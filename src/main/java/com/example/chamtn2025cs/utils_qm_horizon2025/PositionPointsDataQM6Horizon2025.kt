/*
 * Finds the centre of an anchor mark near an expected position on a sheet image.
 * convertCoordinateOfPoint scales the reference position into the image inside a 30-pixel margin
 * on each side. getCenter then cuts a square window around that spot from the createThreshBlack
 * image and searches its contours for a roughly square, mostly hollow shape. The first qualifying
 * contour's centre, shifted back by the window origin, is returned, and otherwise the scaled
 * position is returned.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class PositionPointsDataQM6Horizon2025 {


    // Convert coordinate in 1127x544 to another size
    fun convertCoordinateOfPoint(image: Mat, point: AnchorPoint): AnchorPoint {
        // For example, a 1187 x 604 image leaves 1127 x 544, so a point maps to (x + 30, y + 30).
        // A 2314 x 1148 image doubles both coordinates before adding 30.
        val matWidth = image.width() - 60
        val matHeight = image.height() - 60
        val newX = point.x * matWidth / 1127.0 + 30
        val newY = point.y * matHeight / 544.0 + 30
        val newAnchorPoint = AnchorPoint(point.id, newX, newY)
        return newAnchorPoint
    }

    fun getCenter(image: Mat, point: AnchorPoint): AnchorPoint {
        val hierarchy = Mat()
        val threshBlack = GradeUtilsQMHorizon2025.createThreshBlack(image)
        val convertAnchorPoint = convertCoordinateOfPoint(image, point)
        val matWidth = image.width() - 60

        // The window side is 4.5% of the margin-reduced width, truncated to Int. For example,
        // width 1187 gives 1127 * 0.045 = 50.7, so the side is 50 pixels.
        val anchorAreaSize: Double = (matWidth * 0.045)
        val cropSize = anchorAreaSize.toInt()

        // cropSize / 2 is integer division, so with a 50-pixel window the corner sits 25 pixels up
        // and to the left of the scaled point.
        val pointPlusNullCoordinate = Point(
            (convertAnchorPoint.x - cropSize / 2),
            convertAnchorPoint.y - cropSize / 2
        )

        val rect = Rect(
            pointPlusNullCoordinate.x.toInt(), pointPlusNullCoordinate.y.toInt(),
            cropSize, cropSize
        )

        // The window is a view that shares threshBlack's pixels, so the rectangle drawn below also
        // marks that image.
        val roiMat = threshBlack.submat(rect)

        val width = roiMat.width()
        val height = roiMat.height()

        val displayBinaryImg1 = GradeUtilsQMHorizon2025.matToBitmap(roiMat)

        val contours = mutableListOf<MatOfPoint>()
        // RETR_TREE returns inner and outer contours alike, and the list order decides which
        // qualifying contour wins.
        Imgproc.findContours(roiMat, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        for (contour in contours) {
            val boundingRect = Imgproc.boundingRect(contour)
            val aspectRatio = boundingRect.width.toFloat() / boundingRect.height
            val rectArea = boundingRect.width.toFloat() * boundingRect.height.toFloat()

            // Calculate the ratio of non-zero pixels (filled area)
            val roi = roiMat.submat(boundingRect)
            val filledArea = Core.countNonZero(roi).toFloat() / rectArea

            // Check if shape is square-like and mostly empty (filled area < 0.25)
            if (aspectRatio in 0.80..1.20 && filledArea < 0.25) {
                val center = Point(
                    boundingRect.x + boundingRect.width / 2.0,
                    boundingRect.y + boundingRect.height / 2.0
                )
                println("${point.id}")
                val pointA = Point(boundingRect.x.toDouble(), boundingRect.y.toDouble())
                val pointB = Point((boundingRect.x + boundingRect.width).toDouble(), (boundingRect.y + boundingRect.height).toDouble())
                Imgproc.rectangle(roiMat, pointA, pointB, Scalar(0.0, 255.0, 0.0), 1)
                GradeUtilsQMHorizon2025.matToBitmap(roiMat)
                // The centre is in window coordinates, so the window origin is added back to place
                // it in the full image.
                return AnchorPoint(convertAnchorPoint.id, center.x + pointPlusNullCoordinate.x, pointPlusNullCoordinate.y + center.y)

            }
        }
        // If no contour qualifies, the scaled expected position is returned instead of a detected
        // centre.
        return convertAnchorPoint
    }


}
