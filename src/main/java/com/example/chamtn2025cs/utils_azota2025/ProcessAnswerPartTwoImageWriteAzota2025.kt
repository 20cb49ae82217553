/*
 * Grades one block of four rows with two bubbles each from a straightened sheet image. It crops
 * away side margins that depend on the block and equal top and bottom bands, thresholds the crop
 * and reads a cell per row. Readings are compared with four boolean key entries and counted, then
 * stored as Answer and SelectedAnswer records. Coloured markers on the key cells are mapped back
 * through the inverse of m, and the score comes from the count of correct rows.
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

class ProcessAnswerPartTwoImageWriteAzota2025 {
    fun processAnswerPartTwoImage(image: Mat, m: Mat?, keyP2s: List<KeyP2>, fromQuestionNum: Int, numOfQuestions : Int, scorePerOneP2 : Map<Int,Double>): ProcessAnswerResultPart2 {
        GradeUtilsAzota2025.matToBitmap(image)
        var RemoveLeft = 13.17
        val RemoveRight: Double
        val divider: Double
        // Blocks 2 and 5 use a wider right margin. For a 1000 px wide image they trim about 73 px
        // on the left and about 636 px on the right, leaving a crop about 291 px wide. The other
        // blocks trim about 100 px and 500 px.
        if(fromQuestionNum == 2 || fromQuestionNum == 5) {
            RemoveRight = 115.21
            divider = 181.04
        } else { //prefer 13,17
            RemoveRight = 65.83
            divider = 131.67
        }
        val ratioTheoLe = 0.10002278423331055
        val removePixelLeft = RemoveLeft / divider * image.width() //prefer 13.17
        val removePixelRight = RemoveRight / divider * image.width()
        // About one tenth of the height is removed from both the top and the bottom, whatever the
        // block.
        val removePixelUp = image.height() * ratioTheoLe
        val removePixelDown = image.height() * ratioTheoLe
        val widthRect = image.width() - removePixelLeft - removePixelRight
        val heightRect = image.height() - removePixelUp - removePixelDown
        val xRect = removePixelLeft.toInt()
        val yRect = removePixelUp.toInt()

        // xRect and yRect are kept so that marker positions can be moved back into the full image.
        val res = image.submat(Rect(xRect, yRect, widthRect.toInt(), heightRect.toInt()))
        val threshMat = GradeUtilsAzota2025.createThresh(res)
        GradeUtilsAzota2025.matToBitmap(threshMat)

        // Four key entries from this index on must exist, since the marker pass dereferences each
        // row's key value.
        val keyStdStartIndex = fromQuestionNum * 4 //if fromQuestionNum = 2 then keyStdStartIndex = 8
        val choiceList = listOf("a", "b", "c", "d")
        val keyStdMap = convertKeyP2ListToMapQ1(keyStdStartIndex, 4, keyP2s)
        val numberOfQuestions = 4

        // Four equal row bands of square cells. The second cell starts at widthAns, so it touches
        // the right edge. A 290 x 320 threshold image gives heightAns = 80, and the second cell
        // spans x = 210 to 290.
        val heightAns = threshMat.height().toDouble() / numberOfQuestions
        val widthAns = (threshMat.width() - heightAns) / 1

        val ansList = mutableMapOf<String, Int>()

        val questionAnswerList = mutableListOf<Answer>()
        val questionSelectedAnswerList = mutableListOf<SelectedAnswer>()
        var correct = 0
        for (i in 0 until numberOfQuestions) {
            // Row by row, group all result in group them by choice
            val choiceForAnN: MutableList<Rect> = mutableListOf()
            var choiceOfAnN = ""
            var isCorrect = false

            // Cell 0 is the left square and cell 1 is the right square; this order is the index
            // the key map uses.
            for (j in 0..1) {
                val xAns: Double = j * widthAns + 0
                val yAns: Double = i * heightAns + 0
                choiceForAnN.add(Rect(xAns.toInt(), yAns.toInt(), heightAns.toInt(), heightAns.toInt()))
                GradeUtilsAzota2025.matToBitmap(threshMat)
                println("Dung")
            }
            val getAnswerNum = "1" + choiceList[i%4]
            val getchoiceAnN = GradeUtilsAzota2025.checkFillQMP2(choiceForAnN, threshMat)
            // A reading of -1 or -2 is kept in ansList for the marker pass, but it never scores
            // and leaves the choice string empty.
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
            // Block 2 produces question numbers 9 to 12 (fromQuestionNum * 4 + i + 1).
            questionSelectedAnswerList.add(SelectedAnswer(choiceOfAnN, fromQuestionNum * 4 + i + 1))
            questionAnswerList.add(Answer(isCorrect, fromQuestionNum * 4 + i + 1))
        }
        val circlePointList = mutableListOf<CirclePoint>()

        // The marker always sits on the key's cell. It is Green on a match, Red on a different
        // readable cell and Yellow when the reading was -1 or -2.
        for (i in 0 until numberOfQuestions) {
            val getAnsNum = "1" + choiceList[i%4]
            if(ansList[getAnsNum] == keyStdMap[getAnsNum]){
                val countUpX = keyStdMap[getAnsNum]!!.toDouble() * widthAns
                val countUpY = i * heightAns
                // The centre of the key cell: crop offset plus half a square, plus keyColumn *
                // widthAns across and i * heightAns down.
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

        // Three correct rows read scorePerOneP2[3]; a missing entry gives 0.0.
        val score = scorePerOneP2[correct] ?: 0.0

        return ProcessAnswerResultPart2(image, correct, score, convertedPoints, questionAnswerList, questionSelectedAnswerList)
    }

    /**
     * Keys are "1a" to "1d" in the order of the list slice. A true answer expects column 0 and
     * false expects column 1. A slice shorter than take leaves keys absent.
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
        // Each marker goes through perspectiveTransform with the inverse of m, which moves it out
        // of the straightened frame. Coordinates are truncated to integers, and the colours are
        // kept.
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
