package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * This mirrors PositionPointsDataUnt2025 except for the vertical reference height, so both must
 * stay in step with GradeUtilsUnt2025.
 */
class PositionPointsDataUntNoSBD2025 {
    /**
     * Convert the coordinates of the point from the original image to the scaled image
     *
     * @param image the image
     * @param point the point to convert (AnchorPoint)
     * @return the converted point (AnchorPoint)
     */
    fun convertCoordinateOfPoint(image: Mat, point: AnchorPoint): AnchorPoint {
        // Apply scaling and padding offset (+60 pixels)
        val x = point.x * (image.width() - 120) / 2254.0 + 60
        // The reference height here is 2762 instead of 3437, while the width and the 60 px margin
        // are the same as the portrait layout.
        val y = point.y * (image.height() - 120) / 2762.0 + 60

        // Create and return new AnchorPoint with transformed coordinates
        return AnchorPoint(point.id, x, y)
    }

    /**
     * get the center of the point
     *
     * @param image the image
     * @param point the point to get the center (AnchorPoint)
     * @return the center of the point (AnchorPoint)
     */
    fun getCenter(image: Mat, point: AnchorPoint): AnchorPoint {
        val hierarchy = Mat()
        val threshImage = GradeUtilsUnt2025.createThreshBlack(image)

        // Convert the point to the image coordinates
        val pointImage = convertCoordinateOfPoint(image, point)

        // take image from anchor point, a square of about 5% of the image width, as ROI
        val roiSize = (image.cols() * 0.048).toInt()
        val roiX = pointImage.x - roiSize / 2
        val roiY = pointImage.y - roiSize / 2
        val roiRect = Point(roiX, roiY)
        // The ROI must lie fully inside the image; an anchor near a border makes submat throw.
        val roi = threshImage.submat(Rect(roiRect.x.toInt(), roiRect.y.toInt(), roiSize, roiSize))

        // Convert the ROI to a bitmap
        GradeUtilsUnt2025.matToBitmap(roi)

        // find contour of the ROI to get the center
        val contours = mutableListOf<MatOfPoint>()
        Imgproc.findContours(roi, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        for (contour in contours) {
            val rect = Imgproc.boundingRect(contour)
            val ar = rect.width.toFloat() / rect.height.toFloat()
            val area = rect.width.toFloat() * rect.height.toFloat()
            val filled = Core.countNonZero(roi.submat(rect)).toFloat()
            val fillRatio = filled / area.toFloat()
            // The aspect ratio must be between 0.8 and 1.2 and under 25% of the box may be filled,
            // so a solid blob is skipped.
            if (ar in 0.8..1.2 && fillRatio < 0.25) {
                val center = Point((rect.x + rect.width / 2.0), (rect.y + rect.height / 2.0))
                Imgproc.rectangle(roi, Point(rect.x.toDouble(), rect.y.toDouble()), Point((rect.x + rect.width).toDouble(), (rect.y + rect.height).toDouble()), Scalar(0.0, 255.0, 0.0), 1)

                // add the roiRect to the center
                val roiCenter = Point(center.x + roiRect.x, center.y + roiRect.y)
                return AnchorPoint(point.id, roiCenter.x, roiCenter.y)
            }
        }
        return pointImage
    }

    /**
     * Get the center of the large point
     *
     * @param image
     * @param point
     */
    fun getCenterLargePoint(image: Mat, point: AnchorPoint): AnchorPoint {
        val hierarchy = Mat()
        val threshImage = GradeUtilsUnt2025.createThreshBlack(image)

        // Convert the point to the image coordinates
        val pointImage = convertCoordinateOfPoint(image, point)

        // take image from anchor point, a square of about 10% of the image width, as ROI
        val roiSize = (image.cols() * 0.096).toInt()
        val roiX = pointImage.x - roiSize / 2
        val roiY = pointImage.y - roiSize / 2
        val roiRect = Point(roiX, roiY)
        // At 9.6% of the width, a 1200 px image gives a 115 px ROI around the mapped point.
        val roi = threshImage.submat(Rect(roiRect.x.toInt(), roiRect.y.toInt(), roiSize, roiSize))
        // calculate the area of the ROI
        val roiArea = roi.cols() * roi.rows()

        // Convert the ROI to a bitmap
        GradeUtilsUnt2025.matToBitmap(roi)

        // find contour of the ROI to get the center
        val contours = mutableListOf<MatOfPoint>()
        Imgproc.findContours(roi, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        for (contour in contours) {
            val rect = Imgproc.boundingRect(contour)
            val ar = rect.width.toFloat() / rect.height.toFloat()
            val area = rect.width.toFloat() * rect.height.toFloat()
            val areaRatio = area / roiArea.toFloat()
            // Box area relative to the ROI area must be within 8% to 15%, so this depends on
            // roiSize.
            if (ar in 0.8..1.2 && areaRatio in 0.08..0.15) {
                val center = Point((rect.x + rect.width / 2.0), (rect.y + rect.height / 2.0))
                Imgproc.rectangle(roi, Point(rect.x.toDouble(), rect.y.toDouble()), Point((rect.x + rect.width).toDouble(), (rect.y + rect.height).toDouble()), Scalar(0.0, 255.0, 0.0), 1)

                // add the roiRect to the center
                val roiCenter = Point(center.x + roiRect.x, center.y + roiRect.y)
                return AnchorPoint(point.id, roiCenter.x, roiCenter.y)
            }
        }
        return pointImage
    }

}
