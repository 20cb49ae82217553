/*
 * Refines the position of an anchor marker on a sheet image. A nominal point is first scaled from
 * a fixed reference grid into the image's pixel space. A square window around it is then cut from
 * a black-threshold copy, and the contours in that window are searched for a nearly square, mostly
 * hollow shape. The first such shape's bounding-box center, shifted back into image coordinates,
 * becomes the refined point; if none qualifies, the scaled point is returned. Both search methods
 * call convertCoordinateOfPoint first and differ only in window size.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class PositionPointsDataTNMK {
    fun convertCoordinateOfPoint(image: Mat, point: AnchorPoint): AnchorPoint {
        // Maps x in 0..1185 linearly onto 60..cols-60, and y in 0..1750 onto 60..rows-60; e.g.
        // with 1305 columns the scale is 1.0, so x=100 becomes 160.
        val newX = point.x * (image.cols() - 120) / 1185.0 + 60
        val newY = point.y * (image.rows() - 120) / 1750.0 + 60
        return AnchorPoint(point.id, newX, newY)
    }


    fun getCenter(image: Mat, point: AnchorPoint): AnchorPoint {
        val hierarchy = Mat()
        val imageThresh = GradeUtilsTNMK2025.createThreshBlack(image)
        val convertPointMap = convertCoordinateOfPoint(image, point)
        // The window side is 4.8% of image width, e.g. 48 px for a 1000-px-wide image, and it is
        // centered by subtracting half (24) from the mapped point; the window must lie inside the
        // image for submat to succeed.
        val sizeRectPin = (image.cols() * 0.048).toInt()
        val sizeRectPinHalf = sizeRectPin / 2
        val positionRect =
            Point(convertPointMap.x - sizeRectPinHalf, convertPointMap.y - sizeRectPinHalf)
        // submat shares pixels with imageThresh, so the rectangle drawn into pinCorner later also
        // changes imageThresh.
        val pinCorner = imageThresh.submat(
            Rect(
                positionRect.x.toInt(),
                positionRect.y.toInt(),
                sizeRectPin,
                sizeRectPin
            )
        )
        GradeUtilsTNMK2025.matToBitmap(pinCorner)
        val contours = mutableListOf<MatOfPoint>()
        // RETR_TREE returns nested contours too, so both the outer and inner outline of a
        // ring-shaped marker can be tested; the first contour in list order that passes wins.
        Imgproc.findContours(
            pinCorner, contours, hierarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )

        // Look for a nearly square, mostly hollow marker around the expected position
        for (contour in contours) {
            val bx = Imgproc.boundingRect(contour)
            val withHeightRatio = bx.width.toFloat() / bx.height.toFloat()
            val areaBoundingRect = bx.width.toFloat() * bx.height.toFloat()
            val areaCutByBoundingRect = pinCorner.submat(bx)
            // Fill ratio is set pixels over bounding-box area: a 20x22 box with 100 set pixels has
            // aspect 0.91 and ratio 0.23 and passes, while a solid square near 1.0 fails.
            val areaRatio =
                Core.countNonZero(areaCutByBoundingRect).toFloat() / areaBoundingRect.toFloat()
            if (withHeightRatio in 0.8..1.2 && areaRatio < 0.3) {
                val boxCenter = Point(bx.x + bx.width / 2.0, bx.y + bx.height / 2.0)
                val topLeftDraw = Point(bx.x.toDouble(), bx.y.toDouble())
                val bottomRightDraw = Point((bx.x + bx.width).toDouble(), (bx.y + bx.height).toDouble())
                Imgproc.rectangle(
                    pinCorner, topLeftDraw, bottomRightDraw, Scalar(
                        0.0, 255.0, 0.0
                    ), 1
                )
                GradeUtilsTNMK2025.matToBitmap(pinCorner)
                println(convertPointMap.id)
                // Adds the window's top-left corner to convert the box center back to image
                // coordinates; e.g. a window at (476, 676) and box (10, 12, 20, 20) give (496,
                // 698).
                return AnchorPoint(
                    convertPointMap.id,
                    positionRect.x + boxCenter.x,
                    positionRect.y + boxCenter.y
                )
            }
        }

        // Fallback when no contour qualifies: the scaled nominal point, without refinement.
        return convertPointMap
    }

    fun getCenterLargePoint(image: Mat, point: AnchorPoint): AnchorPoint {
        val hierarchy = Mat()
        val imageThresh = GradeUtilsTNMK2025.createThreshBlack(image)
        val convertPointMap = convertCoordinateOfPoint(image, point)
        // Same search as getCenter but with a window twice as wide, 9.6% of image width (96 px at
        // 1000 columns), so the same bounds precondition applies to a larger area.
        val sizeRectPin = (image.cols() * 0.096).toInt()
        val sizeRectPinHalf = sizeRectPin / 2
        val positionRect =
            Point(convertPointMap.x - sizeRectPinHalf, convertPointMap.y - sizeRectPinHalf)
        val pinCorner = imageThresh.submat(
            Rect(
                positionRect.x.toInt(),
                positionRect.y.toInt(),
                sizeRectPin,
                sizeRectPin
            )
        )
        GradeUtilsTNMK2025.matToBitmap(pinCorner)

        val contours = mutableListOf<MatOfPoint>()
        Imgproc.findContours(
            pinCorner, contours, hierarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )

        for (contour in contours) {
            val bx = Imgproc.boundingRect(contour)
            val withHeightRatio = bx.width.toFloat() / bx.height.toFloat()
            val areaBoundingRect = bx.width.toFloat() * bx.height.toFloat()
            val areaCutByBoundingRect = pinCorner.submat(bx)
            val areaRatio =
                Core.countNonZero(areaCutByBoundingRect).toFloat() / areaBoundingRect.toFloat()
            if (withHeightRatio in 0.8..1.2 && areaRatio < 0.3) {


                val boxCenter = Point(bx.x + bx.width / 2.0, bx.y + bx.height / 2.0)
                val topLeftDraw = Point(bx.x.toDouble(), bx.y.toDouble())
                val bottomRightDraw = Point((bx.x + bx.width).toDouble(), (bx.y + bx.height).toDouble())
                Imgproc.rectangle(
                    pinCorner, topLeftDraw, bottomRightDraw, Scalar(
                        0.0, 255.0, 0.0
                    ), 1
                )
                GradeUtilsTNMK2025.matToBitmap(pinCorner)

                return AnchorPoint(
                    convertPointMap.id,
                    positionRect.x + boxCenter.x,
                    positionRect.y + boxCenter.y
                )


            }
        }

        return convertPointMap
    }
}
