/*
 * Warps the quadrilateral given by four corners of image into an upright rectangle. Corners map in
 * order top-left, top-right, bottom-right, bottom-left, and the warped Mat is returned with its
 * 3x3 transform.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import kotlin.math.max

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class PerspectiveTransformPaperTNMK2025 {
    fun getPerspectiveTransformPaper(image: Mat,topLeft: Point, topRight: Point, bottomRight: Point, bottomLeft: Point): PerspectiveTransformResult {

        val reactBitmap = MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft)

        // Each side takes the longer of its two opposite spans, so corners of x 10 to 410 on top
        // and 0 to 420 at the bottom give w = 420.
        val w =
            max(topRight.x - topLeft.x, bottomRight.x - bottomLeft.x)
        val h = max(bottomLeft.y - topLeft.y, bottomRight.y - topRight.y)


        val destinationPlane2D = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(w - 1, 0.0),
            Point(w - 1, h - 1),
            Point(0.0, h - 1)
        )

        //Transform
        val transform = Imgproc.getPerspectiveTransform(reactBitmap, destinationPlane2D)

        //Warp
        val output = Mat()
        Imgproc.warpPerspective(image, output, transform, Size(w, h))

        GradeUtilsTNMK2025.matToBitmap(output)

        return PerspectiveTransformResult(output,transform)
    }
}
