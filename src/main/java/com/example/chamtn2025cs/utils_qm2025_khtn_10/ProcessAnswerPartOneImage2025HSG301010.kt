/*
 * Grades one answer part of a warped sheet. A block is cropped by fixed ratios, thresholded and
 * split into ten rows of four choice cells, and each row's filled choice is compared with the key.
 * The results are correctness and selection lists, a correct count, a score, and coloured marker
 * points. Markers are placed in warped-image coordinates and then mapped through the inverse of
 * the supplied transform onto the original photo. Answers and keys share 0-based row indices
 * within the part.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImage2025HSG301010 {
    fun processAnswerPartOneImage(
        image: Mat,
        transformMatrix: Mat?,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double,
    ): ProcessAnswerResultPart1 {
        GradeUtils2025KHTN10.matToBitmap(image)

        val (imgHeight, imgWidth) = Pair(image.height(), image.width())

        // Bottom margin and reference height of the answer block depend on the part
        val cropBottomRatio = if (startQuestion >= 20) 75.23 else 29.0
        val referenceHeight = if (startQuestion >= 20) 684.18 else 637.94

        val cropLeftPx =  0.09630313869617342 * imgWidth
        val cropRightPx = 0.3298087694817319 * imgWidth
        // For a 1000 px tall image with startQuestion below 20, the top and bottom margins are
        // each 29 / 637.94 * 1000 ≈ 45.5 px, which leaves a crop about 909 px tall.
        val cropTopPx = 29.0 / referenceHeight * imgHeight
        val cropBottomPx = cropBottomRatio / referenceHeight * imgHeight
        val left = cropLeftPx.toInt()
        val top = cropTopPx.toInt()
        val cropWidth = (imgWidth - cropLeftPx - cropRightPx).toInt()
        val cropHeight = (imgHeight - cropTopPx - cropBottomPx).toInt()
        val roi = Rect(left, top, cropWidth, cropHeight)
        val imgCropP1 = image.submat(roi)
        val imgThresh = GradeUtils2025KHTN10.createThresh(imgCropP1)
        GradeUtils2025KHTN10.matToBitmap(imgThresh)

        // The crop is treated as exactly ten rows, so row i starts at i * boxSize, and the cells
        // are squares whose side is the row height.
        val boxSize = imgThresh.height() / 10.0
        // The spacing makes the fourth cell end at the right edge: width 400 and boxSize 90 give
        // 310 / 3 ≈ 103.3, so column 3 spans 310 to 400.
        val spaceBetweenColums = (imgThresh.width() - boxSize) / 3.0
        val keyDict = convertKeyP1ListToMap(keyP1s,startQuestion,numOfQuestions)
        val answerDict = mutableMapOf<Int, Int>()
        val listSelectedAnswers = arrayListOf<SelectedAnswer>()
        val listAnswers = arrayListOf<Answer>()
        var numberCorrectAnswers = 0;
        val circlePoints = mutableListOf<CirclePoint>()
        for (i in 0 until numOfQuestions) {
            val rects = mutableListOf<Rect>()
            for (j in 0 until 4) {
                val x = (j * spaceBetweenColums).toInt()
                val y = (i * boxSize).toInt()
                val rect = Rect(x, y, boxSize.toInt(), boxSize.toInt())
                rects.add(rect)
                val imgClone = imgThresh.clone()
                GradeUtils2025KHTN10.matToBitmap(imgClone)
                imgClone.release()
                println("Dung")
            }
            // The result is the chosen column index, or -1 or -2; those two values leave the
            // selection empty and count as wrong.
            val numberAnswerIdx = GradeUtils2025KHTN10.checkFillQMP1(rects, imgThresh)
            var selectedChar = ""
            var isCorrect = false
            when (numberAnswerIdx) {
                -1, -2 -> {
                    answerDict[i] = numberAnswerIdx
                }
                else -> {
                    answerDict[i] = numberAnswerIdx
                    selectedChar = numberAnswerIdx.toString()
                    // Check if keyDict[i] exists and matches answerDict[i]
                    if (keyDict[i] != null && answerDict[i] != null && answerDict[i] == keyDict[i]) {
                        isCorrect = true
                        numberCorrectAnswers += 1
                    }
                }
            }
            // Question numbers are 1-based and offset by startQuestion, so row 0 with
            // startQuestion 20 becomes question 21.
            listSelectedAnswers.add(SelectedAnswer(selectedChar, i + startQuestion + 1))
            listAnswers.add(Answer(isCorrect, i + startQuestion + 1))
        }

        // Marker positions add the crop offsets left and top to each cell centre. A correct pick
        // gets green on its own cell, while a wrong pick gets red on the key's cell. The red
        // marker is added only once per row, because only one j equals the pick. Rows without a
        // key get no marker.
        for (i in 0 until numOfQuestions) {
            for (j in 0 until 4) {
                when {
                    answerDict[i] == j && keyDict[i] == j -> {
                        val x = (left + j * spaceBetweenColums + boxSize / 2).toInt()
                        val y = (top + i * boxSize + boxSize / 2).toInt()
                        circlePoints.add(CirclePoint(x, y, "Green"))
                    }
                    answerDict[i] == j && answerDict[i] != keyDict[i] -> {
                        if (keyDict[i] != null) {
                            val x = (left + keyDict[i]!! * spaceBetweenColums + boxSize / 2).toInt()
                            val y = (top + i * boxSize + boxSize / 2).toInt()
                            circlePoints.add(CirclePoint(x, y, "Red"))
                        }
                    }
                }
            }
            // Unanswered or invalid: mark the correct answer once per question
            if (answerDict[i] == -1 || answerDict[i] == -2) {
                if (keyDict[i] != null) {
                    val x = (left + keyDict[i]!! * spaceBetweenColums + boxSize / 2).toInt()
                    val y = (top + i * boxSize + boxSize / 2).toInt()
                    circlePoints.add(CirclePoint(x, y, "Yellow"))
                }
            }
        }

        GradeUtils2025KHTN10.matToBitmap(imgThresh)
        // Calculate scaled score of image P1
        val scaleScoreImageP1 = numberCorrectAnswers * scorePerOneP1

        val newPoint = convertCirclePointsToOriginalImageSpace(circlePoints, transformMatrix)
        println("[INFO] score: ${String.format("%.2f", scaleScoreImageP1)}%")
        return ProcessAnswerResultPart1(
            image,
            numberCorrectAnswers.toInt(),
            scaleScoreImageP1,
            newPoint,
            listAnswers,
            listSelectedAnswers
        )
    }
    /**
     * Keys are positional: the first questionOffset entries are skipped and the next questionCount
     * are re-indexed from 0. If the list is short, the rows without a key can never score.
     */
    private fun convertKeyP1ListToMap(answers: List<KeyP1>, questionOffset: Int, questionCount: Int): Map<Int, Int> {
        val answerDict = mutableMapOf<Int, Int>()
        val answersString = answers.drop(questionOffset).take(questionCount)
        answersString.forEachIndexed { i, it ->
            answerDict[i] = it.answer
        }
        return answerDict
    }
    /**
     * Inverts the transform once, then maps each marker separately, truncating to whole pixels and
     * keeping its colour.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)
        val originalImageSpaceCircles = mutableListOf<CirclePoint>()
        for (circlePoint in circlePoints) {
            val pointArray = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val originalPointArray = MatOfPoint2f()
            Core.perspectiveTransform(pointArray, originalPointArray, inverseMatrix)
            val originalPoint = originalPointArray.toArray()[0]
            originalImageSpaceCircles.add(CirclePoint(originalPoint.x.toInt(), originalPoint.y.toInt(), circlePoint.color))
        }
        return originalImageSpaceCircles
    }
}
