/*
 * Marks a graded sheet image after first padding it with a 100-pixel white band on top. It draws
 * the circles shifted down into the original area and writes the scores as two lines inside that
 * band. Padding writes into a new Mat, so the drawing lands on that copy, which is returned.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class DrawPointOnLargeImageUntHor2025  {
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
        // Thêm viền trắng 100px phía trên để ghi điểm
        val imageMakeBoder = Mat()
        // Top 100 and bottom, left and right 0, so a 600x800 input (rows x cols) becomes 700x800,
        // with the added rows filled white.
        Core.copyMakeBorder(image, imageMakeBoder, 100, 0, 0,0,Core.BORDER_CONSTANT, Scalar(255.0, 255.0, 255.0))
        // Chuyển ảnh xám (grayscale) thành ảnh BGR nếu cần
        if (imageMakeBoder.channels() == 1) {
            // This check runs after padding, so the white band is converted along with the image.
            Imgproc.cvtColor(imageMakeBoder, imageMakeBoder, Imgproc.COLOR_GRAY2BGR)
        }

        // Vẽ các điểm màu lên ảnh BGR, dịch xuống theo phần viền trên
        transformedPoints.forEach { point ->
            val position = Point(point.x.toDouble(), (point.y + 100).toDouble())
            val scalar =  when(point.color) {
                "Red" -> Scalar(0.0, 0.0, 255.0)
                "Green" -> Scalar(0.0, 255.0, 0.0)
                "Orange" -> Scalar(0.0, 120.0, 255.0)
                "Yellow" -> Scalar(0.0, 255.0, 255.0)
                else -> Scalar(0.0, 0.0, 0.0)
            }
            Imgproc.circle(imageMakeBoder, position,10, scalar, 2)
        }

        val textForP1 = "P1: ${correctP1}/${totalQuestion1} = ${GradeUtilsUntHor2025.roundNumber(scoreP1)}"
        val textForP2 = "P2: ${correctP2.joinToString("; ")} = ${GradeUtilsUntHor2025.roundNumber(scoreP2)}"

        val textForP3 = "P3: ${correctP3}/${totalQuestion3} = ${GradeUtilsUntHor2025.roundNumber(scoreP3)}"
        val textForTotal = "Tong: ${GradeUtilsUntHor2025.roundNumber(scoreP1 + scoreP2 + scoreP3)}"

        // Parts one and two share the first line, and part three and the total share the second,
        // e.g. "P3: 8/10 = … | Tong: …".
        val textForLine1 = "$textForP1 | $textForP2"
        val textForLine2 = "$textForP3 | $textForTotal"

        // Baselines at y=30 and y=80 both fall inside the 100 px band, so the text stays off the
        // sheet, though a long line can run past the right edge.
        val positionP1 = Point(20.0, 30.0)

        val positionP2 = Point(20.0, 80.0)

        val textColor = Scalar(0.0, 0.0, 255.0)

        Imgproc.putText(imageMakeBoder, textForLine1, positionP1, Imgproc.FONT_HERSHEY_DUPLEX, 1.2, textColor, 2)
        Imgproc.putText(imageMakeBoder, textForLine2, positionP2, Imgproc.FONT_HERSHEY_DUPLEX, 1.2, textColor, 2)

        // Chuyển ảnh 4 kênh về 3 kênh RGB
        Imgproc.cvtColor(imageMakeBoder, imageMakeBoder, Imgproc.COLOR_BGRA2RGB)
        // This is the padded Mat, not the caller's image.
        return imageMakeBoder
    }
}
