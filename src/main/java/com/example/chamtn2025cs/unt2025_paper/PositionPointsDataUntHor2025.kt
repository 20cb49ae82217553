package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class PositionPointsDataUntHor2025 {
    /**
     * Convert the coordinates of the point from the original image to the scaled image
     *
     * @param image the image
     * @param point the point to convert (AnchorPoint)
     * @return the converted point (AnchorPoint)
     */
    fun convertCoordinateOfPoint(image: Mat, point: AnchorPoint): AnchorPoint {
        // Apply scaling and padding offset (+30 pixels)
        val x = point.x * (image.width() - 60) / 2546.0 + 30
        // The landscape layout maps from a 2546 x 1813 reference with a 30 px margin; for example,
        // y = 906.5 on a 1873 px tall image gives 906.5 * 1813 / 1813 + 30 = 936.5.
        val y = point.y * (image.height() - 60) / 1813.0 + 30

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
        val threshImage = GradeUtilsUntHor2025.createThreshBlack(image)

        // Convert the point to the image coordinates
        val pointImage = convertCoordinateOfPoint(image, point)

        // take image from anchor point, a square of about 4.5% of the padded image width, as ROI
        val roiSize = ((image.cols() - 60) * 0.045).toInt()
        val roiX = pointImage.x - roiSize / 2
        val roiY = pointImage.y - roiSize / 2
        val roiRect = Point(roiX, roiY)
        val roi = threshImage.submat(Rect(roiRect.x.toInt(), roiRect.y.toInt(), roiSize, roiSize))

        // Convert the ROI to a bitmap
        GradeUtilsUntHor2025.matToBitmap(roi)

        // find contour of the ROI to get the center
        val contours = mutableListOf<MatOfPoint>()
        Imgproc.findContours(roi, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)

        for (contour in contours) {
            val rect = Imgproc.boundingRect(contour)
            val ar = rect.width.toFloat() / rect.height.toFloat()
            val area = rect.width.toFloat() * rect.height.toFloat()
            val filled = Core.countNonZero(roi.submat(rect)).toFloat()
            val fillRatio = filled / area.toFloat()
            // Only the first square, sparsely filled contour is used; if none qualifies, the
            // unrefined mapped point is returned.
            if (ar in 0.8..1.2 && fillRatio < 0.25) {
                val center = Point((rect.x + rect.width / 2.0), (rect.y + rect.height / 2.0))
                println(point.id)
                Imgproc.rectangle(roi, Point(rect.x.toDouble(), rect.y.toDouble()), Point((rect.x + rect.width).toDouble(), (rect.y + rect.height).toDouble()), Scalar(0.0, 255.0, 0.0), 1)
                GradeUtilsUntHor2025.matToBitmap(roi)

                // add the roiRect to the center
                val roiCenter = Point(center.x + roiRect.x, center.y + roiRect.y)
                return AnchorPoint(point.id, roiCenter.x, roiCenter.y)
            }
        }
        return pointImage
    }

}
