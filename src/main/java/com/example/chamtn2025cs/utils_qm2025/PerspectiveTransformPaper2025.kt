/*
 * Flattens a photographed sheet by mapping four corners, given clockwise from top-left, onto an
 * upright rectangle sized from the longer opposite edges. It returns the warped image together
 * with the 3x3 matrix, so points found on the flat image can later be mapped back to the photo.
 */
package com.example.chamtn2025cs.utils_qm2025

import com.example.chamtn2025cs.utils_qm2025_khtn_10.PerspectiveTransformResult
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class PerspectiveTransformPaper2025 {
    fun getPerspectiveTransformPaper(
        image: Mat, topLeft: Point, topRight: Point, bottomRight: Point, bottomLeft: Point
    ): PerspectiveTransformResult {
        val srcPoints = MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft)

        // === 2. Tính toán kích thước đích dựa trên vùng 4 điểm ===
        val width = maxOf(topRight.x - topLeft.x, bottomRight.x - bottomLeft.x).toDouble()
        val height = maxOf(bottomLeft.y - topLeft.y, bottomRight.y - topRight.y).toDouble()

        val outputWidth = width - 1
        val outputHeight = height - 1

        // This order must match srcPoints; the corners sit at width-1 and height-1 so they land on
        // the last pixel of the output Size.
        val dstPoints = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(outputWidth, 0.0),
            Point(outputWidth, outputHeight),
            Point(0.0, outputHeight)
        )

        // === 3. Tính toán ma trận biến đổi và cắt ảnh phẳng ===
        val transformMatrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints)
        val warpedImage = Mat()

        Imgproc.warpPerspective(image, warpedImage, transformMatrix, Size(width, height))
        GradeUtils2025.matToBitmap(warpedImage)

        return PerspectiveTransformResult(warpedImage, transformMatrix)
    }
}
