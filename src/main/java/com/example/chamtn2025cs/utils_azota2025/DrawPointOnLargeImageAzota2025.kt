/*
 * Annotates an OpenCV image in place. Grayscale input is first made three-channel, then each
 * marker is circled in its named color. Per-part score lines and a rounded total are written at
 * the top left, and the channel order is finally reversed for display. The Mat passed in is the
 * one modified and returned.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class DrawPointOnLargeImageAzota2025 {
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
        val utils = GradeUtilsAzota2025
        // This aliases image rather than copying it, so every drawing step below also changes the
        // caller's Mat.
        val resultImage: Mat = image
        if (resultImage.channels() == 1) {
            // Converting into the same Mat reallocates it as three-channel BGR, so the colored
            // circles and text keep their color.
            Imgproc.cvtColor(resultImage, resultImage, Imgproc.COLOR_GRAY2BGR)
        }

        // Draw small circles at given points
        for (point in transformedPoints) {
            val center = Point(point.x.toDouble(), point.y.toDouble())
            // Names match case-sensitively, so any other string, e.g. "red", draws black.
            val color = when (point.color) {
                "Orange" -> Scalar(0.0, 120.0, 255.0) // Orange in BGR
                "Yellow" -> Scalar(0.0, 255.0, 255.0) // Yellow in BGR
                "Red" -> Scalar(0.0, 0.0, 255.0)       // Red in BGR
                "Green" -> Scalar(0.0, 255.0, 0.0)     // Green in BGR
                else -> Scalar(0.0, 0.0, 0.0)          // Black for unknown colors
            }
            // Radius 10 px with thickness 2 draws rings, not filled dots.
            Imgproc.circle(resultImage, center, 10, color, 2)
        }
        // Prepare result text lines
        val p1Result = "P1: $correctP1/$totalQuestion1 = ${utils.roundNumber(scoreP1)}"
        // Part 2 shows its joined entries instead of a count; an empty list yields "P2:  = "
        // followed by the score.
        val p2Result = "P2: ${correctP2.joinToString("; ")} = ${utils.roundNumber(scoreP2)}"
        val p3Result = "P3: $correctP3/$totalQuestion3 = ${utils.roundNumber(scoreP3)}"
        // The raw scores are summed and rounded once, rather than adding the rounded part scores.
        val totalScore = utils.roundNumber(scoreP1 + scoreP2 + scoreP3)
        val totalResult = "Tong: $totalScore"

        // Positions for each line
        val p1Pos = Point(20.0, 30.0)
        // Baselines are 50 px apart starting at y=30, because putText anchors at the text
        // baseline's left end.
        val p2Pos = Point(20.0, 80.0)
        val p3Pos = Point(20.0, 130.0)
        val totalPos = Point(20.0, 180.0)

        val textColor = Scalar(0.0, 0.0, 255.0) // Red in BGR
        val fontFace = Imgproc.FONT_HERSHEY_DUPLEX
        val fontScale = 1.2
        val fontScaleSmall = 0.9
        val thickness = 2

        // Put result text
        Imgproc.putText(resultImage, p1Result, p1Pos, fontFace, fontScale, textColor, thickness)
        Imgproc.putText(resultImage, p2Result, p2Pos, fontFace, fontScaleSmall, textColor, thickness)
        Imgproc.putText(resultImage, p3Result, p3Pos, fontFace, fontScale, textColor, thickness)
        Imgproc.putText(resultImage, totalResult, totalPos, fontFace, fontScale, textColor, thickness)

        // Swap blue and red channels for display
        Imgproc.cvtColor(resultImage, resultImage, Imgproc.COLOR_BGRA2RGB)
        return resultImage
    }
}
