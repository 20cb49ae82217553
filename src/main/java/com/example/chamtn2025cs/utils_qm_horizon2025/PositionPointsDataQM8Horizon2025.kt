/*
 * Finds where a reference marker really sits in a sheet image. convertCoordinateOfPoint maps a
 * grid point onto the image. getCenter cuts a small square of the black-threshold image around
 * that estimate and searches it for a near-square contour with few set pixels. It returns that
 * contour's center in image coordinates, or the unrefined estimate, keeping the input id, when
 * nothing qualifies.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import java.util.ArrayList

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class PositionPointsDataQM8Horizon2025 {
    // Scales template coordinates to the image, keeping a 30px border on each side
    fun convertCoordinateOfPoint(image: Mat, point: AnchorPoint): AnchorPoint {
        // With the 30px offset, y = 0 lands at 30 and y = 1086 lands at height - 30, and a
        // 2308px-wide image keeps x unscaled.
        return AnchorPoint(
            point.id,
            30.0 + point.x * (image.width() - 60) / 2248.0,
            30.0 + point.y * (image.height() - 60) / 1086.0
        )
    }

    // Looks for a square, mostly hollow marker around the expected position and returns its center
    fun getCenter(image: Mat, point: AnchorPoint): AnchorPoint {
        val hierarchy = Mat()
        val thresh = GradeUtilsQMHorizon2025.createThreshBlack(image)

        val pos = convertCoordinateOfPoint(image, point)

        // The window side is 4.5% of the inner width, for example 45px at 1060px wide. The window
        // is centered on the estimate and must lie inside the image for submat.
        val size = ((image.width() - 60) * 0.045).toInt()

        val topLeft = Point(pos.x - (size / 2), pos.y - (size / 2))
        val cropped = thresh.submat(Rect(topLeft.x.toInt(), topLeft.y.toInt(), size, size))

        val w = cropped.width()
        val h = cropped.height()

        GradeUtilsQMHorizon2025.matToBitmap(cropped)

        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(cropped, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        for (contour in contours) {
            val boxRect = Imgproc.boundingRect(contour)
            val ar = boxRect.width.toFloat() / boxRect.height
            val rectArea = boxRect.width.toFloat() * boxRect.height
            val extent = Core.countNonZero(cropped.submat(boxRect)) / rectArea


            // Contours are tried in findContours order and the first pass returns. A 20x24 box has
            // ratio 0.83 and passes on shape; a hollow one-pixel outline keeps extent under 0.25,
            // while a solid mark fails.
            if (ar in 0.8..1.2 && extent < 0.25) {
                val c = Point(boxRect.x + (boxRect.width / 2.0), boxRect.y + (boxRect.height / 2.0))

                println(point.id)

                Imgproc.rectangle(
                    cropped,
                    Point(boxRect.x.toDouble(), boxRect.y.toDouble()),
                    Point((boxRect.x + boxRect.width).toDouble(), (boxRect.y + boxRect.height).toDouble()),
                    Scalar(0.0, 255.0, 0.0),
                    1
                )

                GradeUtilsQMHorizon2025.matToBitmap(cropped)

                // Adding topLeft converts from window coordinates to full-image coordinates.
                return AnchorPoint(
                    pos.id,
                    c.x + topLeft.x,
                    c.y + topLeft.y
                )
            }
        }
        return pos
    }


}
