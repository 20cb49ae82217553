/*
 * Straightens a four-corner region of an image into an upright rectangle with OpenCV. It returns
 * the warped image together with the 3x3 perspective matrix, which maps source coordinates into
 * the warped image.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

import kotlin.math.max

public class PerspectiveTransformPaperQM2025OTTLN {
    fun getPerspectiveTransformPaper(image: Mat, topLeft: Point, topRight: Point, bottomRight: Point, bottomLeft: Point): PerspectiveTransformResult {

        // Ordered points
        val orderedPoints = MatOfPoint2f(
            topLeft,  // top-left
            topRight,  // top-right
            bottomRight, // bottom-right
            bottomLeft   // bottom-left
        )
        // compute the width and height of the new image
        val maxWidth = max(
            (topRight.x - topLeft.x), (bottomRight.x - bottomLeft.x)
        )
        // Only axis differences are compared: with top edge x 0 to 238 and bottom edge x 0 to 240,
        // the width is 240.
        val maxHeight = max(
            (bottomLeft.y - topLeft.y), (bottomRight.y - topRight.y)
        )

        // construct set of destination points
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(maxWidth - 1, 0.0),
            Point(maxWidth - 1, maxHeight - 1),
            Point(0.0, maxHeight - 1),
        )

        // compute the perspective transform matrix, then apply it
        val transformMatrix = Imgproc.getPerspectiveTransform(orderedPoints, dstPoints)

        val warpedImage = Mat()
        // The output size matches the maximum width and height, so the destination corners at
        // maxWidth - 1 and maxHeight - 1 land on the last pixel column and row.
        Imgproc.warpPerspective(image, warpedImage, transformMatrix, Size(maxWidth, maxHeight))
        GradeUtilsQM2025OTTLN.matToBitmap(warpedImage)

        return PerspectiveTransformResult(warpedImage, transformMatrix)
    }
}
