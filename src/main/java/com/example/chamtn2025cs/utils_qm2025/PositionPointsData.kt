/*
 * Locates anchor marks on a sheet image. A point given on a 1185-by-1671 coordinate range is
 * scaled into the image with a margin. A square window of the black-threshold image is cut around
 * the scaled point, and the contours inside it are tested for a mark shape. getCenter looks for a
 * thin, roughly round outline and getCenter1 for a small solid square. Each returns the box center
 * of the first contour that matches, in full-image coordinates, or the scaled estimate when
 * nothing matches.
 */
package com.example.chamtn2025cs.utils_qm2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class PositionPointsData {
    fun convertCoordinateOfPoint(image: Mat, point: AnchorPoint): AnchorPoint {
        // Maps 0..1185 onto [30, width-30]: for a 1245-wide image, x=0 gives 30 and x=1185 gives
        // 1215; y is scaled the same way over 0..1671.
        val x = point.x * (image.width() - 60) / 1185.0 + 30
        val y = point.y * (image.height() - 60) / 1671.0 + 30
        return AnchorPoint(point.id, x, y)
    }

    fun getCenter(image: Mat, point: AnchorPoint): AnchorPoint {
        val heirarchy = Mat()
        val threshBlack = GradeUtils2025.createThreshBlack(image)
        val cPoint = convertCoordinateOfPoint(image, point)

        // The window side is 4.8% of the image width, truncated, so 1000 columns give a 48x48
        // window centered on the scaled point.
        val newWidth = (image.cols() * 0.048).toInt()
        val newHeight = newWidth * 1

        val leftCropPoint = Point(
            cPoint.x - newWidth / 2, cPoint.y - newHeight / 2
        )
        // The window must lie fully inside the image, so the scaled point needs at least half a
        // window of room from every edge or submat fails.
        val crop = threshBlack.submat(
            Rect(
                leftCropPoint.x.toInt(),
                leftCropPoint.y.toInt(),
                newWidth,
                newHeight
            )
        )
        val newCrop = crop
        val newCropWidth = newCrop.width()
        val newCropHeight = newCrop.height()

        GradeUtils2025.matToBitmap(newCrop)

        // Find contours inside the cropped anchor region
        val contours: MutableList<MatOfPoint?> = ArrayList<MatOfPoint?>()
        // RETR_TREE returns nested contours too, so the inner and outer edges of a ring are both
        // tested, in the order findContours gives them.
        Imgproc.findContours(
            newCrop,
            contours,
            heirarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )

        for (ctr in contours) {
            val rect = Imgproc.boundingRect(ctr)

            // Both ratios use the bounding box, not the contour. A zero-height box gives an
            // infinite aspect ratio and is skipped.
            val aspectRatio = rect.width.toFloat() / rect.height
            val area = (rect.width * rect.height).toFloat()

            val cropRegion = newCrop.submat(rect)
            val whitePixels = Core.countNonZero(cropRegion)
            val fillRatio = whitePixels / area

            val isCircle = aspectRatio >= 0.8 && aspectRatio <= 1.2
            // A near-square box (0.8 to 1.2) with under 25% of its pixels set is taken as a hollow
            // round outline; solid blobs fail the fill test.
            if (isCircle && fillRatio < 0.25) {
                // This is a circle-like shape
                val realX = rect.x + rect.width / 2.0
                val realY = rect.y + rect.height / 2.0

                val center = Point(realX, realY)
                val point1 = Point(rect.x.toDouble(), rect.y.toDouble())
                val point2 = Point((rect.x + rect.width).toDouble(), (rect.y + rect.height).toDouble())

                Imgproc.rectangle(newCrop, point1, point2, Scalar(0.0, 255.0, 0.0), 1)
                GradeUtils2025.matToBitmap(newCrop)

                // The center is relative to the window, so the window origin is added back to give
                // a position in the full image.
                return AnchorPoint(point.id, center.x + leftCropPoint.x, center.y + leftCropPoint.y)
            }
        }

        // Reached when no contour qualifies, leaving the caller the unrefined scaled position.
        return cPoint
    }

    // ================ GET POINT2 ================
    fun convertCoordinateOfPoint1(image: Mat, point: AnchorPoint): AnchorPoint {
        // Same mapping as convertCoordinateOfPoint but with a 60-pixel margin, so 0..1185 spans
        // [60, width-60].
        val x = point.x * (image.width() - 120) / 1185.0 + 60
        val y = point.y * (image.height() - 120) / 1671.0 + 60
        return AnchorPoint(point.id, x, y)
    }

    fun getCenter1(image: Mat, point: AnchorPoint): AnchorPoint {
        val heirarchy = Mat()
        val threshBlack = GradeUtils2025.createThreshBlack(image)
        val cPoint = convertCoordinateOfPoint1(image, point)

        // The window side is 9% of the width, so 1000 columns give a 90x90 window whose area,
        // 8100, is the basis for contourAreaRatio.
        val newWidth = (image.cols() * 0.09).toInt()
        val newHeight = (newWidth * 1.0).toInt()

        val leftCropPoint = Point(
            cPoint.x - newWidth / 2, cPoint.y - newHeight / 2
        )
        val crop = threshBlack.submat(
            Rect(
                leftCropPoint.x.toInt(),
                leftCropPoint.y.toInt(),
                newWidth,
                newHeight
            )
        )
        val newCrop = crop
        val newCropWidth = newCrop.width()
        val newCropHeight = newCrop.height()
        val newCropArea = newCropWidth * newCropHeight

        GradeUtils2025.matToBitmap(newCrop)

        // Find contours inside the cropped anchor region
        val contours: MutableList<MatOfPoint?> = ArrayList<MatOfPoint?>()
        Imgproc.findContours(
            newCrop,
            contours,
            heirarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )

        for (ctr in contours) {
            val rect = Imgproc.boundingRect(ctr)

            // Tính tỉ lệ và diện tích
            val aspectRatio = rect.width.toFloat() / rect.height
            val area = (rect.width * rect.height).toFloat()
            val contourAreaRatio = area / newCropArea

            // rect is relative to the window, so the region is taken from the window and sits
            // over the contour.
            val cropRegion = newCrop.submat(rect)
            val whitePixels = Core.countNonZero(cropRegion).toDouble()
            val fillRatio = whitePixels / area

            val isSquareAspect = aspectRatio >= 0.9 && aspectRatio <= 1.1
            // With the 90x90 window, an 18x18 box covers 324/8100 = 0.04 and passes; boxes outside
            // 243 to 445.5 pixels of area are rejected.
            val isReasonableArea = contourAreaRatio >= 0.03 && contourAreaRatio <= 0.055
            // More than 85% of the box must be set, so an 18x18 box needs at least 276 set pixels,
            // which selects a solid square over an outline.
            val isFilledEnough = fillRatio > 0.85

            if (isSquareAspect && isReasonableArea && isFilledEnough) {
                val realX = rect.x + rect.width / 2.0
                val realY = rect.y + rect.height / 2.0
                val center = Point(realX, realY)
                val topLeft = Point(rect.x.toDouble(), rect.y.toDouble())
                val bottomRight =
                    Point((rect.x + rect.width).toDouble(), (rect.y + rect.height).toDouble())

                Imgproc.rectangle(newCrop, topLeft, bottomRight, Scalar(0.0, 255.0, 0.0), 1)
                GradeUtils2025.matToBitmap(newCrop)

                return AnchorPoint(point.id, center.x + leftCropPoint.x, center.y + leftCropPoint.y)
            }
        }

        // Falls back to the scaled estimate when no contour is square, sized and filled as
        // required.
        return cPoint
    }
}
