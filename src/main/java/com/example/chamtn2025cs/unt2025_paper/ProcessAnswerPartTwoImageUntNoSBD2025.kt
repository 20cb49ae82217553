/*
 * Grades a two-column answer grid from a sheet image and returns correct counts, scores and
 * coloured marker positions. It crops a region given as fractions of the image size and thresholds
 * it. It then reads four rows for one question and, when numOfQuestions is 2, four more rows for a
 * second question from the right-hand columns. Each row's detected column is compared with a
 * Boolean key turned into a column index, which yields per-row Answer and SelectedAnswer entries.
 * Markers are placed on the key's column of each row and mapped back through the inverse of
 * transform. The two correct counts are then looked up in scorePerOneP2.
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

class ProcessAnswerPartTwoImageUntNoSBD2025 {
    /**
     * transform goes straight to Core.invert. A row whose key entry is missing from keyP2s is
     * never counted correct.
     */
    fun processAnswerPartTwoImage(
        image: Mat,
        transform: Mat?,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int,
        numOfQuestions: Int,
        scorePerOneP2: MutableMap<Int, Double>
    ): ProcessAnswerResultPart2 {

        GradeUtilsUnt2025.matToBitmap(image)
        // The margins are fractions of the image size, so the crop scales with resolution. Block 6
        // replaces only the left and right margins.
        var widthLeftCrop = 0.10867637084572442 * image.width()
        var widthRightCrop = 0.18839672353524287 * image.width()
        if (fromQuestionNum == 6) {
            widthLeftCrop = 0.12929054683135743 * image.width()
            widthRightCrop = 0.03444851343802371 * image.width()
        }
        val heightTopCrop = 0.06610734261573248 * image.height()
        val heightBottomCrop = 0.4049149113411876 * image.height()
        // The grid size is what remains after the margins, truncated to int when the Rect is
        // built.
        val width = image.width() - widthLeftCrop - widthRightCrop
        val height = image.height() - heightTopCrop - heightBottomCrop
        val imageRect = Rect(
            widthLeftCrop.toInt(),
            heightTopCrop.toInt(),
            width.toInt(),
            height.toInt()
        )
        // submat is an OpenCV view onto image's pixels, not a copy.
        val imageCropped = image.submat(imageRect)
        val threshMat = GradeUtilsUnt2025.createThresh(imageCropped)
        GradeUtilsUnt2025.matToBitmap(threshMat)
        val selectedAnswerQuestionNum: MutableMap<String, Int> = mutableMapOf()
        // Each block takes four key entries per question. For fromQuestionNum = 2, startIndex is
        // 8, so Q1 uses keyP2s[8..11] and Q2 uses keyP2s[12..15].
        val startIndex = fromQuestionNum * 4
        val correctAnswerQuestionNum =
            convertKeyP2ListToMapQ1(keyP2s, startIndex, 4)
        // Q2's key starts four entries after Q1's. With one question the map stays empty and no Q2
        // rows are read.
        val correctAnswerMap =
            if (numOfQuestions == 2) {
                convertKeyP2ListToMapQ2(keyP2s, startIndex + 4, 4)
            } else {
                mapOf() // Empty map if not 2 questions
            }

        var countCorrect1 = 0
        var countCorrect2 = 0

// --- Grid Calculation ---
        val questionOptionMap = arrayOf('a', 'b', 'c', 'd')
        // The grid has four equal rows and four cells per row, with the last cell's right edge on
        // the image edge. For a 340×160 threshMat, cellSize is 40 and colSummerSize is (340 − 40)
        // / 3 = 100, so cells start at x = 0, 100, 200, 300.
        val cellSize = threshMat.height().toDouble() / 4
        val colSummerSize =
            (threshMat.width().toDouble() - cellSize) / 3
// --- Answer Lists ---
        val questionAnswerList = mutableListOf<Answer>()
        val questionSelectedAnswerList = mutableListOf<SelectedAnswer>()

// --- Step 1: Loop over 4 rows ---
        for (i in 0 until 4) {
            val keyQ1 = "1" + questionOptionMap[i]

            // Define 2 cells for Q1
            val q1Cells = mutableListOf<Rect>()
            // Q1 reads columns 0 and 1 of row i.
            for (j in 0 until 2) {
                val rect = Rect(
                    (j * colSummerSize).toInt(),
                    (i * cellSize).toInt(),
                    cellSize.toInt(),
                    cellSize.toInt()
                )
                q1Cells.add(rect)
                GradeUtilsUnt2025.matToBitmap(threshMat)
                println("Dung")
            }

            // The results -1 and -2 are treated as no usable mark. Any other value is compared
            // directly with the key's column index, 0 or 1.
            val sumFillAnswerQ1 = GradeUtilsUnt2025.checkFillQMP2(
                q1Cells,
                threshMat)
            var isCorrect1 = false
            var numberAnswer2: String
            // The negative code is still stored, so the marker stage can tell this row apart and
            // colour it Yellow.
            if (sumFillAnswerQ1 == -1 || sumFillAnswerQ1 == -2) {
                numberAnswer2 = ""
                selectedAnswerQuestionNum[keyQ1] = sumFillAnswerQ1
            } else {
                selectedAnswerQuestionNum[keyQ1] = sumFillAnswerQ1
                numberAnswer2 = sumFillAnswerQ1.toString()
                val targetValue = correctAnswerQuestionNum[keyQ1]
                // A missing key entry gives null, so the row cannot count as correct.
                if (targetValue != null && selectedAnswerQuestionNum[keyQ1] == targetValue) {
                    countCorrect1++
                    isCorrect1 = true
                }
            }
            // Q1 rows are numbered startIndex + 1 to startIndex + 4.
            val questionSelectedAnswer1 = SelectedAnswer(numberAnswer2, startIndex + i + 1)
            questionSelectedAnswerList.add(questionSelectedAnswer1)
            val question1 = Answer(isCorrect1, startIndex + i + 1)
            questionAnswerList.add(question1)

            // Step 2: If 8 questions total
            if (numOfQuestions == 2) {
                val keyQ2 = "2" + questionOptionMap[i]

                // Define 2 cells for Q2
                val q2Cells = mutableListOf<Rect>()
                // Q2 reads columns 2 and 3 of the same row.
                for (j in 2 until 4) {
                    val rect = Rect(
                        (j * colSummerSize).toInt(),
                        (i * cellSize).toInt(),
                        cellSize.toInt(),
                        cellSize.toInt()
                    )
                    q2Cells.add(rect)
                    GradeUtilsUnt2025.matToBitmap(threshMat)
                }

                val sumFillAnswerQ2 = GradeUtilsUnt2025.checkFillQMP2(q2Cells, threshMat)
                var isCorrect2 = false
                var numberAnswerQuestion2: String
                if (sumFillAnswerQ2 == -1 || sumFillAnswerQ2 == -2) {
                    numberAnswerQuestion2 = ""
                    selectedAnswerQuestionNum[keyQ2] = sumFillAnswerQ2
                } else {
                    selectedAnswerQuestionNum[keyQ2] = sumFillAnswerQ2
                    numberAnswerQuestion2 = sumFillAnswerQ2.toString()
                    val targetValue = correctAnswerMap[keyQ2]
                    if (targetValue != null && selectedAnswerQuestionNum[keyQ2] == targetValue) {
                        countCorrect2++
                        isCorrect2 = true;
                    }
                }
                // Q2 rows follow Q1's four. For startIndex 8 and i = 0, this gives question 13.
                val numberAnswer2 = i + 5 + startIndex
                val questionSelectedAnswer2 =
                    SelectedAnswer(numberAnswerQuestion2, numberAnswer2)
                questionSelectedAnswerList.add(questionSelectedAnswer2)
                val question2 = Answer(isCorrect2, numberAnswer2)
                questionAnswerList.add(question2)

            }
        }
        // The marker stage reuses the stored detections. Each marker sits on the key's column, not
        // the marked one, and its colour gives the outcome.
        val transformPoints = mutableListOf<CirclePoint>()

        for (i in 0 until 4) {
            for (j in 0 until 2) {
                val keyQ1 = "1" + questionOptionMap[i]
                // Green means the mark matches the key. Red means a different real mark. Yellow
                // means -1 or -2.
                if (selectedAnswerQuestionNum[keyQ1] == correctAnswerQuestionNum[keyQ1]) {
                    counterPoint(keyQ1, correctAnswerQuestionNum, 0,
                        cellSize, colSummerSize, i, heightTopCrop, widthLeftCrop,
                        transformPoints, "Green")
                    break
                } else if (selectedAnswerQuestionNum[keyQ1] != correctAnswerQuestionNum[keyQ1] &&
                    selectedAnswerQuestionNum[keyQ1] != -1 &&
                    selectedAnswerQuestionNum[keyQ1] != -2) {
                    counterPoint(keyQ1, correctAnswerQuestionNum, 0,
                        cellSize, colSummerSize, i, heightTopCrop, widthLeftCrop,
                        transformPoints, "Red")
                    break
                } else if (selectedAnswerQuestionNum[keyQ1] == -1 ||
                    selectedAnswerQuestionNum[keyQ1] == -2) {
                    counterPoint(keyQ1, correctAnswerQuestionNum, 0,
                        cellSize, colSummerSize, i, heightTopCrop, widthLeftCrop,
                        transformPoints, "Yellow")
                    break
                }
            }
            if (numOfQuestions == 2) {
                for (j in 2 until 4) {
                    val keyQ2 = "2" + questionOptionMap[i]
                    // The same colour rules apply to Q2, with columnOffset 2 moving the marker
                    // into the right-hand pair.
                    if (selectedAnswerQuestionNum[keyQ2] == correctAnswerMap[keyQ2]) {
                        counterPoint(keyQ2, correctAnswerMap, 2,
                            cellSize, colSummerSize, i, heightTopCrop, widthLeftCrop,
                            transformPoints, "Green")
                        break
                    } else if (selectedAnswerQuestionNum[keyQ2] != correctAnswerMap[keyQ2] &&
                        selectedAnswerQuestionNum[keyQ2] != -1 &&
                        selectedAnswerQuestionNum[keyQ2] != -2) {
                        counterPoint(keyQ2, correctAnswerMap, 2,
                            cellSize, colSummerSize, i, heightTopCrop, widthLeftCrop,
                            transformPoints, "Red")
                        break
                    } else if (selectedAnswerQuestionNum[keyQ2] == -1 ||
                        selectedAnswerQuestionNum[keyQ2] == -2) {
                        counterPoint(keyQ2, correctAnswerMap, 2, cellSize,
                            colSummerSize, i, heightTopCrop, widthLeftCrop,
                            transformPoints, "Yellow")
                        break
                    }
                }
            }
        }

        GradeUtilsUnt2025.matToBitmap(threshMat)
        // The marker coordinates are in uncropped image space. Here they are carried back through
        // the inverse of transform.
        val finalTransformedPoints = convertCirclePointsToOriginalImageSpace(
            transformPoints,
            transform)
        // --- Score Calculation ---
        val score1 = scorePerOneP2[countCorrect1] ?: 0.0
        val score2 = scorePerOneP2[countCorrect2] ?: 0.0
        return ProcessAnswerResultPart2(
            image,
            countCorrect1,
            countCorrect2,
            score1,
            score2,
            finalTransformedPoints,
            questionAnswerList,
            questionSelectedAnswerList)
    }
    /**
     * Builds the Q1 key from up to four entries starting at startIndex, under keys "1a" to "1d". A
     * true answer maps to column 0 and false to column 1. If the list runs short, fewer keys are
     * produced.
     */
    private fun convertKeyP2ListToMapQ1(
        keyP2List: List<KeyP2>,
        startIndex: Int,
        rowsPerTable: Int = 4
    ): MutableMap<String, Int> {
        val answerMap = mutableMapOf<String, Int>()
        val options = arrayOf('a', 'b', 'c', 'd')

        val subList = keyP2List.drop(startIndex).take(rowsPerTable)

        subList.forEachIndexed { index, keyP2 ->
            val option = options[index % 4]
            val isCorrect = if (keyP2.answer) 0 else 1
            val key = "1$option"
            answerMap[key] = isCorrect
        }
        return answerMap
    }
    /**
     * This works the same way as the Q1 conversion but uses the keys "2a" to "2d". It is called
     * with startIndex + 4.
     */
    private fun convertKeyP2ListToMapQ2(
        keyP2List: List<KeyP2>,
        startIndex: Int,
        rowsPerTable: Int = 4
    ): MutableMap<String, Int> {
        val answerMap = mutableMapOf<String, Int>()
        val options = arrayOf('a', 'b', 'c', 'd')

        val subList = keyP2List.drop(startIndex).take(rowsPerTable)

        subList.forEachIndexed { index, keyP2 ->
            val option = options[index % 4]
            val isCorrect = if (keyP2.answer) 0 else 1
            val key = "2$option"
            answerMap[key] = isCorrect
        }
        return answerMap
    }
    /**
     * Each point goes through Core.perspectiveTransform with the inverted matrix. The result is
     * truncated to int and keeps its colour.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        points: List<CirclePoint>,
        invertMatrix: Mat?
    ): List<CirclePoint> {
        val inverseTransform = Mat()
        Core.invert(invertMatrix, inverseTransform)
        val result = mutableListOf<CirclePoint>()

        points.forEach {
            val src = MatOfPoint2f(Point(it.x.toDouble(), it.y.toDouble()))
            val dst = MatOfPoint2f()
            Core.perspectiveTransform(src, dst, inverseTransform)
            val p = dst.toArray()[0]
            result.add(CirclePoint(p.x.toInt(), p.y.toInt(), it.color))
        }
        return result
    }
    // columnOffset shifts the marker into the column block of the question (0 for Q1, 2 for Q2)
    private fun counterPoint(
        key: String,
        answerQuestion: Map<String, Int>,
        columnOffset: Int,
        cellSize: Double,
        colSpacerSize: Double,
        row: Int,
        offsetYTop: Double,
        offsetXLeft: Double,
        transformPoints: MutableList<CirclePoint>,
        color: String){

        // The marker is placed at the centre of the key's cell, shifted by the crop margins. For a
        // key of 1, columnOffset 2, colSpacerSize 100, cellSize 40, offsetXLeft 50, offsetYTop 10
        // and row 3, x = 50 + 20 + 300 = 370 and y = 10 + 20 + 120 = 150.
        val cellInTable = (answerQuestion[key]!! + columnOffset).toDouble() * colSpacerSize
        val pointInTransformedRoi =
            Point(offsetXLeft + cellSize / 2 + cellInTable,
                offsetYTop + cellSize / 2 + row * cellSize)
        transformPoints.add(
            CirclePoint(
                pointInTransformedRoi.x.toInt(),
                pointInTransformedRoi.y.toInt(), color))
    }
}
