/*
 * Grades one numeric fill-in answer: processAnswerPartThreeImage trims fixed margins from the
 * image, thresholds the rest and reads one symbol from each of four columns of twelve square boxes
 * through checkFillQMP3. The joined symbols are compared with a key string from
 * convertKeyP3ListToMap, and a match earns all of scorePerOneP3 while anything else earns none.
 * Each column may also get a coloured marker centre, which convertCirclePointsToOriginalImageSpace
 * maps back through the inverse of m, so m must be invertible.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.checkFillQMP3
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.createThresh
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class ProcessAnswerPartThreeImageWriteAzota2025 {
    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int,
        scorePerOneP3: Double
    ): ProcessAnswerResultPart3 {
        matToBitmap(image)

        val widthA6 = 151.42
        val widthA5 = 181.04
        var rightA6 = 32.92
        var rightA5 = 62.54

        // Only startQuestion 2 picks the first width pair; every other value uses the second, and
        // these ratios are scaled to the real image width below.
        val widthUse = if (startQuestion == 2) widthA6 else widthA5
        val rightUse = if (startQuestion == 2) rightA6 else rightA5

        val topOffset = image.height() * 0.03847165016212427
        val bottomOffset = image.height() * 0.03847018925463643
        // With the first pair and an image 1000 pixels wide, leftOffset is 13.17 / 151.42 × 1000 ≈
        // 87 and rightOffset is about 217, leaving about 696 columns.
        val leftOffset = 13.17 / widthUse * image.width()
        val rightOffset = rightUse / widthUse * image.width()

        val newHeight = image.height() - topOffset - bottomOffset
        val newWidth = image.width() - leftOffset - rightOffset

        val myROI = Rect(leftOffset.toInt(), topOffset.toInt(), newWidth.toInt(), newHeight.toInt())

        val croppedImage = image.submat(myROI)
        val threshImage = createThresh(croppedImage)
        matToBitmap(threshImage)

        val numOfBoxes = 4
        val numOfRows = 12
        val boxHeight = threshImage.rows().toDouble() / numOfRows
        // Boxes are squares of side boxHeight; subtracting one box before dividing by three puts
        // the fourth column at cols - boxHeight, so it ends on the right edge. With 300 columns
        // and 480 rows, boxHeight is 40 and the columns start at 0, 86, 173 and 260.
        val boxWidth = (threshImage.cols() - boxHeight) / 3

        // checkFillQMP3 returns a row index into this array, and the marker loop uses the same
        // index, so row j always stands for res[j].
        val res = arrayOf("-", ",", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        val dictKeyAnswer = convertKeyP3ListToMap(keyP3s, startQuestion, 1)
        val detectedAnswerArr = mutableListOf<String>()
        val answerList = mutableListOf<Answer>()
        val selectedAnswerList = mutableListOf<SelectedAnswer>()
        val centerOfCircleWrongAns = mutableListOf<CirclePoint>()

        val threshImageDebug = threshImage.clone()
        for (i in 0 until numOfBoxes) {
            val boxes = mutableListOf<Rect>()
            for (j in 0 until numOfRows) {
                val rect = Rect((i * boxWidth).toInt(), (j * boxHeight).toInt(), boxHeight.toInt(), boxHeight.toInt())
                boxes.add(rect)
                Imgproc.rectangle(threshImageDebug, rect.tl(), rect.br(), Scalar(255.0, 255.0, 255.0), 1)
                matToBitmap(threshImageDebug)
            }
            val ansBox = checkFillQMP3(boxes, threshImage, i)
            // -2 becomes "x" and -1 a blank, so every column adds exactly one entry and
            // detectedAnswerArr stays aligned with column indexes.
            when (ansBox) {
                -2 -> detectedAnswerArr.add("x")
                -1 -> detectedAnswerArr.add(" ")
                else -> detectedAnswerArr.add(res[ansBox])
            }
        }

        // For each column, rows are scanned from the top and the first matching rule adds one
        // marker and stops. After "x" it puts yellow on the key row, and past the key's end it
        // puts yellow on the read row. A match gets green, another symbol gets red on the key row,
        // and a blank gets yellow on the key row. A column past the key that read "x" or a blank
        // gets no marker.
        for (i in 0 until numOfBoxes) {
            for (j in 0 until numOfRows) {
                val x = i * boxWidth
                val y = j * boxHeight

                if (detectedAnswerArr[i] == "x" && dictKeyAnswer[i] == res[j]) {
                    // The crop offsets are added back, so centres are in the coordinates of the
                    // uncropped image rather than threshImage.
                    val center = Point(
                        leftOffset + x + boxHeight / 2,
                        topOffset + y + boxHeight / 2
                    )
                    centerOfCircleWrongAns.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                    break
                }
                if (i >= dictKeyAnswer.size && detectedAnswerArr[i] == res[j]) {
                    val center = Point(
                        leftOffset + x + boxHeight / 2,
                        topOffset + y + boxHeight / 2
                    )
                    centerOfCircleWrongAns.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                    break
                }
                if (detectedAnswerArr[i] == res[j] && dictKeyAnswer[i] == res[j]) {
                    val center = Point(
                        leftOffset + x + boxHeight / 2,
                        topOffset + y + boxHeight / 2
                    )
                    centerOfCircleWrongAns.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Green"))
                    break
                }
                if (detectedAnswerArr[i] != res[j] && detectedAnswerArr[i] != " " && dictKeyAnswer[i] == res[j]) {
                    val center = Point(
                        leftOffset + x + boxHeight / 2,
                        topOffset + y + boxHeight / 2
                    )
                    centerOfCircleWrongAns.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Red"))
                    break
                }
                if (detectedAnswerArr[i] == " " && dictKeyAnswer[i] == res[j]) {
                    val center = Point(
                        leftOffset + x + boxHeight / 2,
                        topOffset + y + boxHeight / 2
                    )
                    centerOfCircleWrongAns.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                    break
                }
            }
        }
        matToBitmap(threshImageDebug)
        // Map circle centers back to the original image space
        val centerOfCircleWrongAns1 = convertCirclePointsToOriginalImageSpace(centerOfCircleWrongAns, m)
        // trimEnd drops trailing blanks. With key "1,5", the columns "1", ",", "5", " " join to
        // "1,5 ", trim to "1,5" and match, while a blank inside the answer stays and fails the
        // comparison.
        val subDetecArr = detectedAnswerArr.joinToString(separator = "").trimEnd()
        var point3QuestionCounterTrue = 0
        if (subDetecArr == dictKeyAnswer.values.joinToString(separator = "")) {
            point3QuestionCounterTrue = 1
        }
        // The stored selection keeps all four characters untrimmed, including blanks and "x",
        // under question number startQuestion + 1.
        selectedAnswerList.add(SelectedAnswer(detectedAnswerArr.joinToString(separator = ""), startQuestion + 1))
        answerList.add(Answer(point3QuestionCounterTrue == 1, startQuestion + 1))
        val point3QuestionPoint = point3QuestionCounterTrue * scorePerOneP3
        return ProcessAnswerResultPart3(image, subDetecArr, point3QuestionCounterTrue, point3QuestionPoint, centerOfCircleWrongAns1, answerList, selectedAnswerList)
    }
    private fun convertKeyP3ListToMap(keyP3s: List<KeyP3>, start: Int, num: Int): Map<Int, String> {
        val resultMap = mutableMapOf<Int, String>()
        val subList = keyP3s.drop(start).take(num)

        subList.forEachIndexed { index, keyP3 ->
            resultMap[index] = keyP3.answer
        }
        val convertedAnswer = mutableMapOf<Int, String>()
        // Split the first answer into single characters, using ',' as decimal separator
        val answerChars = resultMap[0]?.trim()?.replace(".", ",")
            ?.split("")?.filter { it.isNotEmpty() }?.toTypedArray()
        // If keyP3s has no element at index start, answerChars is null and this throws. A key of
        // "2.5" becomes "2,5", giving 0 to "2", 1 to "," and 2 to "5".
        for ((i, ch) in answerChars!!.withIndex()) {
            convertedAnswer[i] = ch
        }
        return convertedAnswer
    }
    private fun convertCirclePointsToOriginalImageSpace(circlePoints: List<CirclePoint>, transformMatrix: Mat?): List<CirclePoint> {
        val invertedMatrix = Mat()
        Core.invert(transformMatrix, invertedMatrix)

        return circlePoints.map { point ->
            val sourcePoint = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val transformedPoint = MatOfPoint2f()

            // Each centre goes through the inverted m as a one-point array, which takes it back to
            // the coordinates m maps from; its colour is kept.
            Core.perspectiveTransform(sourcePoint, transformedPoint, invertedMatrix)
            val result = transformedPoint.toArray()[0]

            CirclePoint(result.x.toInt(), result.y.toInt(), point.color)
        }
    }
}
