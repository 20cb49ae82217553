/*
 * Reads a six-column bubble-grid code from an image and finds the centres of the filled bubbles.
 * The image is cropped by fixed fractions of its size and thresholded through
 * GradeUtils2025KHTN10. The crop is split into 10 rows by 6 columns, and checkFillQMSBD picks the
 * filled row of each column. Each column adds one character: the row index, or "_" for -1 or -2.
 * Each filled cell adds a green centre point, which is then mapped through the inverse of
 * transformMatrix.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImage2025HSG301010 {

    fun processStudentCodeImage(image: Mat, transformMatrix: Mat?): ProcessStudentCodeResult {
        //Student Code
        val marginLeftPercent = 0.1087374944478521
        // Margins scale with the image, so for a 1000 by 1000 image the crop starts at about (108,
        // 92) and is about 736 wide and 734 tall.
        val marginTopPercent = 0.09228606527272958
        val marginRightPercent = 0.1552909325493348
        val marginBottomPercent = 0.17322475652537328

        GradeUtils2025KHTN10.matToBitmap(image)
        val marginLeft = image.width() * marginLeftPercent
        val marginRight = image.width() * marginRightPercent
        val marginTop = image.height() * marginTopPercent
        val marginBottom = image.height() * marginBottomPercent

        val cropWidth = image.width() - marginLeft - marginRight
        val cropHeight = image.height() - marginTop - marginBottom
        val cropRect = Rect((marginLeft).toInt(), (marginTop).toInt(), (cropWidth).toInt(), (cropHeight).toInt())
        val studentCodeCropped = image.submat(cropRect)
        val studentCodeThresh = GradeUtils2025KHTN10.createThresh(studentCodeCropped)
        GradeUtils2025KHTN10.matToBitmap(studentCodeThresh)
        val rows = 10
        val columns = 6
        val rowHeight = studentCodeThresh.rows().toDouble() / rows.toDouble()
        val columnWidth = studentCodeThresh.cols().toDouble() / columns.toDouble()
        val studentCodeList = mutableListOf<String>()
        val circlePoints = mutableListOf<CirclePoint>()

        for (i in 0 until columns) {
            val column = mutableListOf<Rect>()
            for (j in 0 until rows) {
                val cellLeft = 0.0 + i * columnWidth
                val cellTop = 0.0 + j * rowHeight
                // Cell origins and sizes are truncated to whole pixels, so the last cells can end
                // a pixel short of the crop's edge.
                val cellRect = Rect(cellLeft.toInt(), cellTop.toInt(), columnWidth.toInt(), rowHeight.toInt())
                column.add(cellRect)
            }
            val fillIndex = GradeUtils2025KHTN10.checkFillQMSBD(column, studentCodeThresh)

            when (fillIndex) {
                -1, -2 -> studentCodeList.add("_")
                else -> {
                    studentCodeList.add(fillIndex.toString())
                    // The centre uses unrounded sizes plus the margins, so it sits in full-image
                    // coordinates; column 2 with fillIndex 3 in a 1000 by 1000 image gives (415,
                    // 349).
                    circlePoints.add(
                        CirclePoint(
                            (marginLeft + i * columnWidth + columnWidth * 0.5).toInt(),
                            (marginTop + fillIndex * rowHeight + rowHeight * 0.5).toInt(),
                            "Green"
                        )
                    )
                }
            }
        }
        val studentCode = studentCodeList.joinToString(separator = "")

        // Only filled columns add points, so this list can be shorter than the code string or
        // empty.
        val circlePointsInOriginalImageSpace = convertCirclePointsToOriginalImageSpace(circlePoints, transformMatrix)

        return ProcessStudentCodeResult(image, studentCode, circlePointsInOriginalImageSpace)
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Applying the inverted matrix with perspectiveTransform undoes the warp; each point goes
        // through its own one-element MatOfPoint2f, and its colour is kept.
        val inverseTransformMatrix = Mat()
        Core.invert(transformMatrix, inverseTransformMatrix)

        val circlePointsInOriginalImageSpace = mutableListOf<CirclePoint>()
        for (item in circlePoints) {
            val pt = MatOfPoint2f(Point(item.x.toDouble(), item.y.toDouble()))
            val result = MatOfPoint2f()
            Core.perspectiveTransform(pt, result, inverseTransformMatrix)
            val point = result.toArray()[0]
            circlePointsInOriginalImageSpace.add(CirclePoint(point.x.toInt(), point.y.toInt(), item.color))
        }

        return circlePointsInOriginalImageSpace
    }
}
