/*
 * Grades one true/false question with four statements a–d, each having two bubbles in a row of an
 * already warped sheet. The crop fractions depend on whether fromQuestionNum is at least 5. The
 * crop is thresholded and split into 4 rows of two square cells, and checkFillQMP2 picks the
 * filled column per row. Each row is compared with the key, where true maps to column 0 and false
 * to column 1. The count of correct rows selects the score from scorePerOneP2. One coloured marker
 * per row is placed at the key's column and mapped back into the original photo through the
 * inverse of `m`.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImage2025HSG301010 {
    fun processAnswerPartTwoImage(
        image: Mat,
        m: Mat?,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int,
        numOfQuestions: Int,
        scorePerOneP2: Map<Int, Double>
    ): ProcessAnswerResultPart2 {

        GradeUtils2025KHTN10.matToBitmap(image)
        val widthImage = image.width()
        val heightImage = image.height()
        // Chiều cao chuẩn của vùng dùng để tính tỉ lệ cắt
        val heightBase = if (fromQuestionNum >= 5) 519.27 else 381.95
        val tempHeight = if(fromQuestionNum >= 5 ) {
             187.09 / 519.27
        } else {
             49.76 / 381.95
        }
        val offsetX = (widthImage * 0.30356315258580735).toInt()
        val offsetY = (heightImage * (100.21 / heightBase)).toInt()
        val newImage = image.submat(
            Rect(
                offsetX,
                offsetY,
                (widthImage - (widthImage * 0.30356315258580735) - (widthImage * 0.1999127613750988)).toInt(),
                (heightImage - (heightImage * (100.21 / heightBase)) - (heightImage * tempHeight)).toInt()
            )
        )
        val newThresh: Mat = GradeUtils2025KHTN10.createThresh(newImage)
        GradeUtils2025KHTN10.matToBitmap(newThresh)

        // Each question owns four consecutive entries in keyP2s. For fromQuestionNum 2, keys 8–11
        // are used and results are numbered 9–12.
        val fromNumberOfQuestion = fromQuestionNum * 4
        val keyP2 = convertKeyP2ListToMapQ1(keyP2s, fromNumberOfQuestion, 4)

        val symbols = arrayOf("a", "b", "c", "d")
        // The column pitch is width minus one cell, so the cell in column 1 ends at the right
        // edge.
        val deltaRowP2:Double = (newThresh.height().toDouble() / symbols.size)
        val deltaQuestionP2:Double = ((newThresh.width() - deltaRowP2) / 1)

        var key2NumberCorrect = 0 //  dap an dung
        val answerPart2Map = mutableMapOf<String, Int>() //luu kq md
        val answerList = mutableListOf<Answer>() // luu dap an dung sai cho cham diem
        val selectedAnswerList: MutableList<SelectedAnswer> = mutableListOf() // hien ra dung sai
        val circlePointsPart2: MutableList<CirclePoint> = mutableListOf() // ve line
        for (i in 0..3) {
            // Labels are "1a".."1d" for every question, matching the keys built with index % 4.
            val listAnswerP2Text = "1" + symbols[i]
            val listRect: MutableList<Rect> = mutableListOf()
            for (j in 0..1) {
                val rect = Rect(
                    ( j*deltaQuestionP2).toInt(),
                    ( i*deltaRowP2).toInt(),
                    deltaRowP2.toInt(),
                    deltaRowP2.toInt(),
                )
                listRect.add(rect)
                GradeUtils2025KHTN10.matToBitmap(newThresh)
                println("Dung")
            }
            // question Part2
            val temp = GradeUtils2025KHTN10.checkFillQMP2(
                listRect, newThresh)
            var isCorrect = false
            var selectedText = ""
            // A result of -1 or -2 is stored but leaves the selected text empty and counts as
            // wrong. Any other value is the column read, which is compared with the key's 0 or 1.
            when (temp) {
                -1 , -2 -> {
                    answerPart2Map[listAnswerP2Text] = temp
                }
                else ->{
                    answerPart2Map[listAnswerP2Text] = temp
                    selectedText = temp.toString()
                    isCorrect = keyP2[listAnswerP2Text] == answerPart2Map[listAnswerP2Text]
                    if(isCorrect) key2NumberCorrect++
                }
            }
            selectedAnswerList.add(
                SelectedAnswer(
                    answer = selectedText,
                    fromNumberOfQuestion + i + 1
                )
            )
            answerList.add(Answer(isCorrect, fromNumberOfQuestion + i + 1))
        }
        // list Two Point
        for (i in 0..3) {
            val listAnswerP2Text = "1" + symbols[i]
            for (j in 0..1){
                if (answerPart2Map[listAnswerP2Text] == keyP2[listAnswerP2Text]) {
                    circlePointsPart2.add(
                        CirclePoint(
                            (offsetX + ((keyP2[listAnswerP2Text]!!.toDouble() * deltaQuestionP2)+(deltaRowP2/2))).toInt(),
                            (offsetY + (i * deltaRowP2)+(deltaRowP2/2)).toInt(),
                            "Green"
                        )
                    )
                    break
                } else if(answerPart2Map[listAnswerP2Text] != keyP2[listAnswerP2Text] &&
                    (answerPart2Map[listAnswerP2Text] == -1 || answerPart2Map[listAnswerP2Text] == -2) ) {
                    circlePointsPart2.add(
                        CirclePoint(
                            (offsetX + ((keyP2[listAnswerP2Text]!!.toDouble() * deltaQuestionP2) + (deltaRowP2/2))).toInt(),
                            (offsetY + (i * deltaRowP2) + (deltaRowP2/2)).toInt(),
                            "Yellow"
                        )
                    )
                    break

                } else if(answerPart2Map[listAnswerP2Text] != keyP2[listAnswerP2Text] &&
                            (answerPart2Map[listAnswerP2Text] != -1 || answerPart2Map[listAnswerP2Text] != -2)) {
                    circlePointsPart2.add(
                        CirclePoint(
                            (offsetX + ((keyP2[listAnswerP2Text]!!.toDouble() * deltaQuestionP2) + (deltaRowP2/2))).toInt(),
                            (offsetY + (i * deltaRowP2) + (deltaRowP2/2)).toInt(),
                            "Red"
                        )
                    )
                    break

                }
            }
        }
        GradeUtils2025KHTN10.matToBitmap(newThresh)
        val originalCirclePointsPart2 = convertCirclePointsToOriginalImageSpace(circlePointsPart2, m)

        return ProcessAnswerResultPart2(
            processedImage = image,
            correct1 = key2NumberCorrect,
            score1 = scorePerOneP2[key2NumberCorrect] ?: 0.0,
            transformedPoints = originalCirclePointsPart2,
            questionAnswerList = answerList,
            questionSelectedAnswerList = selectedAnswerList
        )
    }
    /**
     * Converts the four keys into a map from label to column: true gives column 0 and false gives
     * column 1.
     */
    private fun convertKeyP2ListToMapQ1(keyP2s: List<KeyP2>, startIndex: Int, numberQuestion: Int): Map<String, Int> {
        val fromToKeyP2 = keyP2s.drop(startIndex).take(numberQuestion)
            .withIndex().associate { (index, keyP2) ->
                val listSymbols = arrayOf("a", "b", "c", "d")
                "1${listSymbols[index % 4]}" to if (keyP2.answer) 0 else 1
            }
        return fromToKeyP2
    }
    /**
     * Inverts transformMatrix and maps each marker back with perspectiveTransform, truncating to
     * Int and keeping its colour.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseTransformMatrix = Mat()
        Core.invert(transformMatrix, inverseTransformMatrix)

        val originalCirclePoints = mutableListOf<CirclePoint>()
        for (circle in circlePoints) {
            val point = MatOfPoint2f(Point(circle.x.toDouble(), circle.y.toDouble()))
            val transformedPoint = MatOfPoint2f()
            Core.perspectiveTransform(point, transformedPoint, inverseTransformMatrix)
            val originalPoint = transformedPoint.toArray()[0]
            originalCirclePoints.add(CirclePoint(originalPoint.x.toInt(), originalPoint.y.toInt(), circle.color))
        }
        return originalCirclePoints
    }

}
