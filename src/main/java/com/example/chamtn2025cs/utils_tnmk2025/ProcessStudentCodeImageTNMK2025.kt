package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

/**
 * Reads a six-digit code from a bubble grid of 6 columns by 10 rows, where the filled row index in
 * each column is the digit.
 */
class ProcessStudentCodeImageTNMK2025 {
    fun processStudentCodeImage(image: Mat, transformMatrix: Mat?): ProcessStudentCodeResult{
        val originalImage = GradeUtilsTNMK2025.matToBitmap(image)
        // Margins are fixed fractions of the image size, so the crop scales with resolution;
        // bottom margin is zero, so the grid runs to the bottom edge.
        val offsetLeft = image.width() * 0.10482083011085332
        val offsetRight = image.width() * 0.10146945088940448
        val offsetTop = image.height() * 0.23105543842242343
        val offsetBottom = image.height() * 0.0

        val x = offsetLeft
        val y = offsetTop

        val width = (image.width() - offsetLeft - offsetRight)
        val height = (image.height() - offsetTop - offsetBottom)

        // Truncating to Int can drop up to one pixel on each side; the rect always fits inside the
        // image because the margins sum to less than the full size.
        val roi = Rect(x.toInt(), y.toInt(), width.toInt(), height.toInt())
        val croppedImage = image.submat(roi)
        val thresh = GradeUtilsTNMK2025.createThresh(croppedImage)
        val threshBitmap = GradeUtilsTNMK2025.matToBitmap(thresh)

        val width2 = thresh.cols()
        val height2 = thresh.rows()
        // Cell sizes come from the thresholded crop, e.g. a 600x400 crop gives cells 100 wide and
        // 40 high.
        val heightBox = height2.toDouble() / 10
        val widthBox = width2.toDouble() / 6

        val resultsID = mutableListOf<String>()
        val circlePointList = mutableListOf<CirclePoint>()

        for (col in 0 until 6) {
            val boxList = mutableListOf<Rect>()
            val baseX = 0.0
            val baseY = 0.0

            for (row in 0 until 10) {
                val x = (baseX + col * widthBox).toInt()
                val y = (baseY + row * heightBox).toInt()
                // Each box is truncated separately, so boxes may leave a gap of up to a pixel
                // between neighbours.
                val w = widthBox.toInt()
                val h = heightBox.toInt()
                boxList.add(Rect(x, y, w, h))
            }

            // A return of -1 or -2 marks the column as "_" and adds no point, so the result string
            // stays six characters long but the point list can be shorter.
            val fillIndex = GradeUtilsTNMK2025.checkFillQMSBD(boxList, thresh)

            when (fillIndex) {
                -1 -> { // ko đủ số lượng tô
                    resultsID.add("_")
                }
                -2 -> { // Tô nhiều hơn 1 ô
                    resultsID.add("_")
                }
                else -> { // tô chuẩn
                    val number = fillIndex
                    resultsID.add(number.toString())

                    // Tìm điểm tại circle tô
                    val circlePoint = Point(
                        baseX + col * widthBox + offsetLeft + 0.5 * widthBox,
                        baseY + number * heightBox + offsetTop + 0.5 * heightBox
                    )
                    // The offsets move the cell centre from crop coordinates back into the full
                    // image before the inverse transform is applied.
                    circlePointList.add(CirclePoint(circlePoint.x.toInt(), circlePoint.y.toInt(), color = "Green"))
                }
            }
        } // col

        // Kết quả cho dấu danh dạng QMSBD
        var result = resultsID.joinToString("")

        // Chuyển các điểm tô về hệ tọa độ ảnh gốc
        val transformedPoints = convertCirclePointsToOriginalImageSpace(circlePointList, transformMatrix)

        // The image passed in is returned as is, not the crop or the threshold.
        return ProcessStudentCodeResult(image, result, transformedPoints)
    }//processStudentCodeImage

    /**
     * Maps points back through the inverse of the perspective matrix; the matrix is expected to be
     * an invertible 3x3, as perspectiveTransform requires.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: MutableList<CirclePoint>, // Danh sách điểm vòng tròn được định dạng dưới dạng CirclePoint
        transformMatrix: Mat?
    ): MutableList<CirclePoint> {
        // Tính toán ma trận nghịch đảo
        val invertMatrix = Mat()
        Core.invert(transformMatrix, invertMatrix)

        // Chuyển đổi từng điểm bằng ma trận nghịch đảo
        val transformedPoints = mutableListOf<CirclePoint>()

        for (circle in circlePoints) {
            val point = MatOfPoint2f(Point(circle.x.toDouble(), circle.y.toDouble()))
            val transformedPoint = MatOfPoint2f()

            // Áp dụng perspectiveTransform
            Core.perspectiveTransform(point, transformedPoint, invertMatrix)

            // Lấy tọa độ (x, y) mới
            val resultPoint = transformedPoint.toArray()[0]
            // Coordinates are truncated to Int, which can shift a point by up to a pixel.
            transformedPoints.add(CirclePoint(resultPoint.x.toInt(), resultPoint.y.toInt(), circle.color))
        }

        // Trả về danh sách điểm đã chuyển đổi
        return transformedPoints
    }
}//class ProcessStudentCodeImageTNMK2025
