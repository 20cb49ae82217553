/*
 * Locates anchor squares for the sheet by searching a window around each scaled template point.
 * getCenter thresholds the image with createThreshBlack, cuts a window 6% of the image width wide,
 * and scans contours. It returns the center of the first near-square box whose nonzero share is
 * below 0.25. If nothing qualifies, the scaled template point is the answer. Each accepted anchor
 * is also logged to standard output.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.createThreshBlack
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import org.opencv.core.Core.countNonZero
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc.CHAIN_APPROX_SIMPLE
import org.opencv.imgproc.Imgproc.RETR_TREE
import org.opencv.imgproc.Imgproc.boundingRect
import org.opencv.imgproc.Imgproc.findContours
import org.opencv.imgproc.Imgproc.rectangle

class PositionPointsDataWriteAzota2025 {
    // scales a point from the 1504x2171 template to the image size
    fun convertCoordinateOfPoint(
        image: Mat,
        point: AnchorPoint
    ) = AnchorPoint(point.id, point.x * image.width() / 1504.0, point.y * image.height() / 2171.0)

    fun getCenter(image: Mat, point: AnchorPoint): AnchorPoint {
        val hierarchy = Mat()
        val thresh: Mat = createThreshBlack(image )
        // Template coordinates are multiplied by image width / 1504 and height / 2171. On an
        // 800x1155 image, x = 300 becomes about 159.6.
        val pointInImage = convertCoordinateOfPoint(image, point)
        // Example: an 800-pixel-wide image gives a 48-pixel window, offset 24 pixels up and left
        // of the scaled point.
        val boundingRectSize = (image.width() * 0.06).toInt()
        val startX = pointInImage.x - boundingRectSize / 2
        val startY = pointInImage.y - boundingRectSize / 2
        var startPointRect = Point(startX, startY)
        // The window must lie inside thresh, or submat fails, so points closer than half a window
        // to an edge cannot be searched. Drawing on rect later writes into thresh because the
        // submat shares its pixels.
        val rect = thresh.submat(
            Rect(
                startPointRect.x.toInt(),
                startPointRect.y.toInt(),
                boundingRectSize,
                boundingRectSize
            )
        )
        val w = rect.width()
        val h = rect.height()
        matToBitmap(rect)
        val contours: MutableList<MatOfPoint> = mutableListOf<MatOfPoint>()
        findContours(
            rect,
            contours,
            hierarchy,
            RETR_TREE,
            CHAIN_APPROX_SIMPLE
        )
        // Contours are taken in findContours order, and the loop returns on the first accepted
        // one.
        for (contour in contours) {
            val rectBound = boundingRect(contour)
            val ar = rectBound.width.toFloat() / rectBound.height.toFloat()
            val wh: Float = (rectBound.width * rectBound.height).toFloat()
            val pixelRatio: Float = (countNonZero(rect.submat(rectBound))) / wh
            // Both tests must hold: an aspect ratio within 0.8 to 1.2, and a nonzero pixel share
            // below 0.25. For example, 24x24 with 100 nonzero pixels out of 576 gives 1.0 and
            // 0.17, so it is accepted.
            if (ar >= 0.8 && ar <= 1.2 && pixelRatio < 0.25) {
                val centerOfSquare =
                    Point(
                        rectBound.x + rectBound.width / 2.0,
                        rectBound.y + rectBound.height / 2.0
                    )
                "ANCHOR: $point.id".also { println(it) }
                rectangle(
                    rect,
                    Point(
                        rectBound.x.toDouble(),
                        rectBound.y.toDouble()
                    ),
                    Point(
                        rectBound.x + rectBound.width.toDouble(),
                        rectBound.y + rectBound.height.toDouble()
                    ),
                    Scalar(0.0, 255.0, 0.0),
                    1
                )
                matToBitmap(rect)
                // The center is computed inside the window, so the window origin is added to give
                // image coordinates, keeping the template id.
                return AnchorPoint(
                    pointInImage.id,
                    centerOfSquare.x + startPointRect.x,
                    centerOfSquare.y + startPointRect.y
                )
            }
        }
        // The fallback is the scaled template point when no contour meets both tests.
        return pointInImage
    }
}
