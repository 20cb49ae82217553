/*
 * Marks graded answer positions and writes score lines on a sheet image, then returns it ready for
 * display. Each point gets a hollow circle of radius 10 px, coloured according to its color name.
 * Four red lines of text then show part 1 and part 3 as correct/total, part 2 as a joined list,
 * and the overall total, each score rounded through GradeUtils.roundNumber. Finally the image is
 * converted to RGB channel order. All drawing is done on the Mat that is passed in.
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class DrawPointOnLargeImage {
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
        // No copy is made, so every drawing step and channel conversion below changes the caller's
        // Mat.
        val large = image

        // Nếu ảnh đang là grayscale, chuyển sang BGR để có thể vẽ màu
        if (large.channels() == 1) {
            // A single-channel image would only keep one component of each colour Scalar, so it is
            // expanded to three channels first.
            Imgproc.cvtColor(large, large, Imgproc.COLOR_GRAY2BGR)
        }

        // Vẽ các điểm
        for (pt in transformedPoints) {
            val center = Point(pt.x.toDouble(), pt.y.toDouble())
            // The Scalars are in BGR order; for example, "Red" is (0, 0, 255). Any other name,
            // including a different case such as "green", falls back to black.
            val colorMat = when (pt.color) {
                "Green" -> Scalar(0.0, 255.0, 0.0)
                "Red" -> Scalar(0.0, 0.0, 255.0)
                "Yellow" -> Scalar(0.0, 255.0, 255.0)
                "Orange" -> Scalar(0.0, 120.0, 255.0)
                else -> Scalar(0.0, 0.0, 0.0)
            }
            Imgproc.circle(large, center, 10, colorMat, 2)
        }

       // Vẽ văn bản lên ảnh
       val text1 = "P1: $correctP1/$totalQuestion1 = ${GradeUtils.roundNumber(scoreP1)}"
       // Part 2 shows its list entries instead of a count; for example, ["a", "b"] is written as
       // "P2: a; b = " followed by the score.
       val text2 = "P2: ${correctP2.joinToString("; ")} = ${GradeUtils.roundNumber(scoreP2)}"
       val text3 = "P3: $correctP3/$totalQuestion3 = ${GradeUtils.roundNumber(scoreP3)}"
       // The total adds the unrounded part scores and rounds only once.
       val text4 = "Tong: "+ GradeUtils.roundNumber(scoreP1 + scoreP2 + scoreP3)

        // The text baselines are 50 px apart starting at y = 30, which keeps the 1.2-scale lines
        // from overlapping.
        val pos1 = Point(20.0, 30.0)
        val pos2 = Point(20.0, 80.0)
        val pos3 = Point(20.0, 130.0)
        val pos4 = Point(20.0, 180.0)


        // Màu đỏ cho văn bản
        val colorRed = Scalar(0.0, 0.0, 255.0)

        // Vẽ văn bản lên ảnh
        Imgproc.putText(
            large, text1, pos1,
            Imgproc.FONT_HERSHEY_DUPLEX, 1.2, colorRed, 2
        )
        Imgproc.putText(
            large, text2, pos2,
            Imgproc.FONT_HERSHEY_DUPLEX, 1.2, colorRed, 2
        )
        Imgproc.putText(
            large, text3, pos3,
            Imgproc.FONT_HERSHEY_DUPLEX, 1.2, colorRed, 2
        )
        Imgproc.putText(
            large, text4, pos4,
            Imgproc.FONT_HERSHEY_DUPLEX, 1.2, colorRed, 2
        )


        // ➤ Chuyển ảnh sang RGB (cho hiển thị UI)
        Imgproc.cvtColor(large, large, Imgproc.COLOR_BGRA2RGB)

        // The same object that was passed in is returned, now in RGB order, so further drawing
        // with BGR Scalars would swap red and blue.
        return large
    }

}
