/*
 * Reads a student code from a 6-column, 10-row bubble grid and locates each filled bubble in the
 * source image. processStudentCodeImage trims fixed margins, thresholds the rest with
 * GradeUtils2025.createThresh and asks GradeUtils2025.checkFillQMSBD for the filled row of each
 * column. Each filled cell's centre then goes through convertCirclePointsToOriginalImageSpace,
 * which applies the inverse of transformMatrix, and everything is packed into a
 * ProcessStudentCodeResult.
 */
package com.example.chamtn2025cs.utils_qm2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessStudentCodeImage2025 {
    fun processStudentCodeImage(image: Mat, transformMatrix: Mat?): ProcessStudentCodeResult {
        var rawBitmap = GradeUtils2025.matToBitmap(image)

        // Margins are fixed fractions of the input size; e.g. width 1000 gives left 116.9, right
        // 171.6 and crop width 711.4, truncated to 711.
        val marginLeft = image.width()*0.11691542288557213
        val marginRight = image.width()*0.17164179104477612
        val marginTop = image.height()*0.06371580151877666
        val marginBottom = image.height()*0.06371580151877666

        val cropWidth = image.width() - marginLeft - marginRight
        val cropHeight = image.height() - marginTop - marginBottom

        val cropRect = Rect(
            marginLeft.toInt(),
            marginTop.toInt(),
            cropWidth.toInt(),
            cropHeight.toInt()
        )

        // Trích sinh ảnh con
        val paperStudentCodeImageCrop = image.submat(cropRect)

        val threshPaperStudentCodeWrapResult = GradeUtils2025.createThresh(paperStudentCodeImageCrop)
        rawBitmap = GradeUtils2025.matToBitmap(threshPaperStudentCodeWrapResult)

        val paperWidth = threshPaperStudentCodeWrapResult.cols()
        val paperHeight = threshPaperStudentCodeWrapResult.rows()

        // Box origins use the exact double step but box sizes are truncated: with width 711 the
        // step is 118.5, so columns start at 0, 118, 237, 355, 474 and 592, each 118 wide.
        val gridSquareHeightQM = paperHeight.toDouble() / 10
        val gridSquareWidthQM = paperWidth.toDouble() / 6

        val result = mutableListOf<String>()
        val circleParamsList = mutableListOf<CirclePoint>()

        var topLeft = Point(0.0, 0.0)
        for (i in 0 until 6) {  // 6 columns
            val boxes = mutableListOf<Rect>()
            for (j in 0 until 10) { // Each column has 10 boxes (from 0 to 9)
                val box = Rect(
                    (topLeft.x + i * gridSquareWidthQM).toInt(),
                    (topLeft.y + j * gridSquareHeightQM).toInt(),
                    gridSquareWidthQM.toInt(),
                    gridSquareHeightQM.toInt()
                )
                boxes.add(box)
            }

            // Boxes go in row order, so a non-negative return is used as the row index and digit;
            // -1 and -2 both write an underscore and add no circle.
            val resultCheckFillQMSBD = GradeUtils2025.checkFillQMSBD(boxes, threshPaperStudentCodeWrapResult)
                if (resultCheckFillQMSBD == -1 || resultCheckFillQMSBD == -2) {
                result.add("_")
            } else {
                if (resultCheckFillQMSBD != -1) {
                    result.add(resultCheckFillQMSBD.toString())
                    // Center of the filled box, in the uncropped image's coordinates
                    val point = Point(
                        i * gridSquareWidthQM + marginLeft + gridSquareWidthQM * 0.5,
                        marginTop + resultCheckFillQMSBD * gridSquareHeightQM + 0.5 * gridSquareHeightQM
                    )

                    // Only filled columns add a point, so the list may hold fewer than six; e.g.
                    // column 2, row 3, steps 118.5 by 50 and margins 116.9 and 40 give (413, 215).
                    circleParamsList.add(CirclePoint(point.x.toInt(), point.y.toInt() , "Green"))
                }
            }
        }
        // Joining the result list into a single string
        val studentCode = result.joinToString("")
        val transformCirclePoints = convertCirclePointsToOriginalImageSpace(circleParamsList, transformMatrix)


        return  ProcessStudentCodeResult(
            image,
            studentCode,
            transformCirclePoints
        )
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val convertedPoints = mutableListOf<CirclePoint>()
        val inverseTransform = Mat()

        // Invert the transformation matrix
        Core.invert(transformMatrix, inverseTransform)

        // Transform each circle center point
        for (circle in circlePoints) {
            val srcPoint = MatOfPoint2f(Point(circle.x.toDouble(), circle.y.toDouble()))
            val destPoint = MatOfPoint2f()
            // Each centre is a one-point MatOfPoint2f mapped through the inverse matrix; the
            // result is truncated to Int and the colour is kept.
            Core.perspectiveTransform(srcPoint, destPoint, inverseTransform)
            val transformedPoint = destPoint.toArray()[0]
            convertedPoints.add(CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circle.color))
        }

        return convertedPoints
    }

}
