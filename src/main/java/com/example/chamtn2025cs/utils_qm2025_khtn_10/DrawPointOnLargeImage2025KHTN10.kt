package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class DrawPointOnLargeImage2025KHTN10 {

    /**
     * Same drawing as the HSG302000 version, plus a P3 line; the P2 text is never split here, so a
     * long answer list can run off the right edge.
     */
    fun drawPointOnLargeImage(
        image: Mat,
        transformedPoints: MutableList<CirclePoint>,
        correctP1: Int,
        scoreP1: Double,
        totalQuestion1: Int,
        correctP2: MutableList<String>,
        scoreP2: Double,
        totalQuestion2: Int,
        correctP3: Int,
        scoreP3: Double,
        totalQuestion3: Int
    ): Mat {

        // 1. Convert grayscale to BGR if needed
        if (image.channels() == 1) {
            Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2BGR)
        }

        //drawingCirclePoint
        for (point in transformedPoints) {
            val center = Point(point.x.toDouble(), point.y.toDouble())
            // Any color name outside the four listed falls back to black.
            val color =
                when (point.color) {
                    "Green" -> Scalar(0.0, 255.0, 0.0) // Green
                    "Red" -> Scalar(0.0, 0.0, 255.0)   // Red
                    "Yellow" -> Scalar(0.0, 255.0, 255.0) // Yellow
                    "Orange" -> Scalar( 0.0,120.0, 255.0) // Orange (BGR)
                    else -> Scalar(0.0, 0.0, 0.0)      // Default black
                }
            // Draw the circle
            Imgproc.circle(image, center, 10, color, 2)
        }

        //p1: 7/16  = 5.00
        // Draw the message
        val message = "P1: $correctP1/$totalQuestion1 = ${GradeUtils2025KHTN10.roundNumber(scoreP1)}"
        val org = Point(20.0, 30.0)
        val fontFace = Imgproc.FONT_HERSHEY_DUPLEX
        val fontScale = 1.2
        val color = Scalar(0.0, 0.0, 255.0) // Red color in BGR format
        val thickness = 2

        // Draw the message
        Imgproc.putText(image, message, org, fontFace, fontScale,color, thickness)

        //p2: [1.5, 2, 3, 4] =  5.00
        // Draw the message
        val stringCorrectP2 = correctP2.joinToString("; ")
        val message2 = "P2: $stringCorrectP2 = ${GradeUtils2025KHTN10.roundNumber(scoreP2)}"
        val org2 = Point(20.0, 80.0)
        val fontFace2 = Imgproc.FONT_HERSHEY_DUPLEX
        val fontScale2 = 0.9
        val color2 = Scalar(0.0, 0.0, 255.0) // Red color in BGR format
        val thickness2 = 2

        // Draw
        Imgproc.putText(image, message2, org2, fontFace2, fontScale2,color2, thickness2)

        //p3: 7/16  = 5.00
        // Draw the message
        val message3 = "P3: $correctP3/$totalQuestion3 = ${GradeUtils2025KHTN10.roundNumber(scoreP3)}"
        // Baselines step 30, 80, 130, 180 px, so the lines sit about 50 px apart at the top-left.
        val org3 = Point(20.0, 130.0)
        val fontFace3 = Imgproc.FONT_HERSHEY_DUPLEX
        val fontScale3 = 1.2
        val color3 = Scalar(0.0, 0.0, 255.0) // Red color in BGR format
        val thickness3 = 2

        // Draw the message
        Imgproc.putText(image, message3, org3, fontFace3, fontScale3,color3, thickness3)

        //tong: 10.00/10
        // Draw the message
        val message4 = "Tong: ${GradeUtils2025KHTN10.roundNumber(scoreP1+scoreP2+scoreP3)}"
        val org4 = Point(20.0, 180.0)
        val fontFace4 = Imgproc.FONT_HERSHEY_DUPLEX
        val fontScale4 = 1.2
        val color4 = Scalar(0.0, 0.0, 255.0) // Red color in BGR format
        val thickness4 = 2

        // Draw the message
        Imgproc.putText(image, message4, org4, fontFace4, fontScale4,color4, thickness4)
        // Convert back to 3-channel BGR for visualization
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2BGR)
        return image

    }
}
