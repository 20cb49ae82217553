/*
 * Reads the true/false grid for one or two questions of four statements each and grades it against
 * the key. processAnswerPartTwoImage crops the grid out of image using fixed fractions of the
 * page, thresholds it, and splits it into 4 rows by 4 columns. Columns 0-1 hold the first question
 * and columns 2-3 the second, and checkFillQMP2 picks the filled column in each row.
 * convertKeyP2ListToMapQ1 and convertKeyP2ListToMapQ2 turn the key into the same column numbers,
 * so answers and key compare as Ints. Markers at each key column are mapped back through the
 * inverse of m, and each question is scored by its count of matched statements.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.utils_tnmk2025.GradeUtilsTNMK2025.checkFillQMP2
import com.example.chamtn2025cs.utils_tnmk2025.GradeUtilsTNMK2025.createThresh
import com.example.chamtn2025cs.utils_tnmk2025.GradeUtilsTNMK2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImageTNMK2025 {
    /**
     * Key entries are read from index fromQuestionNum * 4. With fromQuestionNum 1, the first
     * question uses keyP2s[4..7] and numbers 5-8. When numOfQuestions is 2, the second uses
     * keyP2s[8..11] and numbers 9-12. Any other value of numOfQuestions reads only the first
     * question.
     */
    fun processAnswerPartTwoImage(
        image: Mat,
        m: Mat?,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int,
        numOfQuestions: Int,
        scorePerOneP2: Map<Int, Double>
    ): ProcessAnswerResultPart2 {
        matToBitmap(image)

        // Crop the part 2 answer grid; margins are fractions of the page size
        val paddingLeftToTrapezoidAPart2 = image.width() * 0.19904738029581348
        val paddingRightToTrapezoidBPart2 = image.width() * 0.1002757583354224
        val paddingTopToTrapezoidAPart2 = image.height() * 0.3493747437474375
        val paddingBottomToTrapezoidBPart2 = image.height() * 0.05873308733087331

        val x = paddingLeftToTrapezoidAPart2.toInt()
        val y = paddingTopToTrapezoidAPart2.toInt()
        val w = (image.width() - paddingLeftToTrapezoidAPart2 - paddingRightToTrapezoidBPart2).toInt()
        val h = (image.height() - paddingTopToTrapezoidAPart2 - paddingBottomToTrapezoidBPart2).toInt()

        val cropped = image.submat(Rect(x, y, w, h))

        val thresh: Mat = createThresh(cropped)

        matToBitmap(thresh)

        val startIQ1p2 = startIndexOf(fromQuestionNum)
        val answerMapQ1x = convertKeyP2ListToMapQ1(keyP2s, startIQ1p2, 4)

        // This stays empty unless numOfQuestions is 2, in which case the second question's boxes
        // are never read or marked.
        var answerMapQ2x: Map<String, Int> = mapOf()

        val startIQ2p2 = startIQ1p2 + 4
        if (numOfQuestions == 2) {
            answerMapQ2x = convertKeyP2ListToMapQ2(keyP2s, startIQ2p2, 4)
        }

        val fullDAnswerList = arrayOf("a", "b", "c", "d")
        // The same square layout, with 4 columns. A 300x200 threshold image gives a side of 200/4
        // = 50 and column starts every (300 - 50)/3 ≈ 83.3 pixels.
        var singleSquareHeight: Double = thresh.height() / 4.0
        // The last column starts one square before the right edge
        var singleSquareWidth: Double = (thresh.width() - singleSquareHeight) / 3

        // These hold the read column for each statement key ("1a".."1d" and "2a".."2d"), using
        // checkFillQMP2's -1 and -2 codes as they are. The marking loop compares them with the key
        // maps.
        val answerMapQ1 = mutableMapOf<String, Int>()
        val answerMapQ2 = mutableMapOf<String, Int>()
        val answerList = mutableListOf<Answer>()
        val selectedAnswerList = mutableListOf<SelectedAnswer>()

        var correctCountQ1 = 0
        var correctCountQ2 = 0
        for (i in 0 until 4) {
            val keyQ1 = "1${fullDAnswerList[i]}"
            val currentAnswerBoxesQx = arrayListOf<Rect>()
            for (j in 0 until 2) {
                val currentSquareQx = Rect(
                    (j * singleSquareWidth).toInt(),
                    (i * singleSquareHeight).toInt(),
                    singleSquareHeight.toInt(),
                    singleSquareHeight.toInt()
                )

                currentAnswerBoxesQx.add(currentSquareQx)

                matToBitmap(thresh)
                println("Dung")
            }

            // The two boxes are passed left to right, so a result of 0 or 1 is the same column
            // number the key map uses. A result of -1 or -2 gets an empty selection text.
            val result = checkFillQMP2(currentAnswerBoxesQx, thresh)
            val selectedAnswerQx = if (result == -1 || result == -2) {
                answerMapQ1[keyQ1] = result
                ""
            } else {
                answerMapQ1[keyQ1] = result
                "$result"
            }
            // A statement with no key entry, as happens when fewer than four key entries remain,
            // is counted as wrong.
            val isCorrectQ1 = if (answerMapQ1x.containsKey(keyQ1)) {
                if (answerMapQ1[keyQ1] == answerMapQ1x[keyQ1]) {
                    correctCountQ1 += 1
                    true
                } else {
                    false
                }
            } else {
                false
            }
            // Entries are appended row by row, so with two questions the lists interleave: 1a, 2a,
            // 1b, 2b and so on.
            val answerQ1 = Answer(
                correct = isCorrectQ1,
                questionNumber = startIQ1p2 + i + 1
            )
            val selectedAnswerQ1 = SelectedAnswer(
                answer = selectedAnswerQx,
                questionNumber = startIQ1p2 + i + 1
            )
            selectedAnswerList.add(selectedAnswerQ1)
            answerList.add(answerQ1)

            if (numOfQuestions == 2) {
                val keyQ2 = "2${fullDAnswerList[i]}"
                val currentAnswerBoxesQ2 = arrayListOf<Rect>()
                for (j in 2 until 4) {
                    val currentSquareQ2 = Rect(
                        (j * singleSquareWidth).toInt(),
                        (i * singleSquareHeight).toInt(),
                        singleSquareHeight.toInt(),
                        singleSquareHeight.toInt()
                    )

                    currentAnswerBoxesQ2.add(currentSquareQ2)

                    matToBitmap(thresh)
                }

                val resultQ2 = checkFillQMP2(currentAnswerBoxesQ2, thresh)
                val selectedAnswerTextQ2 = if (resultQ2 == -1 || resultQ2 == -2) {
                    answerMapQ2[keyQ2] = resultQ2
                    ""
                } else {
                    answerMapQ2[keyQ2] = resultQ2
                    "$resultQ2"
                }
                val isCorrectQ2 = if (answerMapQ2x.containsKey(keyQ2)) {
                    if (answerMapQ2[keyQ2] == answerMapQ2x[keyQ2]) {
                        correctCountQ2 += 1
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
                val answerQ2 = Answer(
                    correct = isCorrectQ2,
                    questionNumber = startIQ2p2 + i + 1
                )
                val selectedAnswerQ2 = SelectedAnswer(
                    answer = selectedAnswerTextQ2,
                    questionNumber = startIQ2p2 + i + 1
                )
                selectedAnswerList.add(selectedAnswerQ2)
                answerList.add(answerQ2)
            }
        }

        // Mark the key's box per statement: green if matched, red if wrong, yellow if blank or unreadable
        val circlePoints = mutableListOf<CirclePoint>()
        for (i in 0 until 4) {
            val keyQ1 = "1${fullDAnswerList[i]}"
            // The marker's x comes from the key's column, not from j, so every branch places the
            // marker on the key's box, and the first matching branch breaks. The key must hold
            // every statement here, because its column is read with !!.
            for (j in 0 until 2) {
                val pointY = i * singleSquareHeight

                val posY = pointY + paddingTopToTrapezoidAPart2 + singleSquareHeight / 2

                if (answerMapQ1[keyQ1] == answerMapQ1x[keyQ1]) {
                    val newPosX = answerMapQ1x[keyQ1]!!.toDouble() * singleSquareWidth + paddingLeftToTrapezoidAPart2 + singleSquareHeight / 2
                    circlePoints.add(CirclePoint(newPosX.toInt(), posY.toInt(), "Green"))
                    break
                } else if (answerMapQ1[keyQ1] != answerMapQ1x[keyQ1] && answerMapQ1[keyQ1] != -1 && answerMapQ1[keyQ1] != -2) {
                    val newPosX = answerMapQ1x[keyQ1]!!.toDouble() * singleSquareWidth + paddingLeftToTrapezoidAPart2 + singleSquareHeight / 2
                    circlePoints.add(CirclePoint(newPosX.toInt(), posY.toInt(), "Red"))
                    break
                } else if (answerMapQ1[keyQ1] == -1 || answerMapQ1[keyQ1] == -2) {
                    val newPosX =
                        answerMapQ1x[keyQ1]!!.toDouble() * singleSquareWidth + paddingLeftToTrapezoidAPart2 + singleSquareHeight / 2
                    circlePoints.add(CirclePoint(newPosX.toInt(), posY.toInt(), "Yellow"))
                    break
                }
            }

            if (numOfQuestions == 2) {
                val keyQ2 = "2${fullDAnswerList[i]}"
                for (j in 2 until 4) {
                    val pointY = i * singleSquareHeight

                    val posY = pointY + paddingTopToTrapezoidAPart2 + singleSquareHeight / 2

                    // Second question's boxes start at column 2
                    if (answerMapQ2[keyQ2] == answerMapQ2x[keyQ2]) {
                        // For example, key column 1 for statement 2b gives x = 3 * step + left
                        // margin + half a square.
                        val newPosX = (answerMapQ2x[keyQ2]!! + 2) * singleSquareWidth + paddingLeftToTrapezoidAPart2 + singleSquareHeight / 2
                        circlePoints.add(CirclePoint(newPosX.toInt(), posY.toInt(), "Green"))
                        break
                    } else if (answerMapQ2[keyQ2] != answerMapQ2x[keyQ2] && answerMapQ2[keyQ2] != -1 && answerMapQ2[keyQ2] != -2) {
                        val newPosX = (answerMapQ2x[keyQ2]!! + 2) * singleSquareWidth + paddingLeftToTrapezoidAPart2 + singleSquareHeight / 2
                        circlePoints.add(CirclePoint(newPosX.toInt(), posY.toInt(), "Red"))
                        break
                    } else if (answerMapQ2[keyQ2] == -1 || answerMapQ2[keyQ2] == -2) {
                        val newPosX =
                            (answerMapQ2x[keyQ2]!! + 2) * singleSquareWidth + paddingLeftToTrapezoidAPart2 + singleSquareHeight / 2
                        circlePoints.add(CirclePoint(newPosX.toInt(), posY.toInt(), "Yellow"))
                        break
                    }
                }
            }
        }

        matToBitmap(thresh)

        val circlePointsInOriginalImage = convertCirclePointsToOriginalImageSpace(circlePoints, m)

        // Each question's score is looked up by its number of matched statements, 0 to 4, with 0.0
        // for a count missing from the map. With only one question, correctCountQ2 stays 0, so
        // score2 is whatever scorePerOneP2 maps 0 to.
        val totalScoreQ1 = scorePerOneP2[correctCountQ1] ?: 0.0
        val totalScoreQ2 = scorePerOneP2[correctCountQ2] ?: 0.0

        val answerResult = ProcessAnswerResultPart2(
            processedImage = image,
            correct1 = correctCountQ1,
            correct2 = correctCountQ2,
            score1 = totalScoreQ1,
            score2 = totalScoreQ2,
            transformedPoints = circlePointsInOriginalImage,
            questionAnswerList = answerList,
            questionSelectedAnswerList = selectedAnswerList
        )

        return answerResult
    }

    /**
     * Each step of fromQuestionNum moves four key entries further along.
     */
    private fun startIndexOf(fromQuestionNum: Int): Int = fromQuestionNum * 4

    // Each key maps to the box column: true is column 0, false is column 1
    private fun convertKeyP2ListToMapQ1(question: List<KeyP2>, startIndex: Int, endIndex: Int): Map<String, Int> {
        val fullDAnswerList = arrayOf("a", "b", "c", "d")

        // take(endIndex) limits the map to endIndex entries, and idx % 4 names them a to d. For
        // example, answers [true, false, false, true] give {1a=0, 1b=1, 1c=1, 1d=0}. If fewer
        // entries remain, the map has fewer keys.
        val answerMapQ1x = question.drop(startIndex).take(endIndex).mapIndexed { idx, p2 ->
            "1${fullDAnswerList[idx % 4]}" to if (!p2.answer) 1 else 0
        }.toMap()

        return answerMapQ1x
    }

    /**
     * This works like convertKeyP2ListToMapQ1, but its keys are prefixed "2" to match answerMapQ2.
     */
    private fun convertKeyP2ListToMapQ2(question: List<KeyP2>, startIndex: Int, endIndex: Int): Map<String, Int> {
        val fullDAnswerList = arrayOf("a", "b", "c", "d")

        val answerMapQ2x = question.drop(startIndex).take(endIndex).mapIndexed { idx, p2 ->
            "2${fullDAnswerList[idx % 4]}" to if (!p2.answer) 1 else 0
        }.toMap()

        return answerMapQ2x
    }

    /**
     * Each marker is mapped through the inverse of transformMatrix with a perspective transform
     * and truncated to Int, keeping its colour and order. transformMatrix must be an invertible
     * 3x3 matrix.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        val circlePointsInOriginalImage = mutableListOf<CirclePoint>()
        for (originalPoint in circlePoints) {
            val srcPoints = MatOfPoint2f(Point(originalPoint.x.toDouble(), originalPoint.y.toDouble()))
            val transformedPoints = MatOfPoint2f()
            Core.perspectiveTransform(srcPoints, transformedPoints, inverseMatrix)
            circlePointsInOriginalImage.add(
                CirclePoint(
                    transformedPoints.toArray()[0].x.toInt(),
                    transformedPoints.toArray()[0].y.toInt(),
                    originalPoint.color
                )
            )
        }

        return circlePointsInOriginalImage
    }
}
