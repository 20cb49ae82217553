package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class PositionPointsDataUnt2025 {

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
        // The anchor coordinate is mapped from a 2254 x 3437 reference layout into the image after
        // removing a 60 px margin on each side; for example, x = 1127 on a 1320 px wide image
        // gives 1127 * 1200 / 2254 + 60 = 660.
        val y = point.y * (image.height() - 120) / 3437.0 + 60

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
        // The ROI is centred on the mapped point; an anchor within roiSize/2 of an edge gives a
        // Rect outside the image, and submat throws.
        val roiX = pointImage.x - roiSize / 2
        val roiY = pointImage.y - roiSize / 2
        val roiRect = Point(roiX, roiY)
        val roi = threshImage.submat(Rect(roiRect.x.toInt(), roiRect.y.toInt(), roiSize, roiSize))

        // Convert the ROI to a bitmap
        GradeUtilsUnt2025.matToBitmap(roi)

        // find contour of the ROI to get the center
        val contours = mutableListOf<MatOfPoint>()
        // RETR_TREE returns nested contours too, so the inner hole of a hollow marker can also be
        // tested.
        Imgproc.findContours(roi, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        for (contour in contours) {
            val rect = Imgproc.boundingRect(contour)
            val ar = rect.width.toFloat() / rect.height.toFloat()
            val area = rect.width.toFloat() * rect.height.toFloat()
            val filled = Core.countNonZero(roi.submat(rect)).toFloat()
            val fillRatio = filled / area.toFloat()
            // The first roughly square contour whose box is less than a quarter filled wins, so
            // contour order decides between several candidates.
            if (ar in 0.8..1.2 && fillRatio < 0.25) {
                val center = Point((rect.x + rect.width / 2.0), (rect.y + rect.height / 2.0))
                Imgproc.rectangle(roi, Point(rect.x.toDouble(), rect.y.toDouble()), Point((rect.x + rect.width).toDouble(), (rect.y + rect.height).toDouble()), Scalar(0.0, 255.0, 0.0), 1)
                GradeUtilsUnt2025.matToBitmap(roi)

                // add the roiRect to the center
                val roiCenter = Point(center.x + roiRect.x, center.y + roiRect.y)
                // The centre is found in ROI coordinates and is shifted back to image coordinates
                // by adding the ROI origin.
                return AnchorPoint(point.id, roiCenter.x, roiCenter.y)
            }
        }
        // When no contour qualifies, the mapped position is returned unrefined, so callers always
        // get a point.
        return pointImage
    }

    /**
     * Get the center of the large point
     *
     * @param image
     * @param point
     */
    fun getCenterLargePoint(image: Mat, point: AnchorPoint): AnchorPoint {
        // Same search as getCenter, but with a twice-as-wide window and a filter on box size
        // instead of fill.
        val hierarchy = Mat()
        val threshImage = GradeUtilsUnt2025.createThreshBlack(image)

        // Convert the point to the image coordinates
        val pointImage = convertCoordinateOfPoint(image, point)

        // take image from anchor point, a square of about 10% of the image width, as ROI
        val roiSize = (image.cols() * 0.096).toInt()
        val roiX = pointImage.x - roiSize / 2
        val roiY = pointImage.y - roiSize / 2
        val roiRect = Point(roiX, roiY)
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
            // A box covering 8% to 15% of the ROI is accepted; in a 100 x 100 ROI that is roughly
            // a 28 to 39 px square.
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
