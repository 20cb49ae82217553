/*
 * Grades one block of a two-choice answer section on a warped answer-sheet image. It crops a
 * region set by fixed proportions, thresholds it, and reads which of two bubbles is filled in each
 * of four rows, for one or two questions. Each row is compared with an answer key, and the number
 * of right rows becomes a score. A second pass places a coloured marker on the key's bubble in
 * every row, then maps the markers back through the inverse of the warp matrix. The marker pass
 * reuses the key maps, answerMap and grid geometry from the grading loop, so the grading loop must
 * run first.
 */
package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImageUntHor2025 {

    /**
     * m is used through its inverse to move markers off this image. keyP2s needs at least
     * fromQuestionNum*4+4 entries, or +8 when numOfQuestions is 2; otherwise the marker pass
     * dereferences a missing key and throws. Any numOfQuestions other than 2 grades only the first
     * question.
     */
    fun processAnswerPartTwoImage(
        image: Mat,
        m: Mat,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int,
        numOfQuestions: Int,
        scorePerOneP2: Map<Int, Double>
    ): ProcessAnswerResultPart2 {
        val gradeUtils = GradeUtilsUnt2025
        gradeUtils.matToBitmap(image)

        // Calculate raw ROI coordinates
        val rawLeft = image.width() * 0.12818461538461537
        val rawRight = image.width() * 0.17095384615384615
        var rawTop = image.height() * 0.08420494164013946
        var rawBottom = image.height() * 0.2420797332120661

        // Example: an image 1000 pixels wide gives rawTop about 68.4 and rawBottom about 384.6
        // here.
        if (fromQuestionNum == 2) {
            // This layout derives the vertical margins from the image width
            rawTop = 0.06836923076923077 * image.width()
            rawBottom = 0.38461538461538464 * image.width()
        }
        // Example: a width of 1000 gives rawLeft about 128.2 and rawRight about 171.0, so rawWidth
        // is about 700.9, which becomes 700 when the Rect is built.
        val rawWidth = image.width() - rawLeft - rawRight
        val rawHeight = image.height() - rawTop - rawBottom

        // Extract region of interest and create threshold
        val roi = image.submat(Rect(rawLeft.toInt(), rawTop.toInt(), rawWidth.toInt(), rawHeight.toInt()))
        val thresh = gradeUtils.createThresh(roi)
        gradeUtils.matToBitmap(thresh)

        // Each question uses four key entries; block 1 reads entries 4 to 7 for its first question
        // and 8 to 11 for its second.
        val keyMap = convertKeyP2ListToMapQ1(keyP2s, (fromQuestionNum * 4), 4)
        val keyMap2 = if (numOfQuestions == 2) {
            convertKeyP2ListToMapQ2(keyP2s, (fromQuestionNum * 4) + 4, 4)
        } else {
            emptyMap()
        }

        val rowLabels = arrayOf("a", "b", "c", "d")
        val cellHeight = thresh.height() / 4.0
        // The grid is four rows of square cells with side cellHeight. Subtracting one cell height
        // before dividing by 3 makes the fourth square end at the right edge. Example: a 400x200
        // threshold gives cellHeight 50 and cellWidth about 116.7, so the squares start at x 0,
        // 116, 233 and 350.
        val cellWidth = (thresh.width() - cellHeight) / 3.0
        val answerMap = mutableMapOf<String, Int>()
        val pointCircles = mutableListOf<CirclePoint>()
        var numRightChoice = 0
        var numRightChoice2 = 0

        val answersList = mutableListOf<Answer>() // List to hold Answer objects for isCorrect
        val selectedAnswerList = mutableListOf<SelectedAnswer>() // List to hold SelectedAnswer objects

        // Columns 0 and 1 hold the first question's two choices and columns 2 and 3 the second's.
        // checkFillQMP2 is given one pair at a time, so an index of 0 means the left square of
        // that pair.
        for (r in 0..3) {
            val row1 = "1${rowLabels[r]}"
            val thresholds1 = mutableListOf<Rect>()

            for (c in 0..1) {
                thresholds1.add(
                    Rect(
                        (c * cellWidth).toInt(),
                        (r * cellHeight).toInt(),
                        cellHeight.toInt(),
                        cellHeight.toInt()
                    )
                )
                gradeUtils.matToBitmap(thresh)
                println("Dung")
            }

            val index1 = gradeUtils.checkFillQMP2(thresholds1, thresh)
            val isCorrect1: Boolean
            var selectedChoice1: String

            // -1 and -2 mean no usable mark. They are still stored in answerMap so the marker pass
            // can colour the row yellow, but the row gets an empty selection and counts as wrong.
            if (index1 != -1 && index1 != -2) {
                answerMap[row1] = index1
                selectedChoice1 = index1.toString()

                isCorrect1 = keyMap.get(row1)?.let { keyAnswerFirst8 ->
                    if (answerMap[row1] == keyAnswerFirst8) {
                        numRightChoice++
                        true
                    } else {
                        false
                    }
                } ?: false
            } else {
                answerMap[row1] = index1
                selectedChoice1 = ""
                isCorrect1 = false
            }

            // Question numbers start at 1 and advance four per question. With fromQuestionNum 1
            // and r 2, this row is 7 and the matching second-question row is 11.
            answersList.add(Answer(isCorrect1, (1 + (fromQuestionNum * 4) + r)))
            selectedAnswerList.add(SelectedAnswer(selectedChoice1, (fromQuestionNum * 4) + r + 1))

            if (numOfQuestions == 2) {
                val row2 = "2${rowLabels[r]}"
                val thresholds2 = mutableListOf<Rect>()

                for (c in 2..3) {
                    thresholds2.add(
                        Rect(
                            (c * cellWidth).toInt(),
                            (r * cellHeight).toInt(),
                            cellHeight.toInt(),
                            cellHeight.toInt()
                        )
                    )
                    gradeUtils.matToBitmap(thresh)
                }

                val index2 = gradeUtils.checkFillQMP2(thresholds2, thresh)
                val isCorrect2: Boolean
                var selectedChoice2: String

                if (index2 != -1 && index2 != -2) {
                    answerMap[row2] = index2
                    selectedChoice2 = index2.toString()

                    isCorrect2 = keyMap2.get(row2)?.let { keyAnswerFirst8 ->
                        if (answerMap[row2] == keyAnswerFirst8) {
                            numRightChoice2++
                            true
                        } else {
                            false
                        }
                    } ?: false
                } else {
                    answerMap[row2] = index2
                    selectedChoice2 = ""
                    isCorrect2 = false
                }

                answersList.add(Answer(isCorrect2, (1 + (fromQuestionNum * 4) + r + 4)))
                selectedAnswerList.add(SelectedAnswer(selectedChoice2, (fromQuestionNum * 4) + r + 5))
            }

        }

        // Each row gets exactly one marker, always on the key's bubble. The three-way chain covers
        // both equal and unequal readings, so the first column iteration always breaks. Green
        // means the reading matched the key, Yellow means it was -1 or -2, and Red means the other
        // bubble was chosen.
        for (r in 0..3) {
            val row1 = "1${rowLabels[r]}"

            for (c in 0..1) {
                val y = r * cellHeight

                if (answerMap[row1] == keyMap[row1]) {
                    // The marker centre is the key column times cellWidth plus half a cell, offset
                    // by the crop origin. Example: key 1, cellWidth 116.7, cellHeight 50 and
                    // rawLeft 128.2 give x of about 269.
                    val x = keyMap[row1]!! * cellWidth
                    pointCircles.add(CirclePoint(
                        (rawLeft + cellHeight / 2 + x).toInt(),
                        (rawTop + cellHeight / 2 + y).toInt(), "Green"
                    ))
                    break
                } else if (answerMap[row1] != keyMap[row1] && (answerMap[row1] == -1 || answerMap[row1] == -2)) {
                    val x = keyMap[row1]!! * cellWidth
                    pointCircles.add(CirclePoint(
                        (rawLeft + cellHeight / 2 + x).toInt(),
                        (rawTop + cellHeight / 2 + y).toInt(), "Yellow"
                    ))
                    break
                } else if (answerMap[row1] != keyMap[row1]) {
                    val x = keyMap[row1]!! * cellWidth
                    pointCircles.add(CirclePoint(
                        (rawLeft + cellHeight / 2 + x).toInt(),
                        (rawTop + cellHeight / 2 + y).toInt(), "Red"
                    ))
                    break
                }

                if (answerMap[row1] == -1 || answerMap[row1] == -2) {
                    val x = keyMap[row1]!! * cellWidth
                    pointCircles.add(CirclePoint(
                        (rawLeft + cellHeight / 2 + x).toInt(),
                        (rawTop + cellHeight / 2 + y).toInt(), "Yellow"
                    ))
                    break
                }
            }

            if (numOfQuestions == 2) {
                val row2 = "2${rowLabels[r]}"
                for (c in 2..3) {
                    val y = r * cellHeight

                    if (answerMap[row2] == keyMap2[row2]) {
                        // The second question's key column is shifted by 2, so its marker falls in
                        // column 2 or 3.
                        val x = (keyMap2[row2]!! + 2) * cellWidth
                        pointCircles.add(CirclePoint(
                            (rawLeft + cellHeight / 2 + x).toInt(),
                            (rawTop + cellHeight / 2 + y).toInt(), "Green"
                        ))
                        break
                    } else if (answerMap[row2] != keyMap2[row2] && (answerMap[row2] == -1 || answerMap[row2] == -2)) {
                        val x = (keyMap2[row2]!! + 2) * cellWidth
                        pointCircles.add(CirclePoint(
                            (rawLeft + cellHeight / 2 + x).toInt(),
                            (rawTop + cellHeight / 2 + y).toInt(), "Yellow"
                        ))
                        break
                    } else if (answerMap[row2] != keyMap2[row2]) {
                        val x = (keyMap2[row2]!! + 2) * cellWidth
                        pointCircles.add(CirclePoint(
                            (rawLeft + cellHeight / 2 + x).toInt(),
                            (rawTop + cellHeight / 2 + y).toInt(), "Red"
                        ))
                        break
                    }

                    if (answerMap[row2] == -1 || answerMap[row2] == -2) {
                        val x = (keyMap2[row2]!! + 2) * cellWidth
                        pointCircles.add(CirclePoint(
                            (rawLeft + cellHeight / 2 + x).toInt(),
                            (rawTop + cellHeight / 2 + y).toInt(), "Yellow"
                        ))
                        break
                    }
                }
            }
        }

        gradeUtils.matToBitmap(thresh)
        // Markers are computed in the coordinates of this image and are converted before they are
        // returned with the result.
        val convertedPoints = convertCirclePointsToOriginalImageSpace(pointCircles, m)
        // scorePerOneP2 maps a count of right rows, 0 to 4, to that question's score. A count
        // missing from the map scores 0.0, so three right rows score whatever scorePerOneP2[3]
        // holds.
        val score1OrdQ = scorePerOneP2[numRightChoice] ?: 0.0
        val score2OrdQ = scorePerOneP2[numRightChoice2] ?: 0.0

        return ProcessAnswerResultPart2(image, numRightChoice, numRightChoice2, score1OrdQ, score2OrdQ,
            convertedPoints, answersList, selectedAnswerList)
    }

    /**
     * A true key maps to column 0 and false to column 1, matching the left-to-right order of the
     * bubble pair. Rows take the letters a to d in order. If fewer than count entries remain after
     * startIndex, the later rows are left out of the map.
     */
    private fun convertKeyP2ListToMapQ1(keyP2s: List<KeyP2>, startIndex: Int, count: Int): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        val letters = listOf("a", "b", "c", "d")

        keyP2s.drop(startIndex).take(count).forEachIndexed { index, keyP2 ->
            val key = "1${letters[index % 4]}"
            val value = if (!keyP2.answer) 1 else 0
            map[key] = value
        }
        return map
    }

    /**
     * Uses the same mapping as the first question but with row keys prefixed by 2, so lookups
     * match the row2 labels built in the grading loop.
     */
    private fun convertKeyP2ListToMapQ2(keyP2s: List<KeyP2>, startIndex: Int, count: Int): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        val letters = listOf("a", "b", "c", "d")

        keyP2s.drop(startIndex).take(count).forEachIndexed { index, keyP2 ->
            val key = "2${letters[index % 4]}"
            val value = if (!keyP2.answer) 1 else 0
            map[key] = value
        }
        return map
    }

    /**
     * Each point goes through the inverse perspective transform on its own and keeps its colour;
     * the resulting coordinates are cut to whole pixels.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat
    ): List<CirclePoint> {
        val inverseTransformMatrix = Mat()
        // The matrix is inverted once, before the loop, and that result is shared by all points.
        Core.invert(transformMatrix, inverseTransformMatrix)

        val convertedPoints = mutableListOf<CirclePoint>()

        for (circlePoint in circlePoints) {
            val originalPoint = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val transformedPoint = MatOfPoint2f()
            Core.perspectiveTransform(originalPoint, transformedPoint, inverseTransformMatrix)

            // perspectiveTransform returns one point for the one point given, so element 0 is the
            // converted marker.
            val transformedPointArray = transformedPoint.toArray()[0]
            convertedPoints.add(CirclePoint(transformedPointArray.x.toInt(), transformedPointArray.y.toInt(), circlePoint.color))
        }

        return convertedPoints
    }
}
