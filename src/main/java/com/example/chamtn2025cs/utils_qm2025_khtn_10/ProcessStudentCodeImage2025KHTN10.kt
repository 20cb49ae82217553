/*
 * Decodes a bubble-grid code of six columns and ten rows from an image. It also locates the filled
 * bubbles in the coordinates that existed before transformMatrix was applied. The image is cropped
 * by fixed fractions of its width and height, then thresholded. The crop is cut into equal cells,
 * and GradeUtils2025KHTN10.checkFillQMSBD chooses one row per column. A chosen row becomes a digit
 * and a green centre point; -1 or -2 becomes "_". The collected points are sent through the
 * inverse perspective transform before the result is built.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImage2025KHTN10 {

    fun processStudentCodeImage(image: Mat, transformMatrix: Mat?): ProcessStudentCodeResult {
        //Student Code
        val marginLeftPercent = 0.1087374944478521
        // The top and bottom fractions set a crop about 757 pixels tall with its top near 108 on a
        // 1000-pixel-high image.
        val marginTopPercent = 0.10822776544338514
        val marginRightPercent = 0.1552909325493348
        val marginBottomPercent = 0.1343476557398459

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
                // Each rectangle's position and size are truncated to ints independently, which
                // can leave a pixel gap near the far edges.
                val cellRect = Rect(cellLeft.toInt(), cellTop.toInt(), columnWidth.toInt(), rowHeight.toInt())
                column.add(cellRect)
            }
            val fillIndex = GradeUtils2025KHTN10.checkFillQMSBD(column, studentCodeThresh)


            when (fillIndex) {
                -1, -2 -> studentCodeList.add("_")
                else -> {
                    studentCodeList.add(fillIndex.toString())
                    // Adding the margins moves the centre from crop coordinates into full-image
                    // coordinates; in a 1000 by 1000 image, column 2 with fillIndex 3 gives (415,
                    // 373).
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

        // The inverse mapping must come after the margin offsets, since transformMatrix applies to
        // the whole image, not the crop.
        val circlePointsInOriginalImageSpace = convertCirclePointsToOriginalImageSpace(circlePoints, transformMatrix)

        return ProcessStudentCodeResult(image, studentCode, circlePointsInOriginalImageSpace)
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseTransformMatrix = Mat()
        Core.invert(transformMatrix, inverseTransformMatrix)

        val circlePointsInOriginalImageSpace = mutableListOf<CirclePoint>()
        for (item in circlePoints) {
            val pt = MatOfPoint2f(Point(item.x.toDouble(), item.y.toDouble()))
            val result = MatOfPoint2f()
            Core.perspectiveTransform(pt, result, inverseTransformMatrix)
            // Mapped coordinates are truncated to ints.
            val point = result.toArray()[0]
            circlePointsInOriginalImageSpace.add(CirclePoint(point.x.toInt(), point.y.toInt(), item.color))
        }

        return circlePointsInOriginalImageSpace
    }
}
