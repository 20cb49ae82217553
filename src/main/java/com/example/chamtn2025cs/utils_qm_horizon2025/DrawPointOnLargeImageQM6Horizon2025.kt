/*
 * Renders a grading summary onto an image. It first copies the input into a taller image with a
 * white 100-pixel band added on top. It then circles each given point in a colour chosen from its
 * color string. Next it writes the three part scores and their rounded total into that band, and
 * finally changes the channel order before returning the result.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class DrawPointOnLargeImageQM6Horizon2025 {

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
            // Height of the white band. Each point's y is shifted by this amount so its circle
            // lands on the same pixel of the original image. The text baselines at y 30 and 80
            // fall inside the band.
            val headerSize = 100
            val imageWithHeader = Mat()

            // Thêm padding trắng ở trên
            org.opencv.core.Core.copyMakeBorder(
                image, imageWithHeader,
                headerSize, 0, 0, 0,
                org.opencv.core.Core.BORDER_CONSTANT,
                Scalar(255.0, 255.0, 255.0)
            )

            // Chuyển sang grayscale -> BGR nếu cần
            if (imageWithHeader.channels() == 1) {
                // A one-channel image could not hold coloured circles or text, so it is expanded
                // to three channels first.
                Imgproc.cvtColor(imageWithHeader, imageWithHeader, Imgproc.COLOR_GRAY2BGR)
            }

            // Vẽ điểm
            for (point in transformedPoints) {
                val x = point.x
                val y = point.y + headerSize  // lệch xuống do có padding

                val pt = org.opencv.core.Point(x.toDouble(), y.toDouble())

                // Scalars are in BGR order; for example, "Orange" is blue 0, green 120, red 255.
                // Any unmatched name, including a different letter case, is drawn black.
                val color = when (point.color) {
                    "Orange" -> Scalar(0.0, 120.0, 255.0)
                    "Yellow" -> Scalar(0.0, 255.0, 255.0)
                    "Red" -> Scalar(0.0, 0.0, 255.0)
                    "Green" -> Scalar(0.0, 255.0, 0.0)
                    else -> Scalar(0.0, 0.0, 0.0)
                }

                // Radius 10 pixels, outline thickness 2.
                Imgproc.circle(imageWithHeader, pt, 10, color, 2)
            }

            val correctP1Text = "P1: $correctP1/$totalQuestion1 = ${GradeUtilsQMHorizon2025.roundNumber(scoreP1)}"
            // Unlike P1 and P3, part 2 shows the correctP2 strings joined by "; " rather than a
            // count over a total.
            val correctP2Text = "P2: ${correctP2.joinToString("; ")} = ${GradeUtilsQMHorizon2025.roundNumber(scoreP2)}"
            val correctP3Text = "P3: $correctP3/$totalQuestion3 = ${GradeUtilsQMHorizon2025.roundNumber(scoreP3)}"
            val toNGhiDiemText = "Tong: ${GradeUtilsQMHorizon2025.roundNumber(scoreP1 + scoreP2 + scoreP3)}"

            // Vẽ text lên đầu ảnh
            val line1 = "$correctP1Text | $correctP2Text"
            val line2 = "$correctP3Text | $toNGhiDiemText"

            val line1Point = org.opencv.core.Point(20.0, 30.0)
            val line2Point = org.opencv.core.Point(20.0, 80.0)

            val textColor = Scalar(0.0, 0.0, 255.0)
            Imgproc.putText(imageWithHeader, line1, line1Point, Imgproc.FONT_HERSHEY_DUPLEX, 1.2, textColor, 2)
            Imgproc.putText(imageWithHeader, line2, line2Point, Imgproc.FONT_HERSHEY_DUPLEX, 1.2, textColor, 2)

            // Đổi thứ tự kênh màu trước khi trả về
            Imgproc.cvtColor(imageWithHeader, imageWithHeader, Imgproc.COLOR_RGBA2BGR)

            // The result is a new Mat that is headerSize rows taller than the input.
            return imageWithHeader
        }

}
