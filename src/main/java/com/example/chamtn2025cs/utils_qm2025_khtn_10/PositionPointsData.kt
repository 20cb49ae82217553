/*
 * Locates anchor centres on a scanned sheet. A point given in a fixed 2193 by 3093 coordinate
 * space is first scaled into the image. A square patch is then cut from a black-thresholded copy
 * around that estimate, and its contours are tested for a square-ish mark. The first contour that
 * passes gives the refined centre in image coordinates; if none passes, the scaled estimate is
 * returned. Each getCenter variant pairs with its own scaling function, margin, patch size and
 * filter.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class PositionPointsData {
    /**
     * Scales into the image while reserving a 60 px margin, half on each side: for a 1000 px wide
     * image, x = 0 maps to 30 and x = 2193 maps to 2193 * 940 / 2193 + 30 = 970.
     */
    fun convertCoordinateOfPoint(
        image: Mat,
        point: AnchorPoint
    ): AnchorPoint {
        val imgWidthGoc = 2193
        val imgHeightGoc = 3093
        val sizeDot = 60
        val newX = point.x * (image.width() - sizeDot) / imgWidthGoc + sizeDot / 2
        val newY = point.y * (image.height() - sizeDot) / imgHeightGoc + sizeDot / 2
        return AnchorPoint(point.id, newX, newY)
    }

    fun getCenter(
        image: Mat,
        point: AnchorPoint
    ): AnchorPoint {
        val patchSizeRatioW = 0.048
        val patchSizeRatio = 1
        val minSolidity = 0.25
        val minAspectRatio = 0.8
        val maxAspectRatio = 1.2
        val hierarchy = Mat()
        val thresh = GradeUtils2025KHTN10.createThreshBlack(image)
        val convertedPoint = convertCoordinateOfPoint(image, point)
        // The patch side is 4.8% of the image width and is reused as the height, so 2000 columns
        // give a 96 by 96 patch.
        val patchWidth = (image.cols() * patchSizeRatioW).toInt()
        val patchHeight = patchWidth * patchSizeRatio
        val topLeft = Point(
            (convertedPoint.x - patchWidth / 2),
            (convertedPoint.y - patchHeight / 2)
        )
        // OpenCV's submat needs the rectangle inside thresh, so the estimate must lie at least
        // half a patch from every edge. The crop is a view, so the rectangle drawn later writes
        // into thresh.
        val crop = thresh.submat(
            Rect(topLeft.x.toInt(), topLeft.y.toInt(), patchWidth, patchHeight)
        )
        val wCrop = crop.width()
        val hCrop = crop.height()
        GradeUtils2025KHTN10.matToBitmap(crop)
        val contours: ArrayList<MatOfPoint> = arrayListOf()
        Imgproc.findContours(
            crop,
            contours,
            hierarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )
        // Contours are tried in findContours order, and the first acceptable one wins. It needs a
        // bounding box with width/height between 0.8 and 1.2, and fewer than a quarter of that
        // box's pixels may be nonzero.
        for (cnt in contours) {
            val boundingBox = Imgproc.boundingRect(cnt)
            val aspectRatio = boundingBox.width.toFloat() / boundingBox.height.toFloat()
            val area = boundingBox.width.toFloat() * boundingBox.height.toFloat()
            val boxRegion = crop.submat(boundingBox)
            val solid = Core.countNonZero(boxRegion).toFloat() / area
            val isValid = minAspectRatio <= aspectRatio && aspectRatio <= maxAspectRatio
            if (isValid && solid < minSolidity) {
                val centerX = boundingBox.x + (boundingBox.width / 2.0)
                val centerY = boundingBox.y + (boundingBox.height / 2.0)
                val center = Point(centerX, centerY)
                Imgproc.rectangle(
                    crop,
                    Point(boundingBox.x.toDouble(), boundingBox.y.toDouble()),
                    Point(
                        (boundingBox.x + boundingBox.width).toDouble(),
                        (boundingBox.y + boundingBox.height).toDouble()
                    ),
                    Scalar(0.0, 255.0, 0.0),
                    1
                )
                GradeUtils2025KHTN10.matToBitmap(crop)
                // The bounding-box centre is in patch coordinates, so adding topLeft moves it back
                // into image coordinates.
                return AnchorPoint(point.id, center.x + topLeft.x, center.y + topLeft.y)
            }
        }
        return convertedPoint
    }

    /**
     * Uses the same scaling as convertCoordinateOfPoint but with a 120 px margin: for a 1000 px
     * wide image, x = 0 maps to 60 and x = 2193 maps to 940.
     */
    fun convertCoordinateOfPoint1(
        image: Mat,
        point: AnchorPoint
    ): AnchorPoint {
        val imgWidthGoc = 2193
        val imgHeightGoc = 3093
        val sizeDot = 120
        val newX = point.x * (image.width() - sizeDot) / imgWidthGoc + sizeDot / 2
        val newY = point.y * (image.height() - sizeDot) / imgHeightGoc + sizeDot / 2
        return AnchorPoint(point.id, newX, newY)
    }

    /**
     * Takes its starting estimate from convertCoordinateOfPoint1 and searches a patch 9% of the
     * image width wide, using the three-part filter below.
     */
    fun getCenter1(
        image: Mat,
        point: AnchorPoint,
    ): AnchorPoint {
        val hierarchy = Mat()
        // Validation thresholds
        val patchSizeRatioW = 0.09
        val patchSizeRatio = 1.0
        val minSolidity = 0.03
        val maxSolidity = 0.055
        val minAspectRatio = 0.9
        val maxAspectRatio = 1.1
        val thresh = GradeUtils2025KHTN10.createThreshBlack(image)
        val convertedPoint = convertCoordinateOfPoint1(image, point)
        val patchWidth = (image.cols() * patchSizeRatioW).toInt()
        val patchHeight = (patchWidth * patchSizeRatio).toInt()
        val topLeft = Point(
            (convertedPoint.x - patchWidth / 2),
            (convertedPoint.y - patchHeight / 2)
        )
        val crop = thresh.submat(
            Rect(topLeft.x.toInt(), topLeft.y.toInt(), patchWidth, patchHeight)
        )
        // MIN_AREA holds the whole patch area and is the denominator of solidity, so solidity is
        // the box's share of the patch.
        val MIN_AREA = crop.width() * crop.height()
        GradeUtils2025KHTN10.matToBitmap(crop)
        val contours: ArrayList<MatOfPoint> = arrayListOf()
        Imgproc.findContours(
            crop,
            contours,
            hierarchy,
            Imgproc.RETR_TREE,
            Imgproc.CHAIN_APPROX_SIMPLE
        )
        for (cnt in contours) {
            val boundingBox = Imgproc.boundingRect(cnt)
            val aspectRatio = boundingBox.width.toFloat() / boundingBox.height.toFloat()
            val area = boundingBox.width.toFloat() * boundingBox.height.toFloat()
            val solidity = area / MIN_AREA
            // The box is taken from crop, so its crop-relative coordinates index this patch.
            val blackPixels = crop.submat(boundingBox)
            val blackRatio = Core.countNonZero(blackPixels).toDouble() / area
            // Example: a 180 by 180 patch has area 32400. A 40 by 40 box gives aspect 1.0 and
            // solidity 1600 / 32400 ≈ 0.049, which is inside 0.03 to 0.055. It is accepted only if
            // more than 85% of its pixels are nonzero.
            if (
                (minAspectRatio <= aspectRatio && aspectRatio <= maxAspectRatio) &&
                (minSolidity <= solidity && solidity <= maxSolidity)
            ) {
                if (blackRatio > 0.85) {
                    val centerX = boundingBox.x + (boundingBox.width / 2.0)
                    val centerY = boundingBox.y + (boundingBox.height / 2.0)
                    val center = Point(centerX, centerY)
                    Imgproc.rectangle(
                        crop,
                        Point(boundingBox.x.toDouble(), boundingBox.y.toDouble()),
                        Point(
                            (boundingBox.x + boundingBox.width).toDouble(),
                            (boundingBox.y + boundingBox.height).toDouble()
                        ),
                        Scalar(0.0, 255.0, 0.0),
                        1
                    )
                    GradeUtils2025KHTN10.matToBitmap(crop)
                    return AnchorPoint(point.id, center.x + topLeft.x, center.y + topLeft.y)
                }
            }
        }
        return convertedPoint
    }
}
