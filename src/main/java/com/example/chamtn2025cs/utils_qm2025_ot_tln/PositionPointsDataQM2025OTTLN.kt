/*
 * Locates anchor marks on a sheet image. An anchor's layout coordinates are first scaled into
 * pixel space. A small square around that spot is then cut from a black-thresholded copy, and the
 * first roughly square, mostly hollow contour found there gives the refined center. If no contour
 * qualifies, the scaled point is returned unchanged, so callers get a position back even without a
 * match.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class PositionPointsDataQM2025OTTLN {

    // Hàm chuyển đổi tọa độ theo tỷ lệ ảnh:
    fun convertCoordinateOfPoint(image: Mat, point: AnchorPoint): AnchorPoint {
        // Maps layout x in 0..2340 onto 30..width-30 and layout y in 0..709 onto 60..height-60;
        // e.g. on a 1060-wide image, x=1170 gives 1170*1000/2340+30 = 530.
        val newX = point.x * (image.width() - 60) / 2340.0 + 30.0
        val newY = point.y * (image.height() - 120) / 709.0 + 60.0
        return AnchorPoint(point.id, newX, newY)
    }

    // Hàm lấy tâm của vùng:
    fun getCenter(image: Mat, point: AnchorPoint): AnchorPoint {
        val paper = Mat()

        val threshImage = GradeUtilsQM2025OTTLN.createThreshBlack(image)
        val pixelPoint = convertCoordinateOfPoint(image, point)
        // The crop side is 4.5% of the width inside the margins, e.g. 45 px for a 1060-wide image,
        // and its half-side uses integer division (22); the crop must lie inside the image or
        // submat throws.
        val yellowSquareWidth = ((image.width() - 60) * 0.045).toInt()
        // Góc trên trái của vùng cắt quanh điểm neo
        val cropOrigin = Point(
            pixelPoint.x - yellowSquareWidth / 2, pixelPoint.y - yellowSquareWidth / 2
        )
        val cropSquareYellow = threshImage.submat(
            Rect(cropOrigin.x.toInt(), cropOrigin.y.toInt(), yellowSquareWidth, yellowSquareWidth)
        )

        val sizeW1 = cropSquareYellow.width()
        val sizeH1 = cropSquareYellow.height()
        GradeUtilsQM2025OTTLN.matToBitmap(cropSquareYellow)

        val cnts = ArrayList<MatOfPoint>()
        Imgproc.findContours(cropSquareYellow, cnts, paper, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE)
        for (c in cnts) {
            val rect = Imgproc.boundingRect(c)
            val ar = rect.width.toFloat() / rect.height
            val area = rect.width.toFloat() * rect.height
            val extend = Core.countNonZero(cropSquareYellow.submat(rect)) / area

            // Accepts a box whose width/height ratio is within 15% of square and where under a
            // quarter of its pixels are set, i.e. an outline rather than a filled blob; the first
            // match in contour order wins.
            if (ar.toDouble() in 0.85..1.15 && extend < 0.25) {
                val cnx = rect.x + rect.width / 2.0
                val cny = rect.y + rect.height / 2.0
                val center = Point(cnx, cny)

                println(point.id)

                Imgproc.rectangle(
                    cropSquareYellow, Point(rect.x.toDouble(), rect.y.toDouble()),
                    Point((rect.x + rect.width).toDouble(), (rect.y + rect.height).toDouble()),
                    Scalar(0.0, 255.0, 0.0), 1
                )
                GradeUtilsQM2025OTTLN.matToBitmap(cropSquareYellow)

                // Contour coordinates are relative to the crop, so the crop origin is added back
                // to return full-image pixels.
                return AnchorPoint(pixelPoint.id, cropOrigin.x + center.x, cropOrigin.y + center.y)
            }
        }

        // Trả về điểm gốc nếu không tìm thấy hình vuông màu vàng phù hợp
        return pixelPoint
    }

}
