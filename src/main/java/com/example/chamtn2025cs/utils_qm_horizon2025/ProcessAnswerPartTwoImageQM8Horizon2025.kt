/*
 * Grades one four-row true/false block of a scanned sheet. It crops a block-specific rectangle
 * from the already warped image, thresholds it, and reads which of two columns is filled on each
 * row. It then compares each reading with the answer key. fromQuestionNum picks both the crop
 * ratios and which four key entries apply. Each row yields a SelectedAnswer, an Answer and a
 * colored marker at the key's column, mapped back through the inverted perspective matrix. The
 * count of correct rows becomes a score through a lookup table.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImageQM8Horizon2025 {

    fun processAnswerPartTwoImage(
        image: Mat,
        transformMatrix: Mat?,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int,
        numOfQuestions: Int,
        scorePerOneP2: Map<Int, Double>
    ): ProcessAnswerResultPart2 {

        GradeUtilsQMHorizon2025.matToBitmap(image) // show ảnh gốc

        var imageWidth = image.width()

        var leftOffset = 0.0
        var topOffset = 0.0
        var rightOffset = 0.0
        var bottomOffset = 0.0
        var offsetOfPage = 30

        var cropWidthHeight = 0.0
        var cropHeight = 0.0

        // Each branch gives margins as fractions of a reference size (cropWidthHeight wide,
        // cropHeight tall), so the crop scales with the image; any fromQuestionNum outside 1 to 5
        // uses the last set.
        when (fromQuestionNum) {
            1 -> {
                leftOffset = 18.75
                topOffset = 2.25
                rightOffset = 8.75
                bottomOffset = 2.25
                cropWidthHeight = 36.5
                cropHeight = 22.5
            }

            2 -> {
                // Blocks 2 and 3 apply their ratios to a width 30 pixels narrower than the image,
                // so their crop also ends 30 pixels further left.
                imageWidth = image.width() - offsetOfPage
                leftOffset = 2.75
                topOffset = 2.25
                rightOffset = 20.72
                bottomOffset = 2.25
                cropWidthHeight = 32.47
                cropHeight = 22.5
            }

            3 -> {
                imageWidth = image.width() - offsetOfPage
                leftOffset = 18.75
                topOffset = 2.25
                rightOffset = 4.72
                bottomOffset = 2.25
                cropWidthHeight = 32.47
                cropHeight = 22.5
            }

            4 -> {
                leftOffset = 2.75
                topOffset = 10.25
                rightOffset = 24.75
                bottomOffset = 2.25
                cropWidthHeight = 36.5
                cropHeight = 30.5
            }

            5 -> {
                leftOffset = 18.75
                topOffset = 10.25
                rightOffset = 8.75
                bottomOffset = 2.25
                cropWidthHeight = 36.5
                cropHeight = 30.5
            }

            else -> {
                leftOffset = 2.75
                topOffset = 2.25
                rightOffset = 24.75
                bottomOffset = 2.25
                cropWidthHeight = 36.5
                cropHeight = 22.5
            }
        }

        val imageHeight = image.height()

        // Tỉ lệ cắt vùng crop theo pixel
        val offsetXCrop = (leftOffset / cropWidthHeight) * imageWidth
        val offsetYCrop = (topOffset / cropHeight) * imageHeight
        val cropOffsetRight = (rightOffset / cropWidthHeight) * imageWidth
        val cropOffsetBottom = (bottomOffset / cropHeight) * imageHeight

        // Worked case for block 1 on a 730 by 450 image: left 18.75/36.5*730 = 375, right 175, top
        // and bottom 2.25/22.5*450 = 45, giving Rect(375, 45, 180, 360).
        val roi = Rect(
            offsetXCrop.toInt(),
            offsetYCrop.toInt(),
            (imageWidth - offsetXCrop - cropOffsetRight).toInt(),
            (imageHeight - offsetYCrop - cropOffsetBottom).toInt()
        )
        // submat is a view into image, so offsetXCrop and offsetYCrop are what later convert cell
        // positions back to full-image coordinates.
        val imgCropped = image.submat(roi)

        val imgThresh = GradeUtilsQMHorizon2025.createThresh(imgCropped)

        GradeUtilsQMHorizon2025.matToBitmap(imgThresh)

        // Each block uses four key entries, so block n reads entries 4n to 4n+3 and numbers its
        // questions from 4n+1; block 1 gives questions 5 to 8.
        val startIndex = fromQuestionNum * 4

        val numOfCol = 1

        val keyMap = convertKeyP2ListToMapQ1(keyP2s, startIndex, 4)
        val keyChars = arrayOf("a", "b", "c", "d")
        // Rows split the height into four equal bands and each box is a square of side cellHeight;
        // cellWidth is the step that sets the second box flush with the right edge, e.g. a 180 by
        // 360 crop gives 90-pixel boxes at x 0 and 90.
        val cellHeight = imgThresh.height() / 4.0
        val cellWidth = (imgThresh.width() - cellHeight) / numOfCol

        val answerMap = mutableMapOf<String, Int?>()//-1: bỏ trống, -2: tô > 1
        val selectedAnswerList = mutableListOf<SelectedAnswer>()
        val questionAnswerList = mutableListOf<Answer>()
        var numOfCorrect = 0

        // vòng lặp để check đáp án
        for (i in 0..3) {
            // Keys "1a" to "1d" name the four rows and match the keys built by
            // convertKeyP2ListToMapQ1.
            val key = "1${keyChars[i]}"
            var correct = false
            var selected = ""
            // lấy ra từng ô của dòng hiện tại
            val cellWidths = mutableListOf<Rect>()
            // Two boxes per row: index 0 is the true column and index 1 the false column, matching
            // the 0/1 values in keyMap.
            for (j in 0 until 2) {
                val x: Double = 0.0 + j * cellWidth
                val y: Double = 0.0 + i * cellHeight
                cellWidths.add(Rect(x.toInt(), y.toInt(), cellHeight.toInt(), cellHeight.toInt()))

                GradeUtilsQMHorizon2025.matToBitmap(imgThresh)
                println("Dung")
            }
            val checkFillCallQM = GradeUtilsQMHorizon2025.checkFillQMP2(cellWidths, imgThresh)

            if (checkFillCallQM != -1 && checkFillCallQM != -2) {
                answerMap[key] = checkFillCallQM

                selected = checkFillCallQM.toString()
                val keyValue = keyMap[key]
                // A row with no key entry is still recorded but can never count as correct.
                if (keyValue != null) {
                    val checkFillCallQM = answerMap[key]
                    if (checkFillCallQM != null && checkFillCallQM == keyValue) {
                        correct = true
                        numOfCorrect++
                    }
                }
            } else {
                answerMap[key] = checkFillCallQM
            }
            val answerNum = startIndex + i + 1
            selectedAnswerList.add(SelectedAnswer(selected, answerNum))
            questionAnswerList.add(Answer(correct, answerNum))
        }

        //signal và lay score
        val circlePoints = mutableListOf<CirclePoint>()
        // One marker per row, placed at the key's column rather than the marked one: green when
        // the reading equals the key, yellow when the row was blank or multiply marked, red when
        // the other column was marked. Every branch breaks, so the inner loop runs once.
        for (i in 0..3) {
            val key = "1${keyChars[i]}"
            for (j in 0 until 2) {
                val y: Double = 0.0 + i * cellHeight
                if (answerMap[key] == keyMap[key]) {
                    // keyMap[key]!! throws when fewer than four key entries follow startIndex.
                    // Example: offset (375, 45), cellHeight 90, key 1 on row 2 gives (375+45+90,
                    // 45+45+180) = (510, 270).
                    val x: Double = keyMap[key]!! * cellWidth
                    val point = Point(
                        offsetXCrop.toInt() + cellHeight / 2 + x,
                        offsetYCrop.toInt() + cellHeight / 2 + y
                    )

                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))
                    break
                } else if (answerMap[key] != keyMap[key]) {
                    if (answerMap[key] == -1 || answerMap[key] == -2) {
                        val x: Double = keyMap[key]!! * cellWidth
                        val point = Point(
                            offsetXCrop.toInt() + cellHeight / 2 + x,
                            offsetYCrop.toInt() + cellHeight / 2 + y
                        )

                        circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                        break
                    } else {
                        val x: Double = keyMap[key]!! * cellWidth
                        val point = Point(
                            offsetXCrop.toInt() + cellHeight / 2 + x,
                            offsetYCrop.toInt() + cellHeight / 2 + y
                        )

                        circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Red"))
                        break
                    }
                }
            }
        }
        GradeUtilsQMHorizon2025.matToBitmap(imgThresh)
        // Markers so far are in warped-image coordinates; this maps them to the image the
        // transform was estimated from.
        var originalImagePoints = convertCirclePointsToOriginalImageSpace(circlePoints, transformMatrix)

        // For example, 3 correct rows read scorePerOneP2[3]; a count with no entry scores 0.0.
        val score = scorePerOneP2[numOfCorrect] ?: 0.0

        // processedImage is the input Mat itself; markers are returned as points, not drawn on it.
        return ProcessAnswerResultPart2(
            image,
            numOfCorrect,
            score,
            originalImagePoints,
            questionAnswerList,
            selectedAnswerList
        )
    }

    /**
     * Maps one block's four key entries by position to "1a" to "1d", storing column 0 when the
     * entry's answer is true and 1 when false; fewer remaining entries give fewer keys.
     */
    private fun convertKeyP2ListToMapQ1(
        keyP2s: List<KeyP2>,
        start: Int,
        count: Int
    ): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        val chars = arrayOf("a", "b", "c", "d")
        for ((i, answer) in keyP2s.drop(start).take(count).withIndex()) {
            val key = "1${chars[i % 4]}" //fixed số 1
            map[key] = if (!answer.answer) 1 else 0 // true nghĩa là đáp án đúng là "Đúng"
        }
        return map
    }

    /**
     * Inverts transformMatrix and sends each marker through perspectiveTransform, keeping its
     * color; coordinates are truncated to Int before and after mapping.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {

        val inverse = Mat()
        Core.invert(transformMatrix, inverse)

        val convertedPoints = mutableListOf<CirclePoint>()

        circlePoints.forEach { circle ->
            val src = MatOfPoint2f(Point(circle.x.toDouble(), circle.y.toDouble()))
            val dst = MatOfPoint2f()

            Core.perspectiveTransform(src, dst, inverse)
            val pt = dst.toArray()[0]

            convertedPoints.add(CirclePoint(pt.x.toInt(), pt.y.toInt(), circle.color))
        }

        return convertedPoints
    }
}
