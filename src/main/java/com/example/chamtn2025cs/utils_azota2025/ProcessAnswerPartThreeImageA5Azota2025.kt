/*
 * Reads one handwritten numeric answer of part three from an image in the space that m maps into,
 * and scores it against the answer key. processAnswerPartThreeImage crops fixed margins,
 * thresholds the rest, splits it into square cells in 12 rows, and asks
 * GradeUtilsAzota2025.checkFillQMP3 which row is filled in each of four columns.
 * convertKeyP3ListToMap turns the key into one character per column, and each column gets one
 * coloured marker by comparing read and key characters. Markers are mapped back through the
 * inverse of m, and the result carries the read string, a 0/1 flag and the score.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class ProcessAnswerPartThreeImageA5Azota2025 {
    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int,
        scorePerOneP3: Double
    ): ProcessAnswerResultPart3 {
        GradeUtilsAzota2025.matToBitmap(image)
        val cropTop = image.height() * 0.03907687291865583
        // For width 1000 and startQuestion 5, cropLeft ≈ 72.7 and cropRight ≈ 355.1, leaving
        // roiWidth ≈ 572.2; otherwise cropLeft ≈ 92.8 and cropRight ≈ 181.3, leaving ≈ 525.9.
        val cropLeft = if (startQuestion == 5) {
            image.width() * (16.78 / 230.74)
        } else {
            16.78 / 180.9 * image.width()
        }
        val cropRight = if (startQuestion == 5) {
            image.width() * (81.93 / 230.74)
        } else {
            image.width() * (32.8 / 180.9)
        }
        val cropBottom = image.height() * 0.03907687291865583
        val roiWidth = image.width() - cropLeft - cropRight
        val roiHeight = image.height() - cropTop - cropBottom
        val mRoiInCamImage = image.submat(Rect(cropLeft.toInt(), cropTop.toInt(), roiWidth.toInt(), roiHeight.toInt()))
        val threshedGray = GradeUtilsAzota2025.createThresh(mRoiInCamImage)
        GradeUtilsAzota2025.matToBitmap(threshedGray)
        val rowsLength = 12.0
        // Cells are squares of side blockHeight, and columns start every blockWidth pixels; taking
        // blockHeight off the width makes column 3 end exactly at the right edge. Example: a
        // 300×600 threshold image gives blockHeight 50 and blockWidth (300 − 50) / 3 ≈ 83.3.
        val blockHeight = threshedGray.height().toDouble() / rowsLength
        val columnsLength = 3.0
        val blockWidth = (threshedGray.width() - blockHeight) / columnsLength
        val keyCharacters = arrayOf(
            "-",
            ",",
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
        )
        val keyP3Map = convertKeyP3ListToMap(keyP3s, startQuestion, 1)

        val answers = mutableListOf<String>()
        val circlePointList = mutableListOf<CirclePoint>()
        val answerList = mutableListOf<Answer>()
        val selectedAnswers = mutableListOf<SelectedAnswer>()
        val imgCopyToDrawCircle = threshedGray.clone()
        // Four columns are read, j from 0 to 3, each adding exactly one entry, so answers[j]
        // exists for every j in the marker loop.
        for (j in 0..3) {
            run loop@{
                val rectCharList = mutableListOf<Rect>()
                val startBlockX = 0.0
                for (i in 0..rowsLength.toInt()-1) {
                    val rectChar = Rect((startBlockX + j * blockWidth).toInt(), (blockHeight * i).toInt(), blockHeight.toInt(), blockHeight.toInt())
                    rectCharList.add(rectChar)
                    Imgproc.rectangle(imgCopyToDrawCircle, rectChar.tl(), rectChar.br(), Scalar(255.0, 255.0, 255.0), 1)
                    GradeUtilsAzota2025.matToBitmap(imgCopyToDrawCircle)
                }
                val charAt = GradeUtilsAzota2025.checkFillQMP3(rectCharList, threshedGray, j)
                // -1 is stored as a blank and -2 as "x"; any other value is used directly as a row
                // index and must lie in 0..11.
                when(charAt) {
                    -1 -> {
                        answers.add(" ")

                    }

                    -2 -> {
                        answers.add("x")
                    }

                    else -> {
                        answers.add(keyCharacters[charAt])
                    }
                }
            }
        }
        // Đánh dấu ô theo đáp án: xanh = đúng, đỏ = sai, vàng = còn lại
        for (j in 0..3) {
            run loop@{
                for (i in 0..rowsLength.toInt()-1) {
                    val x = cropLeft + j * blockWidth + blockHeight / 2
                    val y = cropTop + blockHeight * i + blockHeight / 2
                    if(answers[j] == "x" && keyP3Map[j] == keyCharacters[i]) {
                        val keyPointInImage = Point(x, y)
                        circlePointList.add(CirclePoint(keyPointInImage.x.toInt(), keyPointInImage.y.toInt(), "Yellow"))
                        return@loop
                    }
                    if(j >= keyP3Map.size && answers[j] == keyCharacters[i]) {
                        val keyPointInImage = Point(x, y)
                        circlePointList.add(CirclePoint(keyPointInImage.x.toInt(), keyPointInImage.y.toInt(), "Yellow"))
                        return@loop
                    }
                    if(answers[j] == keyCharacters[i] && keyP3Map[j] == keyCharacters[i]) {
                        val keyPointInImage = Point(x, y)
                        circlePointList.add(CirclePoint(keyPointInImage.x.toInt(), keyPointInImage.y.toInt(), "Green"))
                        return@loop
                    }
                    if(answers[j] != keyCharacters[i] && answers[j] != " " && keyP3Map[j] == keyCharacters[i]) {
                        val keyPointInImage = Point(x, y)
                        circlePointList.add(CirclePoint(keyPointInImage.x.toInt(), keyPointInImage.y.toInt(), "Red"))
                        return@loop
                    }
                    if(answers[j] == " " && keyP3Map[j] == keyCharacters[i]) {
                        val keyPointInImage = Point(x, y)
                        circlePointList.add(CirclePoint(keyPointInImage.x.toInt(), keyPointInImage.y.toInt(), "Yellow"))
                        return@loop
                    }
                }
            }
        }
        GradeUtilsAzota2025.matToBitmap(imgCopyToDrawCircle)
        val circlePointsInImageSource = convertCirclePointsToOriginalImageSpace(circlePointList,m)

        // trimEnd drops only trailing blank columns, so reads "1", ",", "5", " " give "1,5", which
        // matches a key "1.5"; a blank inside the string stays and fails the match.
        val answer = answers.joinToString(separator = "").trimEnd()
        val correct = if(answer == keyP3Map.values.toMutableList().joinToString(separator = "")) 1 else 0
        selectedAnswers.add(SelectedAnswer(answer = answers.joinToString(separator = ""), questionNumber = startQuestion + 1))
        answerList.add(Answer(correct = correct == 1, questionNumber = startQuestion + 1))
        return ProcessAnswerResultPart3(
            image,
            answer,
            correct,
            correct * scorePerOneP3,
            circlePointsInImageSource,
            answerList,
            selectedAnswers,
        )
    }

    private fun convertKeyP3ListToMap(
        keyP3s: List<KeyP3>,
        start: Int,
        num: Int
    ): Map<Int, String> {
        val keyP3Map = mutableMapOf<Int, String>()
        // With num 1 the map holds at most key 0; if keyP3s has no element at index start,
        // keyP3Map[0] is null and the !! below throws NullPointerException.
        keyP3s.drop(start).take(num).forEachIndexed { index, keyP3 ->
            keyP3Map[index] = keyP3.answer
        }
        // Tách đáp án đầu tiên thành từng ký tự, đổi '.' thành ','
        return buildMap<Int, String> {
            // split("") yields empty strings at both ends, which the filter removes before each
            // character is indexed from 0.
            putAll(
                keyP3Map[0]?.trim()?.replace(".",",")?.split("")?.filter { it.isNotEmpty() }?.mapIndexed { index, item ->
                    index to item
                }!!
            )
        }
    }

    /**
     * Chuyển đổi tọa độ của các điểm (circlePointList) từ ảnh đã xử lý (trong cropped space)
     * về tọa độ trong không gian của ảnh gốc dựa trên ma trận biến đổi perspective (transformMatrix).
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Tìm ma trận nghịch đảo của transformMatrix.
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        val transformedCirclePoints = mutableListOf<CirclePoint>()
        for (circlePoint in circlePoints) {
            // Tạo MatOfPoint2f cho điểm cần biến đổi
            val src = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val dst = MatOfPoint2f()  // sẽ chứa kết quả
            // Biến đổi tọa độ từ cropped space về original space
            Core.perspectiveTransform(src, dst, inverseMatrix)
            // Lấy điểm đã chuyển đổi
            val origPoint = dst.toArray()[0]
            transformedCirclePoints.add(CirclePoint(origPoint.x.toInt(), origPoint.y.toInt(), circlePoint.color))
        }
        return transformedCirclePoints
    }
}
