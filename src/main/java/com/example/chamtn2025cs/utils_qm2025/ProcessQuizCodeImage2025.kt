/*
 * Reads a code from a marked grid of 3 columns by 10 rows on a sheet image. It returns the code as
 * a string, plus marker points in the coordinates of the source image. processQuizCodeImage2025
 * crops a region of fixed fractions, thresholds it, splits it into cells, and asks
 * GradeUtils2025.checkFillQuizCode which cell in each column is filled. Each filled cell gets a
 * green marker at its centre, placed in uncropped coordinates.
 * convertCirclePointsToOriginalImageSpace then maps each marker back through the inverse of
 * transformMatrix. The result holds the unchanged input image, the joined code string and the
 * mapped points.
 */
package com.example.chamtn2025cs.utils_qm2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessQuizCodeImage2025 {
    fun processQuizCodeImage2025(image: Mat, transformMatrix: Mat?): ProcessQuizCodeResult {
        GradeUtils2025.matToBitmap(image)

        // cắt ảnh
        val paddingPercentageLeft = 0.17479674796747968
        val paddingPercentageRight = 0.25203252032520324
        val paddingPercentageTop = 0.06371580151877666
        val paddingPercentageBottom = 0.06371580151877666
        val paddingLeft = image.width() * paddingPercentageLeft
        val paddingRight = image.width() * paddingPercentageRight
        val paddingTop = image.height() * paddingPercentageTop
        val paddingBottom = image.height() * paddingPercentageBottom
        // The crop origin is the left and top padding, and the size is what remains, all truncated
        // to Int; a 1000×800 image gives x 174, y 50, width 573 and height 698.
        val cropXPercentage = paddingLeft
        val cropYPercentage = paddingTop
        val newWidthPercentage = image.width() - paddingLeft - paddingRight
        val newHeightPercentage = image.height() - paddingTop -paddingBottom
        val cropX = cropXPercentage.toInt()
        val cropY = cropYPercentage.toInt()
        val newWidth = newWidthPercentage.toInt()
        val newHeight = newHeightPercentage.toInt()

        val roi = Rect(cropX, cropY, newWidth, newHeight);
        val cropedImage = image.submat(roi);


        val thresh = GradeUtils2025.createThresh(cropedImage)
        GradeUtils2025.matToBitmap(thresh)


        val rowSize = thresh.rows()
        val colSize = thresh.cols()
        // Cell sizes stay fractional, and only each Rect's start and size are truncated; with 573
        // columns, each cell is 191 wide.
        val cellHeight = rowSize / 10.0
        val cellWidth = colSize / 3.0

        val result = mutableListOf<String>()
        val transformedPoints = mutableListOf<CirclePoint>()

        for (paper_code_i in 0..2) {
            val cntsHang = mutableListOf<Rect>()
            for (paper_code_j in 0..9) {
                // Calculate bounding box coordinates for the current cell
                val startX =  (0 + paper_code_i * cellWidth).toInt()
                val startY = (0 + paper_code_j * cellHeight).toInt()
                cntsHang.add(Rect(startX, startY, cellWidth.toInt(), cellHeight.toInt()))
            }

            // The returned value serves both as this column's text and as the row index that
            // places the marker.
            val correctValue: Int = GradeUtils2025.checkFillQuizCode(cntsHang,thresh)
            result.add(
                when (correctValue) {
                     // Any value other than -2 or -1 adds a green marker at the centre of the
                     // chosen cell.
                     !in -2..-1 ->{
                         // Adding paddingLeft and paddingTop moves the centre back to uncropped
                         // coordinates; with cellWidth 191 and paddingLeft 174.8, column 1 gives x
                         // = 191 + 174.8 + 95.5 = 461.3, truncated to 461.
                         val point_draw = Point(
                             paper_code_i * cellWidth + paddingLeft + 0.5 * cellWidth,
                             paddingTop + correctValue * cellHeight + 0.5 * cellHeight
                         )
                         transformedPoints.add(CirclePoint(point_draw.x.toInt(), point_draw.y.toInt(), "Green"));
                         correctValue.toString()
                     }
                    else -> "00"
                }
            )
        }
        // Column results are joined in column order, so 3, 0 and 7 give "307".
        val mergedResult = result.joinToString("")


        // transform point draw to old image
        val newTransformedPoints = convertCirclePointsToOriginalImageSpace(transformedPoints,transformMatrix)

        return  ProcessQuizCodeResult(
            image,
            mergedResult,
            newTransformedPoints
        )
    }
    private fun convertCirclePointsToOriginalImageSpace(
        transformedPoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {

        // The markers were placed in the corrected image, so the inverse of transformMatrix maps
        // them back to the source image.
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)


        val originalPoints = mutableListOf<CirclePoint>()

        for (circlePoint in transformedPoints) {
            val point = Point(circlePoint.x.toDouble(), circlePoint.y.toDouble())
            val srcPoints = MatOfPoint2f(point)

            // Dst points (transformed coordinates)
            val dstPoints = MatOfPoint2f()

            // Each point is wrapped in a one-element MatOfPoint2f for perspectiveTransform; the
            // single output is read back and truncated to Int, and it keeps its colour.
            Core.perspectiveTransform(srcPoints, dstPoints, inverseMatrix)

            // Lấy kết quả
            val transformedPoint = dstPoints.toArray()[0]
            // Tạo đối tượng CirclePoint mới
            val originalCirclePoint = CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circlePoint.color)
            originalPoints.add(originalCirclePoint)
        }

        return originalPoints
    }



}
