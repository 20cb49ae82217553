package com.example.chamtn2025cs.utils_qm2025_ot_tln

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class DrawPointOnLargeImageQM2025OTTLN {

    // Hàm vẽ các điểm màu lên ảnh và trả về ảnh kết quả
    fun drawPointOnLargeImage(
        image: Mat,
        transformedPoints: List<CirclePoint>,
        correctP1: Int,
        scoreP1: Double,
        totalQuestion1: Int,
        correctP2: List<String>,
        scoreP2: Double,
        totalQuestion2: Int,
        correctP3: Int,
        scoreP3: Double,
        totalQuestion3: Int
    ): Mat {
        // Thêm phần trắng vào trên cùng để có chỗ ghi điểm
        val paddedImage = Mat()
        // Adds 100 white rows above the image only, so the score text has room; x coordinates are
        // unchanged.
        Core.copyMakeBorder(image, paddedImage, 100, 0, 0, 0, Core.BORDER_CONSTANT, Scalar(255.0, 255.0, 255.0))

        // Ảnh xám thì chuyển sang BGR để vẽ được màu
        if (paddedImage.channels() == 1) {
            // Color circles and red text need three channels; a single-channel image is converted
            // in place first.
            Imgproc.cvtColor(paddedImage, paddedImage, Imgproc.COLOR_GRAY2BGR)
        }

        // Vẽ điểm
        for (point in transformedPoints) {
            // Shift y by the same 100 rows added on top, e.g. a point at y=250 is drawn at y=350.
            val adjustedPoint = Point(point.x.toDouble(), (point.y + 100).toDouble()) // Dịch xuống theo phần viền đã thêm
            val color = when (point.color) {
                "Orange" -> Scalar(0.0, 120.0, 255.0)
                "Yellow" -> Scalar(0.0, 255.0, 255.0)
                "Red" -> Scalar(0.0, 0.0, 255.0)
                "Green" -> Scalar(0.0, 255.0, 0.0)
                else -> Scalar(0.0, 0.0, 0.0)
            }
            // Hollow circles of radius 10 and thickness 2 leave the marked bubble visible
            // underneath.
            Imgproc.circle(paddedImage, adjustedPoint, 10, color, 2)
        }

        // Hiển thị điểm
        val mc = GradeUtilsQM2025OTTLN.roundNumber(scoreP3)
        val scoreText = "KQ: $correctP3/$totalQuestion3 = $mc"

        val width = paddedImage.cols()

        // Baseline y=80 keeps the text inside the 100-row white band.
        Imgproc.putText(paddedImage, scoreText, Point(20.0, 80.0), Imgproc.FONT_HERSHEY_DUPLEX, 1.2, Scalar(0.0, 0.0, 255.0), 2)

        // Chuyển BGR thành RGB trước khi hiển thị
        val rgbImage = Mat()
        Imgproc.cvtColor(paddedImage, rgbImage, Imgproc.COLOR_BGRA2RGB)

        return rgbImage
    }

}
