/*
 * Grades one block of four-choice questions on a warped answer-sheet image. A fixed fractional
 * region is cropped and thresholded, then split into rows of four cells. checkFillQMP1 finds each
 * row's filled cell, which is compared with the answer key sliced from keyP1s. A second pass over
 * the same per-row results places colored markers: green on a correct choice, red on the key's
 * cell when the choice is wrong, and yellow on the key's cell when no usable choice was found. The
 * markers are mapped back through the inverse of transformMatrix, and the score is the count of
 * correct rows times scorePerOneP1.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImageTNMK2025 {

    fun processAnswerPartOneImage(
        image: Mat,
        transformMatrix: Mat?,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double
    ): ProcessAnswerResultPart1 {
        GradeUtilsTNMK2025.matToBitmap(image)
        // Margins of the part one area, as fractions of the sheet size
        val xAnchor = image.width() * 0.19947600760865664
        val marginRight = image.width() * 0.10049169149050713
        val yAnchor = image.height() * 0.09688872841066379
        val marginBottom = image.height() * 0.03761208401035085
        // The crop keeps the area between the fractional margins; for a 1000x1400 image this gives
        // Rect(199, 135, 700, 1211), with Rect truncating each value.
        val areaWidth = image.width() - xAnchor - marginRight
        val areaHeight = image.height() - yAnchor - marginBottom

        val rect = Rect(xAnchor.toInt(), yAnchor.toInt(), areaWidth.toInt(), areaHeight.toInt())
        val partOneArea = image.submat(rect)

        val imageThresh = GradeUtilsTNMK2025.createThresh(partOneArea)
        GradeUtilsTNMK2025.matToBitmap(imageThresh)
        // Each row is a tenth of the area height and each cell is square with that side; columns
        // are spaced by (width - cell) / 3 so the fourth cell ends at the right edge, e.g. width
        // 700 and height 1211 give cell 121.1 and step 193.0, with col 3 spanning 578.9 to 700.
        val sizeQuestionCircleCell = imageThresh.height() / 10.0
        val sizeCellRow = (imageThresh.width() - sizeQuestionCircleCell) / 3
        // Keys are re-indexed from 0, so answerKey[row] is the expected column for the row-th
        // question of this block.
        val answerKey = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)
        var numberOfAnswerCorrect = 0
        val mapByGroupId = mutableMapOf<Int, Int>()
        val answers = mutableListOf<Answer>()
        val selectedAnswers = mutableListOf<SelectedAnswer>()
        val circlePoints = mutableListOf<CirclePoint>()

        // detect all boxes
        for (row in 0 until numOfQuestions) {
            val rowBoxes = mutableListOf<Rect>()
            // Builds the four cell rectangles of one row, in column order, for checkFillQMP1 to
            // inspect.
            for (col in 0..3) {
                rowBoxes.add(
                    Rect(
                        (0 + col * sizeCellRow).toInt(),
                        (0 + row * sizeQuestionCircleCell).toInt(),
                        sizeQuestionCircleCell.toInt(),
                        sizeQuestionCircleCell.toInt()
                    )
                )
                val imageThresholdCTemp = imageThresh.clone()
                GradeUtilsTNMK2025.matToBitmap(imageThresholdCTemp)
                imageThresholdCTemp.release()
                println("Dung")
            }
            val indexOfQuestionFill = GradeUtilsTNMK2025.checkFillQMP1(rowBoxes, imageThresh)
            var indexOfQuestionFillString = ""
            var judgeAnswerCorrect = false

            // -1 and -2 are both treated as no usable answer: the row stays incorrect and its
            // selected string stays empty, but the code is still stored so the second pass can
            // mark it yellow.
            if (indexOfQuestionFill != -1 && indexOfQuestionFill != -2) {
                mapByGroupId[row] = indexOfQuestionFill
                indexOfQuestionFillString = indexOfQuestionFill.toString()
                // Correct the answer
                val matchedAnswer = answerKey[row]
                // A row with no key entry never counts as correct, whatever was filled.
                if (matchedAnswer != null && mapByGroupId[row] == matchedAnswer) {
                    numberOfAnswerCorrect++
                    judgeAnswerCorrect = true
                }
            } else {
                mapByGroupId[row] = indexOfQuestionFill
            }
            // Question numbers are 1-based and offset by startQuestion, so with startQuestion 10
            // the first row is question 11.
            selectedAnswers.add(SelectedAnswer(indexOfQuestionFillString, startQuestion + row + 1))
            answers.add(Answer(judgeAnswerCorrect, startQuestion + row + 1))
        }
        for (row in 0 until numOfQuestions) {
            for (col in 0..3) {
                if (mapByGroupId[row] != null && mapByGroupId[row] == col) {
                    if (answerKey[row] == col) {
                        // The marker sits at the cell center, shifted by the crop origin into
                        // warped-image coordinates; e.g. row 3, col 2 with the sizes above gives
                        // (645, 559) after truncation.
                        val xCircle = 0.5 * sizeQuestionCircleCell + col * sizeCellRow
                        val yCircle = 0.5 * sizeQuestionCircleCell + row * sizeQuestionCircleCell
                        Point(xCircle + xAnchor, yCircle + yAnchor).also {
                            circlePoints.add(
                                CirclePoint(
                                    it.x.toInt(),
                                    it.y.toInt(),
                                    "Green"
                                )
                            )
                        }
                    } else if (mapByGroupId[row] == col && answerKey[row] != col) {
                        // When the filled choice is wrong, the red marker goes on the key's
                        // column, not on the filled one; nothing is added if the key is missing.
                        answerKey[row]?.let {
                            val xCircle = 0.5 * sizeQuestionCircleCell + it * sizeCellRow
                            val yCircle =
                                0.5 * sizeQuestionCircleCell + row * sizeQuestionCircleCell
                            Point(xCircle + xAnchor, yCircle + yAnchor).also {
                                circlePoints.add(
                                    CirclePoint(
                                        it.x.toInt(),
                                        it.y.toInt(),
                                        "Red"
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Unanswered rows get a yellow marker on the key's column, again only when a key
            // exists.
            if (mapByGroupId[row] == -1 || mapByGroupId[row] == -2) {
                answerKey[row]?.let {
                    val xCircle = 0.5 * sizeQuestionCircleCell + it * sizeCellRow
                    val yCircle = 0.5 * sizeQuestionCircleCell + row * sizeQuestionCircleCell
                    Point(xCircle + xAnchor, yCircle + yAnchor).also {
                        circlePoints.add(CirclePoint(it.x.toInt(), it.y.toInt(), "Yellow"))
                    }
                }
            }
        }
        GradeUtilsTNMK2025.matToBitmap(imageThresh)
        // e.g. 7 correct rows at 0.25 each give 1.75.
        val scoreP1 = numberOfAnswerCorrect * scorePerOneP1
        val convertCirclePoints = convertCirclePointsToOriginalImageSpace(circlePoints, transformMatrix)
        println("[INFO] score: ${String.format("%.2f", scoreP1)}%")

        // Returns the full input image, not the crop, with markers already converted to
        // original-image coordinates.
        return ProcessAnswerResultPart1(
            image,
            numberOfAnswerCorrect,
            scoreP1,
            convertCirclePoints,
            answers,
            selectedAnswers
        )
    }


    /**
     * Slices the key list to this block and re-keys it from 0: with 40 keys, start 10 and num 10,
     * entries 10..19 become keys 0..9; a shorter list simply yields fewer keys.
     */
    private fun convertKeyP1ListToMap(
        keyP1s: List<KeyP1>,
        start: Int,
        num: Int
    ): MutableMap<Int, Int> {
        return keyP1s.drop(start).take(num)
            .mapIndexed { index, keyP1 -> index to keyP1.answer }
            .toMap(mutableMapOf())
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val invertedMatrix = Mat()
        // The inverse maps points in the warped image back to the space transformMatrix was
        // applied to; it is computed once and reused for every point.
        Core.invert(transformMatrix, invertedMatrix)
        return circlePoints.map { point ->
            val pts = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val transformedPts = MatOfPoint2f()
            // Each marker is transformed on its own; coordinates are truncated to Int before and
            // after, so results can be off by up to a pixel.
            Core.perspectiveTransform(pts, transformedPts, invertedMatrix)
            val transformedPoint = transformedPts.toArray()[0]
            CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), point.color)
        }
    }


}
