/*
 * Straightens a photographed sheet by mapping its four corners onto an upright rectangle. The
 * rectangle's size is the longer edge of each pair of opposite sides. The warped image is returned
 * together with the matrix, so later code can map points back into the photo.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import kotlin.math.max
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc.getPerspectiveTransform
import org.opencv.imgproc.Imgproc.warpPerspective

class PerspectiveTransformPaperAzota2025 {
    fun getPerspectiveTransformPaper(
        image: Mat,
        topLeft: Point,
        topRight: Point,
        bottomRight: Point,
        bottomLeft: Point
    ): PerspectiveTransformResult {
        val srcPoints = MatOfPoint2f(
            topLeft,
            topRight,
            bottomRight,
            bottomLeft
        )
        // Example: a top edge of 410 - 10 = 400 and a bottom edge of 420 - 5 = 415 give a width of
        // 415. Heights of 590 and 595 give 595, so the output image is 415x595.
        val maxWidth = max(
            (topRight.x - topLeft.x),
            (bottomRight.x - bottomLeft.x)
        )
        val maxHeight = max(
            (bottomLeft.y - topLeft.y),
            (bottomRight.y - topRight.y)
        )

        // The destination corners go clockwise from top-left, in the same order as srcPoints.
        // Callers must pass the corners in that order, or the warp mirrors or twists the sheet.
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(maxWidth - 1, 0.0),
            Point(maxWidth - 1, maxHeight - 1),
            Point(0.0, maxHeight - 1)
        )
        val transformMatrix = getPerspectiveTransform(srcPoints, dstPoints)
        val warpedImage = Mat()
        warpPerspective(image, warpedImage, transformMatrix, Size(maxWidth, maxHeight))
        matToBitmap(warpedImage)
        // The matrix maps points in the original image into warped coordinates, and its inverse
        // maps them back.
        return PerspectiveTransformResult(warpedImage, transformMatrix)
    }
}
