/*
 * Reads a three-column, ten-row bubble grid from a warped sheet image and returns the digits found
 * plus marker points in source-image coordinates. The image is cropped by fixed fractions of its
 * size and thresholded, then cut into equal cells. Each column's cells go to checkFillQuizCode,
 * which yields a row index or a negative code. Marked cells become green points that are placed in
 * warped coordinates and then mapped through the inverse of m.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessQuizCodeImageTNMK2025 {

    fun processQuizCodeImage2025(image: Mat, m: Mat?): ProcessQuizCodeResult {
        val utils = GradeUtilsTNMK2025

        utils.matToBitmap(image)

        // These are crop fractions of width and height, and with the bottom at zero the region
        // runs to the bottom edge. A 1000-pixel-wide image loses about 165 on the left and 175 on
        // the right, leaving about 660.
        val leftMarginPct   = 0.16518435368275622
        val rightMarginPct  = 0.17494171487781712
        val topMarginPct    = 0.23105543842242343
        val bottomMarginPct = 0.0
        val leftMargin   = image.width()  * leftMarginPct
        val rightMargin  = image.width()  * rightMarginPct
        val topMargin    = image.height() * topMarginPct
        val bottomMargin = image.height() * bottomMarginPct

        // Xác định vùng ROI (Region of Interest)
        val roiX = leftMargin
        val roiY = topMargin
        val roiW = image.width()  - leftMargin - rightMargin
        val roiH = image.height() - topMargin  - bottomMargin

        // submat is a view into image, not a copy, and each Rect value is truncated to an int.
        val roiImage = image.submat(
            Rect(
                roiX.toInt(),
                roiY.toInt(),
                roiW.toInt(),
                roiH.toInt()
            )
        )

        val thresh = GradeUtilsTNMK2025.createThresh(roiImage)
        utils.matToBitmap(thresh)

        // Cell sizes come from thresh, so the grid spans the whole thresholded crop, at height/10
        // per row and width/3 per column.
        val height = thresh.rows()
        val width = thresh.cols()
        val questionHeightPerAnswer = height.toDouble() / 10
        val numChoices = 3
        val questionWidthPerAnswer = width.toDouble() / numChoices
        val padding = 0.0

        val code = mutableListOf<String>()
        val circlePointList = mutableListOf<CirclePoint>()
        // Each column is one digit of the code, with 10 rows for the values 0-9
        for (i in 0 until numChoices) {
            val cntChoice = mutableListOf<Rect>()
            for (j in 0 until 10) {
                val cnt = Rect(
                    (padding + i * questionWidthPerAnswer).toInt(),
                    (padding + j * questionHeightPerAnswer).toInt(),
                    questionWidthPerAnswer.toInt(),
                    questionHeightPerAnswer.toInt()
                )
                cntChoice.add(cnt)
            }

            val result = GradeUtilsTNMK2025.checkFillQuizCode(cntChoice, thresh)
            // A negative result adds the two-character "00" and no point, so columns read as 1,
            // unread and 7 join to "1007".
            if(result == -2 || result == -1){
                code.add("00")
            }
            else{
                code.add(result.toString())
                // The cell centre is rebuilt in the full warped image by adding back the crop
                // margins. Column 1 with 200-pixel cells gives x = leftMargin + 300.
                val point = Point(leftMargin + i * questionWidthPerAnswer + 0.5 * questionWidthPerAnswer, topMargin +result * questionHeightPerAnswer + 0.5 * questionHeightPerAnswer)
                val circlePoint = CirclePoint(point.x.toInt(), point.y.toInt(),"Green")
                circlePointList.add(circlePoint)
            }

        }

        val codeString = code.joinToString("")
        // Only marked columns add points, so this list holds zero to three entries.
        val originalCirclePoints = convertCirclePointsToOriginalImageSpace(circlePointList, m)

        return ProcessQuizCodeResult(image,codeString, originalCirclePoints)
    }


    // Hàm chuyển đổi tọa độ từ hệ quy chiếu đã được bóp méo về hình ảnh gốc
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Tạo ma trận nghịch đảo của ma trận biến đổi ban đầu
        val inverseMatrix = Mat()
        // The inverse undoes m, carrying warped-space points back to the source image.
        Core.invert(transformMatrix, inverseMatrix)

        val originalCirclePoints = mutableListOf<CirclePoint>()
        for (dstPoint in circlePoints) {
            // Each point is wrapped in a one-element MatOfPoint2f, transformed, and read back from
            // index 0. Its coordinates are truncated to ints and its colour is kept.
            val srcMatOfPoint2f = MatOfPoint2f(Point(dstPoint.x.toDouble(), dstPoint.y.toDouble()))
            val perspectiveTransformed = MatOfPoint2f()

            Core.perspectiveTransform(srcMatOfPoint2f, perspectiveTransformed, inverseMatrix)

            val transformedPoints = perspectiveTransformed.toArray()
            val transformedPoint = transformedPoints[0]

            // Tạo đối tượng CirclePoint mới với tọa độ đã biến đổi
            originalCirclePoints.add(
                CirclePoint(
                    transformedPoint.x.toInt(),
                    transformedPoint.y.toInt(),
                    dstPoint.color
                )
            )
        }

        return originalCirclePoints
    }
}
