/*
 * Reads a student code from a photographed answer sheet by cropping the code area, thresholding
 * it, and splitting it into a 10-row by 6-column grid. Each column is one digit, and the row index
 * 0–9 of its most-filled cell gives the digit. A column with no cell above the fill threshold is
 * skipped, so the string can be shorter than six digits. Each chosen cell's centre is returned,
 * offset by the crop's top-left point.
 */
package com.example.chamtn2025cs.utils

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point

class ProcessStudentCodeImage {
    fun processStudentCodeImage(image: Mat): ProcessStudentCodeResult {
        GradeUtils.matToBitmap(image)
        val croppedResult = CropQuizAndStudentCode().cropQuizAndStudentCodePaper(image, 0.8)
        val croppedImage = croppedResult.croppedImage
        val topLefPoint = croppedResult.topLefPoint
        GradeUtils.matToBitmap(croppedImage)
        val studentCodeImageThreshold = GradeUtils.createThresh(croppedImage)
        GradeUtils.matToBitmap(studentCodeImageThreshold)

        val heightThres = studentCodeImageThreshold.rows().toFloat()
        val widThres = studentCodeImageThreshold.cols().toFloat()
        val rowCount = 10f
        val colCount = 6f
        val woRatio = 1f
        val hRatio = 0.9
        val rowHeight = heightThres / rowCount
        val colWidth = widThres / colCount
        val thres = 0.12

        val numberList = mutableListOf<String>()
        val transformedPoints: MutableList<CirclePoint> = mutableListOf()

        for (i in 0 until colCount.toInt()) {
            var maxValue = 0.0
            var choice = -1
            for (j in 0 until rowCount.toInt()) {
                val cellHeight = rowHeight * hRatio
                val cellWidth = colWidth * woRatio
                // Each cell is inset vertically by 5% of the row height on each side (hRatio 0.9)
                // and keeps the full column width. With a 40 px row, for example, the sample is 36
                // px tall and starts 2 px into the row.
                val startY = (j * rowHeight + (rowHeight - cellHeight) / 2).toInt()
                val startX = (i * colWidth + (colWidth - cellWidth) / 2).toInt()
                val cellROI = studentCodeImageThreshold.submat(
                    startY, (startY + cellHeight).toInt(), startX, (startX + cellWidth).toInt()
                )
                val sumIntensity = Core.countNonZero(cellROI).toDouble()
                // Filled-pixel ratio relative to the full grid cell, not the sampled region
                val normValue = sumIntensity / (rowHeight * colWidth)
                // A cell counts only above 12% fill. With a 40×50 cell, that means more than 240
                // nonzero pixels. Because the test is strict, a tie keeps the lower row index.
                if (normValue > maxValue && normValue > thres) {
                    maxValue = normValue
                    choice = j
                }
            }
            // When no row passed, this column adds neither a digit nor a point.
            val msv = if (choice != -1) choice else continue
            // This is the centre of the chosen full cell, shifted by the crop origin.
            val x = topLefPoint.x + i * colWidth + colWidth * 0.5
            val y = topLefPoint.y + msv * rowHeight + rowHeight * 0.5
            numberList.add(msv.toString())
            val center = Point(x, y)
            transformedPoints.add(CirclePoint(x = center.x.toInt(), y = center.y.toInt(), color = "Green"))
        }

        // Digits join left to right in column order.
        val result = numberList.joinToString("")
        return ProcessStudentCodeResult(croppedImage, result, transformedPoints)
    }
}
