/*
 * Grades a block of four true/false statements: processAnswerPartTwoImage crops fixed margins,
 * thresholds the rest and splits it into four rows of two square boxes, reading each row with
 * checkFillQMP2. Keys come from convertKeyP2ListToMapQ1 as column indexes named "1a" to "1d", and
 * the number of rows that match selects the score from scorePerOneP2. A coloured marker is placed
 * on each row's key box, and convertCirclePointsToOriginalImageSpace maps the centres back through
 * the inverse of m.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.checkFillQMP2
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.createThresh
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImageA5Azota2025 {
    fun processAnswerPartTwoImage(
        image: Mat,
        m: Mat?,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int,
        numOfQuestions: Int,
        scorePerOneP2: Map<Int, Double>
    ): ProcessAnswerResultPart2 {
        matToBitmap(image)
        val widthA6 = 156.52
        val widthA5 = 138.98
        var rightA6 = 74.32
        var rightA5 = 56.52

        // Only fromQuestionNum 7 picks the first width pair; any other value uses the second.
        val widthUse = if (fromQuestionNum == 7) widthA6 else widthA5
        val rightUse = if (fromQuestionNum == 7) rightA6 else rightA5

        // The top and bottom margins are equal, so an image 1000 pixels tall loses about 102
        // pixels at each end, leaving roughly 796 rows.
        val topOffset = image.height() * 0.10185128983308044
        val bottomOffset = image.height() * 0.10185128983308044
        val leftOffset = 16.78 / widthUse * image.width()
        val rightOffset = rightUse / widthUse * image.width()

        val newHeight = image.height() - topOffset - bottomOffset
        val newWidth = image.width() - leftOffset - rightOffset

        val myROI = Rect(leftOffset.toInt(), topOffset.toInt(), newWidth.toInt(), newHeight.toInt())

        val croppedImage = image.submat(myROI)

        val threshImage = createThresh(croppedImage)
        matToBitmap(threshImage)

        // There are four key entries per block, so fromQuestionNum 2 reads keys 8 to 11 and
        // reports question numbers 9 to 12.
        val start = fromQuestionNum * 4
        val dictKeyAnswer = convertKeyP2ListToMapQ1(keyP2s, start, 4)

        val res = arrayOf("a", "b", "c", "d")
        val questionP2 = 4

        val boxHeight = threshImage.rows().toDouble() / questionP2
        // The second box starts at cols - boxHeight, so it ends on the right edge. With 240
        // columns and 400 rows, boxHeight is 100 and the boxes start at 0 and 140.
        val boxWidth = (threshImage.cols() - boxHeight) / 1

        var point2QuestionCounterTrue = 0
        val dictDetectedAnswer = mutableMapOf<String, Int>()
        val answerList = mutableListOf<Answer>()
        val selectedAnswerList = mutableListOf<SelectedAnswer>()
        for (i in 0 until questionP2) {
            val questionName = "1${res[i]}"
            val boxes = mutableListOf<Rect>()
            for (j in 0 until 2) {
                boxes.add(Rect((j * boxWidth).toInt(), (i * boxHeight).toInt(), boxHeight.toInt(), boxHeight.toInt()))
                matToBitmap(threshImage)
                println("Dung")
            }
            val ansBox = checkFillQMP2(boxes, threshImage)
            val ansToDisplay: String
            val iscorrect: Boolean
            // -2 and -1 are stored as read but shown as empty text and never counted correct; any
            // other value counts only when it equals the key column for that row.
            when (ansBox) {
                -2, -1 -> {
                    dictDetectedAnswer[questionName] = ansBox
                    ansToDisplay = ""
                    iscorrect = false
                }
                else -> {
                    dictDetectedAnswer[questionName] = ansBox
                    ansToDisplay = ansBox.toString()
                    if (dictKeyAnswer[questionName] != null && dictDetectedAnswer[questionName] == dictKeyAnswer[questionName]) {
                        point2QuestionCounterTrue += 1
                        iscorrect = true
                    } else {
                        iscorrect = false
                    }
                }
            }
            selectedAnswerList.add(SelectedAnswer(ansToDisplay, (start + i + 1)))
            answerList.add(Answer(iscorrect, (start + i + 1)))
        }

        val centerOfWrongAnswer = mutableListOf<CirclePoint>()
        for (i in 0 until questionP2) {
            val questionName = "1${res[i]}"
            for (j in 0 until 2) {
                // The circle is drawn on the box of the key answer
                val x = dictKeyAnswer[questionName]!! * boxWidth
                val y = i * boxHeight
                if (dictDetectedAnswer[questionName] == dictKeyAnswer[questionName]) {
                    val center = Point(
                        leftOffset.toInt() + boxHeight / 2 + x,
                        topOffset.toInt() + boxHeight / 2 + y
                    )
                    centerOfWrongAnswer.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Green"))
                    break
                } else if (dictDetectedAnswer[questionName] != dictKeyAnswer[questionName] &&
                    dictDetectedAnswer[questionName] != -1 && dictDetectedAnswer[questionName] != -2
                ) {
                    val center = Point(
                        leftOffset.toInt() + boxHeight / 2 + x,
                        topOffset.toInt() + boxHeight / 2 + y
                    )
                    centerOfWrongAnswer.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Red"))
                    break
                } else if (dictDetectedAnswer[questionName] == -1 || dictDetectedAnswer[questionName] == -2) {
                    val center = Point(
                        leftOffset.toInt() + boxHeight / 2 + x,
                        topOffset.toInt() + boxHeight / 2 + y
                    )
                    centerOfWrongAnswer.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                    break
                }
            }
        }
        matToBitmap(threshImage)
        // Map circle centers back to the original image space
        val centerOfWrongAnswerOrigin = convertCirclePointsToOriginalImageSpace(centerOfWrongAnswer, m)
        // The score is looked up by the count of correct rows, and a count with no entry in
        // scorePerOneP2 gives 0.0.
        return ProcessAnswerResultPart2(image, point2QuestionCounterTrue, scorePerOneP2[point2QuestionCounterTrue] ?: 0.0, centerOfWrongAnswerOrigin, answerList, selectedAnswerList)
    }
    private fun convertKeyP2ListToMapQ1(keyP2s: List<KeyP2>, start: Int, num: Int): Map<String, Int> {
        val resultMap = mutableMapOf<String, Int>()
        val subList = keyP2s.drop(start).take(num)
        val options = listOf("a", "b", "c", "d")

        subList.forEachIndexed { index, keyP2 ->
            val optionKey = "1${options[index % options.size]}"
            // An answer of false maps to column 1 and anything else to column 0, so with x = key ×
            // boxWidth above, true is expected in the left box and false in the right.
            resultMap[optionKey] = if (keyP2.answer == false) 1 else 0
        }
        return resultMap
    }
    private fun convertCirclePointsToOriginalImageSpace(circlePoints: List<CirclePoint>, transformMatrix: Mat?): List<CirclePoint> {
        val invertedMatrix = Mat()
        // Centres include the crop margins, so after inverting m each one is taken back to the
        // coordinates m maps from, and its colour is kept.
        Core.invert(transformMatrix, invertedMatrix)

        return circlePoints.map { point ->
            val sourcePoint = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val transformedPoint = MatOfPoint2f()

            Core.perspectiveTransform(sourcePoint, transformedPoint, invertedMatrix)
            val result = transformedPoint.toArray()[0]

            CirclePoint(result.x.toInt(), result.y.toInt(), point.color)
        }
    }
}
