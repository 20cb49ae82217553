/*
 * Straightens a photographed sheet by warping its four outermost dark-pixel corners onto an
 * upright rectangle. It takes the thresholded foreground pixels, picks the extreme corners, and
 * reorders them top-left, top-right, bottom-right, bottom-left to match the destination rectangle.
 * The warped image is returned together with the matrix that produced it, so callers can map
 * points back to the original.
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.core.Core
import org.opencv.imgproc.Imgproc

class PerspectiveTransformPaper {
    fun getPerspectiveTransformPaper(image: Mat) : PerspectiveTransformResult {
        val originalWidth = image.cols()
        val originalHeight = image.rows()

        val imgGray = Mat()
        Imgproc.cvtColor(image, imgGray, Imgproc.COLOR_BGR2GRAY)

        val blurred = Mat()
        Imgproc.GaussianBlur(imgGray, blurred, Size(5.0, 5.0), 0.0)

        val thresh = Mat()
        // The inverted Gaussian threshold over 41-pixel blocks sets pixels at least 10 below their
        // local mean to 255, so ink becomes the nonzero points collected next.
        Imgproc.adaptiveThreshold(
            blurred,
            thresh,
            255.0,
            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            Imgproc.THRESH_BINARY_INV,
            41,
            10.0
        )
        val whitePoints = MatOfPoint()
        Core.findNonZero(thresh, whitePoints)

        val points = whitePoints.toArray()
        // Corners are picked by diagonal: smallest x+y is top-left, smallest y-x is top-right,
        // largest x+y is bottom-right and largest y-x is bottom-left. For (0,0), (10,0), (10,10),
        // (0,10) this yields them in that order, and with no nonzero pixels all four are null.
        val topLeft = points.minByOrNull { it.x + it.y }
        val topRight = points.minByOrNull { it.y - it.x }
        val bottomRight = points.maxByOrNull { it.x + it.y }
        val bottomLeft = points.maxByOrNull { it.y - it.x }

        val ptsDict = mapOf(
            "TopLeft" to topLeft,
            "TopRight" to topRight,
            "BottomRight" to bottomRight,
            "BottomLeft" to bottomLeft
        )

        val pts = MatOfPoint2f(
            ptsDict["TopLeft"],
            ptsDict["TopRight"],
            ptsDict["BottomRight"],
            ptsDict["BottomLeft"]
        ).toArray()

        //sorted by x
        val sortedPts = pts.sortedBy { it.x }

        //check the top left and bottom left points

        val leftPts = sortedPts.take(2).sortedBy { it.y }
        // The two leftmost points form the left side and the rest form the right side, each sorted
        // by y so the upper point comes first.
        val rightPts = sortedPts.takeLast(2).sortedBy { it.y }

        val tl = leftPts[0]
        val tr = rightPts[0]
        val br = rightPts[1]
        val bl = leftPts[1]

        val correctedPts = arrayOf(tl, tr, br, bl)

        val (width, height) = if (ptsDict["TopLeft"] != null && ptsDict["TopRight"] != null &&
            ptsDict["BottomLeft"] != null && ptsDict["BottomRight"] != null
        ) {
            val neighbors = ptsDict
            // The output size takes the longer of each pair of opposite edges. For TL (10,12), TR
            // (200,8), BR (205,300) and BL (8,295), width is max(190,197) = 197 and height is
            // max(283,292) = 292.
            val width1 = maxOf(
                Math.abs(neighbors["TopRight"]!!.x - neighbors["TopLeft"]!!.x),
                Math.abs(neighbors["BottomRight"]!!.x - neighbors["BottomLeft"]!!.x)
            )
            val height1 = maxOf(
                Math.abs(neighbors["TopLeft"]!!.y - neighbors["BottomLeft"]!!.y),
                Math.abs(neighbors["TopRight"]!!.y - neighbors["BottomRight"]!!.y)
            )
            Pair(width1, height1)
        } else {
            Pair(0.0, 0.0)
        }

        val dst =
            MatOfPoint2f(
                Point(0.0, 0.0),
                Point(width - 1, 0.0),
                Point(width - 1, height - 1),
                Point(0.0, height - 1)
            )

        val sortedPointsMatrix =
            MatOfPoint2f(correctedPts[0], correctedPts[1], correctedPts[2], correctedPts[3])

        //we need get the matrix M
        val M = Imgproc.getPerspectiveTransform(sortedPointsMatrix, dst)
        //use M to warp the image
        val warpedImg = Mat()
        Imgproc.warpPerspective(image, warpedImg, M, Size(width, height))

        return PerspectiveTransformResult(warpedImage = warpedImg, transformMatrix = M)
    }
}
