/*
 * Grades one block of four true/false statements on a sheet image that has been warped by matrix
 * m. processAnswerPartTwoImage cuts out a fixed region by size ratios, thresholds it, and splits
 * it into four rows of two square boxes each. A helper reports the filled box of each row, and the
 * result is compared with the key indices from convertKeyP2ListToMapQ1. The match count selects
 * the score. Coloured circles placed on each key box are then moved back through the inverse of m
 * by convertCirclePointsToOriginalImageSpace.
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

class ProcessAnswerPartTwoImage2025KHTN10 {
    fun processAnswerPartTwoImage(image: Mat,
                                  m: Mat?,
                                  keyP2s: List<KeyP2>,
                                  fromQuestionNum: Int,
                                  numOfQuestions: Int,scorePerOneP2: Map<Int, Double>):ProcessAnswerResultPart2{
        GradeUtils2025KHTN10.matToBitmap(image)
        val originalWidth = image.width()
        val originalHeight = image.height()
        val topRatio = 0.40641616894735516
        val leftRatio = 0.39911350934669493
        val rightRatio = 0.1346236233965878
        val bottomRatio = 0.15382539988437077
        // Rect takes (x, y, width, height): x comes from width*topRatio, y from height*leftRatio,
        // and the size from the rest after two fractions are removed per axis, so a 1000x1000
        // image gives Rect(406, 399, 458, 447).
        val top = (originalWidth * topRatio).toInt()
        val left = (originalHeight * leftRatio).toInt()
        val right = (originalWidth - originalWidth * topRatio - originalWidth * rightRatio).toInt()
        val bottom = (originalHeight - originalHeight * leftRatio - originalHeight * bottomRatio).toInt()
        val markDropRange = Rect(top, left, right, bottom)
        val cropped = image.submat(markDropRange)
        val thresh = GradeUtils2025KHTN10.createThresh(cropped)
        GradeUtils2025KHTN10.matToBitmap(thresh)
        // Four key entries per block, so block n starts at index 4n of keyP2s.
        val startIndex = fromQuestionNum * 4
        val keyMap = convertKeyP2ListToMapQ1(keyP2s, startIndex, 4)

        val columnNames = listOf("a", "b", "c", "d")
        val remedyDistance = thresh.height().toDouble() / 4
        // Rows are a quarter of the threshold height and boxes are squares of that side; this
        // offset places the second box flush with the right edge, so a 600x240 threshold gives
        // side 60 and offset 540.
        val boxWidth = (thresh.width() - remedyDistance) / 1

        var correct = 0
        var score = 0.0
        var quesNum: String
        var k = 0
        val selectedAnswerDict =
            mutableMapOf<String, Int>() //vị trí ô được tô, -1 hoặc -2 nếu không hợp lệ
        val questionAnswerList = mutableListOf<Answer>()
        val questionSelectedAnswerList = mutableListOf<SelectedAnswer>()
        (0..3).forEach { question ->
            //trục y
            var num = columnNames[question]
            quesNum = "1$num"
            val chosenListTmp = mutableListOf<Rect>() //list chứa các box được chôn
            (0..1).forEach { option ->//0 là đúng, 1 là sai
                val checkBox = Rect(
                    (boxWidth * option).toInt(),
                    (question * remedyDistance).toInt(),
                    remedyDistance.toInt(), remedyDistance.toInt()
                )
                // Option 0 is the left box and option 1 the right box, both on row question; in
                // the 600x240 example row 1 gives Rect(0,60,60,60) and Rect(540,60,60,60).
                chosenListTmp.add(checkBox)
                GradeUtils2025KHTN10.matToBitmap(thresh)
                println("Dung")

            }

            // -1 or -2 marks an invalid fill, as the dict comment says; any other value is taken
            // as the index of the filled box in chosenListTmp.
            val choicePlace = GradeUtils2025KHTN10.checkFillQMP2(chosenListTmp, thresh)

            if (choicePlace == -1 || choicePlace == -2) {
                selectedAnswerDict[quesNum] = choicePlace
            } else {
                selectedAnswerDict[quesNum] = choicePlace
                k=choicePlace
            }
            // The choice is stored as text, empty for -1/-2, and numbered from 4n+1, so block 0
            // covers questions 1 to 4.
            questionSelectedAnswerList.add(SelectedAnswer(
                if (choicePlace == -1 || choicePlace == -2) "" else k.toString(),
                questionNumber = fromQuestionNum * 4 + 1 + question
            ))
            //True mean Dung
            questionAnswerList.add(Answer(
                (selectedAnswerDict[quesNum] == keyMap[quesNum]) && (selectedAnswerDict[quesNum] != -1) && selectedAnswerDict[quesNum] != -2,
                (fromQuestionNum * 4 + 1 + question)
            ))

            if (selectedAnswerDict[quesNum] == keyMap[quesNum]) {
                correct += 1
            }
        }

        // The score is looked up from the total number of matches, for example scorePerOneP2[4]
        // when all four rows match, and falls back to 0.0 when that count has no entry.
        score = scorePerOneP2[correct] ?: 0.0  // Đảm bảo `scorePerOneP2` truyền vào có mapping chính xác
        val circlePoints = mutableListOf<CirclePoint>()
        // One circle per row, always drawn on the key's box: green for a match, red for the other
        // box filled, yellow for -1/-2. Every stored value meets one branch, so the inner loop
        // ends on its first pass.
        for (question in 0..3) {
            var column: Double
            var row: Double = 0.0
            // The !! below throws unless keyMap has this label, which requires at least startIndex
            // + 4 key entries.
            quesNum = "1${columnNames[question]}"

            // Kiểm tra xem câu trả lời đã được chọn chưa
            for (question1 in 1..2) {
                // Vòng tròn được đặt tại ô của đáp án đúng
                column = keyMap[quesNum]!! * boxWidth
                row = question * remedyDistance

                if (selectedAnswerDict[quesNum] == keyMap[quesNum]) {
                    // With top 406, left 399, side 60, key 0 and row 1, the centre is (436, 489):
                    // the crop offset plus half a side plus the box position.
                    val centerPoint = Point(
                        top + remedyDistance / 2 + column,
                        left + remedyDistance / 2 + row
                    )
                    val circlePoint = CirclePoint(
                        centerPoint.x.toInt(),
                        centerPoint.y.toInt(),
                        "Green"
                    )
                    circlePoints.add(circlePoint)
                    break
                } else {

                    if (selectedAnswerDict[quesNum] != keyMap[quesNum] && selectedAnswerDict[quesNum] != -1 && selectedAnswerDict[quesNum] != -2) {
                        val centerPoint = Point(
                            top + remedyDistance / 2 + column,
                            left + remedyDistance / 2 + row
                        )
                        val circlePoint = CirclePoint(
                            centerPoint.x.toInt(),
                            centerPoint.y.toInt(),
                            "Red"
                        )
                        circlePoints.add(circlePoint)
                        break
                    } else if (selectedAnswerDict[quesNum] == -1 || selectedAnswerDict[quesNum] == -2) {
                        val centerPoint = Point(
                            top + remedyDistance / 2 + column,
                            left + remedyDistance / 2 + row
                        )
                        val circlePoint = CirclePoint(
                            centerPoint.x.toInt(),
                            centerPoint.y.toInt(),
                            "Yellow"
                        )
                        circlePoints.add(circlePoint)
                        break
                    }
                }
            }
        }
        GradeUtils2025KHTN10.matToBitmap(thresh)
        var circlePointsTransformed = convertCirclePointsToOriginalImageSpace(
            circlePoints,
            m
        )
        return ProcessAnswerResultPart2(
            image,
            correct,
            score,
            circlePointsTransformed,
            questionAnswerList,
            questionSelectedAnswerList
        )
    }

    /**
     * Takes count entries from startIndex and labels them 1a, 1b and so on; answer true maps to
     * box 0 and false to box 1, and labels past the list's end stay absent.
     */
    private fun convertKeyP2ListToMapQ1(
        keyP2s: List<KeyP2>,
        startIndex: Int,
        count: Int
    ): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        val columnNames = listOf("a", "b", "c", "d")

        keyP2s.drop(startIndex).take(count).forEachIndexed { index, keyP2 ->
            val columnNameQ1 = columnNames[index % 4]
            val key = "1${columnNameQ1}"
            val value = if (keyP2.answer) 0 else 1
            result[key] = value
        }

        return result
    }

    /**
     * Each point is pushed through the inverse of transformMatrix with a perspective transform,
     * truncated to Int, and keeps its colour.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: MutableList<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseTransform = Mat().apply {
            Core.invert(transformMatrix, this)
        }

        val transformedCirclePoints = mutableListOf<CirclePoint>()
        circlePoints.forEach { point ->
            val srcPoint = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val dstPoint = MatOfPoint2f()
            Core.perspectiveTransform(srcPoint, dstPoint, inverseTransform)

            val transformedPoint = dstPoint.toArray().first()
            transformedCirclePoints.add(
                CirclePoint(
                    transformedPoint.x.toInt(),
                    transformedPoint.y.toInt(),
                    point.color
                )
            )
        }

        return transformedCirclePoints
    }
}
