/*
 * Marks a graded sheet image by drawing a hollow circle at each given point, in a colour picked by
 * name. It then writes four score lines in the top-left corner: parts one to three and their
 * total. The Mat passed in is altered in place and returned.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class DrawPointOnLargeImageUnt2025  {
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
        // Chuyển ảnh xám (grayscale) thành ảnh BGR nếu cần
        if (image.channels() == 1) {
            // Converting in place lets the coloured circles and red text show on a single-channel
            // input, but it changes the caller's Mat itself.
            Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2BGR)
        }

        // Vẽ các điểm màu lên ảnh BGR
        transformedPoints.forEach { point ->
            val position = Point(point.x.toDouble(), point.y.toDouble())
            // Scalars are in BGR order, so Red is (0,0,255) and Orange is (0,120,255); any other
            // name, such as "Blue", falls through to black.
            val scalar =  when(point.color) {
                "Red" -> Scalar(0.0, 0.0, 255.0)
                "Green" -> Scalar(0.0, 255.0, 0.0)
                "Orange" -> Scalar(0.0, 120.0, 255.0)
                "Yellow" -> Scalar(0.0, 255.0, 255.0)
                else -> Scalar(0.0, 0.0, 0.0)
            }
            // Radius 10 px with line thickness 2, so each mark is an outline ring, not a filled
            // dot.
            Imgproc.circle(image, position,10, scalar, 2)
        }

        val textForP1 = "P1: ${correctP1}/${totalQuestion1} = ${GradeUtilsUnt2025.roundNumber(scoreP1)}"
        // Part two lists its entries joined by "; ", so ["a","b"] becomes "P2: a; b = " followed
        // by the rounded score.
        val textForP2 = "P2: ${correctP2.joinToString("; ")} = ${GradeUtilsUnt2025.roundNumber(scoreP2)}"
        val textForP3 = "P3: ${correctP3}/${totalQuestion3} = ${GradeUtilsUnt2025.roundNumber(scoreP3)}"
        // The total adds the three unrounded scores and rounds only once, after the sum.
        val textForTotal = "Tong: ${GradeUtilsUnt2025.roundNumber(scoreP1 + scoreP2 + scoreP3)}"

        // Baselines sit 50 px apart from y=30, so the text block covers roughly the top 180 px of
        // the image and may hide marks there.
        val positionP1 = Point(20.0, 30.0)
        val positionP2 = Point(20.0, 80.0)
        val positionP3 = Point(20.0, 130.0)
        val positionTotal = Point(20.0, 180.0)

        val textColor = Scalar(0.0, 0.0, 255.0)

        Imgproc.putText(image, textForP1, positionP1, Imgproc.FONT_HERSHEY_DUPLEX, 1.2, textColor, 2)
        // Part two is drawn at scale 0.9, while the other lines use 1.2.
        Imgproc.putText(image, textForP2, positionP2, Imgproc.FONT_HERSHEY_DUPLEX, 0.9, textColor, 2)
        Imgproc.putText(image, textForP3, positionP3, Imgproc.FONT_HERSHEY_DUPLEX, 1.2, textColor, 2)
        Imgproc.putText(image, textForTotal, positionTotal, Imgproc.FONT_HERSHEY_DUPLEX, 1.2, textColor, 2)

        // Chuyển ảnh 4 kênh về 3 kênh RGB
        Imgproc.cvtColor(image, image, Imgproc.COLOR_BGRA2RGB)
        // This is the same Mat object the caller passed in.
        return image
    }
}
