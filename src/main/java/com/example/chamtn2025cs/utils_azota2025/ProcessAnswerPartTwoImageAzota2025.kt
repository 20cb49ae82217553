/*
 * Grades one block of four rows with two bubbles each from a straightened sheet image. It trims
 * fixed fractions off each side of the image, thresholds what remains and reads one marked cell
 * per row. Each reading is checked against this block's slice of the boolean key and recorded as
 * an Answer and a SelectedAnswer. A second pass places a coloured marker on each row's key cell.
 * The markers are then carried back through the inverse of m, and the score is looked up from the
 * count of correct rows.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImageAzota2025 {
    fun processAnswerPartTwoImage(image: Mat, m: Mat?, keyP2s: List<KeyP2>, fromQuestionNum: Int, numOfQuestions : Int, scorePerOneP2 : Map<Int,Double>): ProcessAnswerResultPart2 {
        GradeUtilsAzota2025.matToBitmap(image)
        // The same fraction of the height is trimmed from the top and the bottom. The left and
        // right trims are fractions of the width.
        val ratioTheoLe = 0.10002278423331055
        var RemoveLeft = 13.17
        val RemoveRight: Double
        val divider: Double
        // Block 7 has its own right margin and denominator. For a 1000 px wide image: the left
        // trim is 13.17 / 102.04 * 1000 ≈ 129 px, the right trim is 36.21 / 102.04 * 1000 ≈ 355
        // px, and the crop is about 516 px wide.
        if(fromQuestionNum == 7) {
            RemoveRight = 36.21
            divider = 102.04
        } else { //prefer 13,17
            RemoveRight = 82.29
            divider = 148.13
        }
        val removePixelLeft = RemoveLeft / divider * image.width() //prefer 13.17
        val removePixelRight = RemoveRight / divider * image.width()
        val removePixelUp = image.height() * ratioTheoLe
        val removePixelDown = image.height() * ratioTheoLe
        val widthRect = image.width() - removePixelLeft - removePixelRight
        val heightRect = image.height() - removePixelUp - removePixelDown
        val xRect = removePixelLeft.toInt()
        val yRect = removePixelUp.toInt()

        val res = image.submat(Rect(xRect, yRect, widthRect.toInt(), heightRect.toInt()))
        val threshMat = GradeUtilsAzota2025.createThresh(res)
        GradeUtilsAzota2025.matToBitmap(threshMat)

        // keyP2s must hold four entries from this index on, because the marker pass dereferences
        // every row's key value.
        val keyStdStartIndex = fromQuestionNum * 4 //if fromQuestionNum = 2 then keyStdStartIndex = 8
        val choiceList = listOf("a", "b", "c", "d")
        val keyStdMap = convertKeyP2ListToMapQ1(keyStdStartIndex, 4, keyP2s)
        val numberOfQuestions = 4

        // Four equal row bands, each with square cells of side heightAns. widthAns is the step to
        // the second cell, which therefore ends flush at the right edge. A 516 x 400 threshold
        // image gives heightAns = 100, so the second cell starts at x = 416.
        val heightAns = threshMat.height().toDouble() / 4
        val widthAns = (threshMat.width() - heightAns) / 1

        val ansList = mutableMapOf<String, Int>()

        val questionAnswerList = mutableListOf<Answer>()
        val questionSelectedAnswerList = mutableListOf<SelectedAnswer>()
        var correct = 0
        for (i in 0..numberOfQuestions - 1) {
            // Row by row, group all result in group them by choice
            val choiceForAnN: MutableList<Rect> = mutableListOf()
            var choiceOfAnN = ""
            var isCorrect = false

            // The list order here (0, then 1) is the index that checkFillQMP2 returns and that the
            // key map stores.
            for (j in 0..1) {
                val xAns: Double = j * widthAns + 0
                val yAns: Double = i * heightAns + 0
                choiceForAnN.add(Rect(xAns.toInt(), yAns.toInt(), heightAns.toInt(), heightAns.toInt()))
                GradeUtilsAzota2025.matToBitmap(threshMat)
                println("Dung")
            }
            val getAnswerNum = "1" + choiceList[i%4]
            val getchoiceAnN = GradeUtilsAzota2025.checkFillQMP2(choiceForAnN, threshMat)
            // A result of -1 or -2 is stored as it is, but it never counts as correct and leaves
            // the selected choice empty.
            if (getchoiceAnN == -1 || getchoiceAnN == -2) {
                choiceOfAnN = ""
                ansList[getAnswerNum] = getchoiceAnN
            } else {
                choiceOfAnN = getchoiceAnN.toString()
                ansList[getAnswerNum] = getchoiceAnN
                val value1 = keyStdMap[getAnswerNum]
                val value2 = ansList[getAnswerNum]
                if(value1 != null && value2 != null && value1 == value2){
                    isCorrect = true
                    correct++
                }
            }
            ansList[getAnswerNum] = getchoiceAnN
            // Numbers run from fromQuestionNum * 4 + 1 to + 4; block 7 reports questions 29 to 32.
            questionSelectedAnswerList.add(SelectedAnswer(choiceOfAnN, fromQuestionNum * 4 + i + 1))
            questionAnswerList.add(Answer(isCorrect, fromQuestionNum * 4 + i + 1))
        }
        val circlePointList = mutableListOf<CirclePoint>()

        // Green when the reading equals the key, Red for a different readable cell, Yellow for -1
        // or -2. The circle always sits on the key's cell.
        for (i in 0 until numberOfQuestions) {
            val getAnsNum = "1" + choiceList[i%4]
            if(ansList[getAnsNum] == keyStdMap[getAnsNum]){
                val countUpX = keyStdMap[getAnsNum]!!.toDouble() * widthAns
                val countUpY = i * heightAns
                // The centre of the key cell in full-image pixels: the crop offset, plus half a
                // cell, plus the column and row steps.
                val circlePoint = CirclePoint(((xRect + heightAns/2) + (countUpX)).toInt(),((yRect + heightAns/2) + (countUpY)).toInt(), "Green")
                circlePointList.add(circlePoint)
            }else{
                if(ansList[getAnsNum] != keyStdMap[getAnsNum] && ansList[getAnsNum].let { it != -1 } && ansList[getAnsNum].let { it != -2 }) {
                    val countUpX = keyStdMap[getAnsNum]!!.toDouble() * widthAns
                    val countUpY = i * heightAns
                    val circlePoint = CirclePoint(((xRect + heightAns / 2) + countUpX).toInt(),((yRect + heightAns/2) + (countUpY)).toInt(), "Red")
                    circlePointList.add(circlePoint)
                }else if(ansList[getAnsNum].let { it == -1 } || ansList[getAnsNum].let { it == -2 }){
                    val countUpX = keyStdMap[getAnsNum]!!.toDouble() * widthAns
                    val countUpY = i * heightAns
                    val circlePoint = CirclePoint(((xRect + heightAns / 2) + countUpX).toInt(),((yRect + heightAns/2) + (countUpY)).toInt(), "Yellow")
                    circlePointList.add(circlePoint)
                }

            }
        }
        GradeUtilsAzota2025.matToBitmap(threshMat)

        val convertedPoints = convertCirclePointsToOriginalImageSpace(circlePointList, m)

        // Looked up by the number of correct rows (0 to 4); a count that is absent from the map
        // scores 0.0.
        val score = scorePerOneP2[correct] ?: 0.0

        return ProcessAnswerResultPart2(image, correct, score, convertedPoints, questionAnswerList, questionSelectedAnswerList)
    }

    /**
     * Skips startAnswerNumber entries and keeps up to take of them, under keys "1a" to "1d". True
     * maps to column 0 and false to column 1.
     */
    private fun convertKeyP2ListToMapQ1(startAnswerNumber: Int, take: Int, results: List<KeyP2>): MutableMap<String, Int> {
        val subKeyP2List =  results.drop(startAnswerNumber).take(take)
        val choiceList = listOf("a", "b", "c", "d")
        val stdMap = mutableMapOf<String, Int>()
        for ((index, ans) in subKeyP2List.withIndex()) {
            stdMap["1${choiceList[index%4]}"] = if (ans.answer) 0 else 1
        }
        return stdMap
    }


    // Hàm convert tọa độ về tọa độ gốc
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat? // This is the matrix M
    ): List<CirclePoint> {
        // The markers were placed in the frame that m maps into. Applying the inverted matrix
        // carries each point back on its own, and the result is truncated to whole pixels.
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        val originalPoints = mutableListOf<CirclePoint>()
        for (circlePoint in circlePoints) {
            val src = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val dst = MatOfPoint2f()
            Core.perspectiveTransform(src, dst, inverseMatrix)

            val transformedPoint = dst.toArray()[0]
            originalPoints.add(
                CirclePoint(
                    transformedPoint.x.toInt(),
                    transformedPoint.y.toInt(),
                    circlePoint.color // Keep the same color as the original point
                )
            )
        }

        return originalPoints
    }
}
