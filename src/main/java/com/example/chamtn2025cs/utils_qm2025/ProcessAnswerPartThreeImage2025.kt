/*
 * Grades one numeric-answer question read from a grid of 4 columns by 12 rows of bubbles, where
 * each row stands for one of the characters "-", ",", "0"–"9". processAnswerPartThreeImage crops a
 * fixed-proportion region and thresholds it. It then asks GradeUtils2025.checkFillQMP3 which row
 * is marked in each column and joins the results into a 4-character reading. That reading is
 * compared with the single key answer from convertKeyP3ListToMap, one coloured marker is placed
 * per column, and convertCirclePointsToOriginalImageSpace maps the markers back through the
 * inverse of m. Scoring is all-or-nothing: scorePerOneP3 when the whole string matches, otherwise
 * zero.
 */
package com.example.chamtn2025cs.utils_qm2025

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

class ProcessAnswerPartThreeImage2025 {
    
    // Hàm xử lý chính phần 3
    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int, // vị trí câu bắt đầu (tính từ 0)
        scorePerOneP3: Double
    ): ProcessAnswerResultPart3 {

        GradeUtils2025.matToBitmap(image)

        // Tính toán tỷ lệ khu vực cần xử lý
        val roiLeft = image.width() * 0.28050632911392404
        val roiRight = image.width() * 0.1341772151898734
        val roiTop = image.height() * 0.22932539682539682
        val roiBottom = image.height() * 0.08253968253968254

        // Tính toán kích thước ROI
        val roiWidth = image.width() - roiLeft - roiRight
        val roiHeight = image.height() - roiTop - roiBottom

        // roiLeft and roiTop stay as doubles so markers found inside the crop can be shifted back
        // into the coordinates of image.
        val roiImage = image.submat(Rect(roiLeft.toInt(), roiTop.toInt(), roiWidth.toInt(), roiHeight.toInt()))
        val croppedQ3Image = GradeUtils2025.createThresh(roiImage)

        GradeUtils2025.matToBitmap(croppedQ3Image)

        // Tính toán kích thước ô
        val sectionHeightWithSpace = croppedQ3Image.height().toDouble() / 12
        val boxSize = sectionHeightWithSpace
        val spaceWidthPerIter = (croppedQ3Image.width() - boxSize) / 3

        // Row j of every column stands for characters[j], so a mark in row 0 reads as "-", row 1
        // as ",", row 2 as "0".
        val characters = arrayOf("-", ",", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        // Only the key at index startQuestion is used, split into one character per map entry and
        // indexed by column.
        val answerKeyMap = convertKeyP3ListToMap(keyP3s, startQuestion, 1)

        val studentAnswers = mutableListOf<String>()
        val answers = mutableListOf<Answer>()
        val selectedAnswers = mutableListOf<SelectedAnswer>()
        val circlePoints = mutableListOf<CirclePoint>()
        // Outlines are drawn on a clone, so the white rectangles never change the pixels that
        // checkFillQMP3 reads from croppedQ3Image.
        val drawOnImage = croppedQ3Image.clone()

        // Xử lý 4 cột (A, B, C, D)
        for (i in 0..3) {
            val quesRects = mutableListOf<Rect>()
            for (j in 0..11) {
                val currentX = 0.0 + i * spaceWidthPerIter
                val currentY = 0.0 + j * sectionHeightWithSpace
                val rect = Rect(currentX.toInt(), currentY.toInt(), boxSize.toInt(), boxSize.toInt())
                quesRects.add(rect)

                Imgproc.rectangle(drawOnImage, rect.tl(), rect.br(), Scalar(255.0, 255.0, 255.0), 1)
                GradeUtils2025.matToBitmap(drawOnImage)
            }

            // Kiểm tra ô được tô
            val indexFilled = GradeUtils2025.checkFillQMP3(quesRects, croppedQ3Image, i)

            // -2 is recorded as "x" and -1 as a space; any other value is used as a row index into
            // characters, so it must lie within 0..11.
            when (indexFilled) {
                -2 -> {
                    studentAnswers.add("x") // Tô nhiều
                }
                -1 -> {
                    studentAnswers.add(" ") // Không tô
                }
                else -> {
                    studentAnswers.add(characters[indexFilled])
                }
            }
        }

        // Tạo danh sách điểm tròn cho visualization
        for (i in 0..3) {
            for (j in 0..11) {
                val x = 0.0 + i * spaceWidthPerIter
                val y = 0.0 + j * sectionHeightWithSpace

                // TH1: Tô nhiều
                if (studentAnswers[i] == "x") {
                    // Several marks in the column give a yellow marker on the key's row; if the
                    // key has no character for this column, nothing is placed.
                    if (answerKeyMap[i] == characters[j]) {
                        val adjustedPoint = Point(roiLeft + x + boxSize / 2, roiTop + y + boxSize / 2)
                        circlePoints.add(CirclePoint(
                            adjustedPoint.x.toInt(),
                            adjustedPoint.y.toInt(),
                            "Yellow"
                        ))
                        break
                    }
                }

                // TH2: Đáp án không có ký tự ở vị trí này
                if (i >= answerKeyMap.size) {
                    if (studentAnswers[i] == characters[j]) {
                        val adjustedPoint = Point(roiLeft + x + boxSize / 2, roiTop + y + boxSize / 2)
                        circlePoints.add(CirclePoint(
                            adjustedPoint.x.toInt(),
                            adjustedPoint.y.toInt(),
                            "Yellow"
                        ))
                        break
                    }
                }

                // TH3: Đúng
                if (studentAnswers[i] == characters[j] && answerKeyMap[i] == characters[j]) {
                    val adjustedPoint = Point(roiLeft + x + boxSize / 2, roiTop + y + boxSize / 2)
                    circlePoints.add(CirclePoint(
                        adjustedPoint.x.toInt(),
                        adjustedPoint.y.toInt(),
                        "Green"
                    ))
                    break
                }

                // TH4: Sai
                if (studentAnswers[i] != characters[j] && studentAnswers[i] != " ") {
                    if (answerKeyMap[i] == characters[j]) {
                        val adjustedPoint = Point(roiLeft + x + boxSize / 2, roiTop + y + boxSize / 2)
                        circlePoints.add(CirclePoint(
                            adjustedPoint.x.toInt(),
                            adjustedPoint.y.toInt(),
                            "Red"
                        ))
                        break
                    }
                }

                // TH5: Không tô
                if (studentAnswers[i] == " ") {
                    if (answerKeyMap[i] == characters[j]) {
                        val adjustedPoint = Point(roiLeft + x + boxSize / 2, roiTop + y + boxSize / 2)
                        circlePoints.add(CirclePoint(
                            adjustedPoint.x.toInt(),
                            adjustedPoint.y.toInt(),
                            "Yellow"
                        ))
                        break
                    }
                }
            }
        }

        GradeUtils2025.matToBitmap(drawOnImage)

        // Chuyển tọa độ về không gian ảnh gốc
        val finalCirclePoints = convertCirclePointsToOriginalImageSpace(circlePoints, m)

        // Tổng hợp kết quả
        val correctAnswer = studentAnswers.joinToString("").trimEnd() == answerKeyMap.values.joinToString("")
        val questionNumber = studentAnswers.joinToString("")

        // The recorded selection keeps the untrimmed string, including "x" and blanks, and is
        // numbered from 1 as startQuestion + 1.
        selectedAnswers.add(SelectedAnswer(questionNumber, startQuestion + 1))
        answers.add(Answer(correctAnswer, startQuestion + 1))

        return ProcessAnswerResultPart3(
            processedImage = image,
            resultText = studentAnswers.joinToString("").trimEnd(),
            correct = if (correctAnswer) 1 else 0,
            score = (if (correctAnswer) 1 else 0) * scorePerOneP3,
            transformedPoints = finalCirclePoints,
            questionAnswerList = answers,
            questionSelectedAnswerList = selectedAnswers
        )
    }

    // Chuyển đổi danh sách KeyP3 thành Map
    private fun convertKeyP3ListToMap(keyP3s: List<KeyP3>, start: Int, num: Int): Map<Int, String> {
        val answerKeyMap = mutableMapOf<Int, String>()

        keyP3s.drop(start).take(num).onEachIndexed { index, dapAn ->
            answerKeyMap[index] = dapAn.answer
        }

        val splitCharhMap = mutableMapOf<Int, String>()
        // Dots become commas so either decimal sign matches the "," row. split("") yields empty
        // strings at both ends, which the filter removes; for example " -1.5" becomes {0: "-", 1:
        // "1", 2: ",", 3: "5"}.
        var keysStringList = answerKeyMap[0]
            ?.trim()
            ?.replace(".", ",")
            ?.split("")
            ?.filter { it.isNotEmpty() }
            ?.toTypedArray()

        // If keyP3s has no entry at position start, answerKeyMap[0] is null and this !! throws a
        // NullPointerException.
        keysStringList!!.forEachIndexed { index, c -> splitCharhMap[index] = c }

        return splitCharhMap
    }

    // Chuyển đổi tọa độ điểm tròn về không gian ảnh gốc
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // perspectiveTransform on 2-channel points needs transformMatrix to be an invertible 3×3
        // matrix; its inverse sends each marker back to the space transformMatrix maps from.
        val inverseTransformMatrix = Mat()
        Core.invert(transformMatrix, inverseTransformMatrix)

        val adjustedCirclePoints = mutableListOf<CirclePoint>()
        for (circlePoint in circlePoints) {
            // Tạo điểm gốc
            val originalPoint = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))

            // Chuyển đổi về hệ tọa độ gốc
            val transformedPoint = MatOfPoint2f()
            Core.perspectiveTransform(originalPoint, transformedPoint, inverseTransformMatrix)

            // Lấy tọa độ đã chuyển đổi
            val adjustedPoint = transformedPoint.toArray()[0]

            // Tạo điểm mới trên không gian ảnh gốc
            val adjustedCirclePoint = CirclePoint(adjustedPoint.x.toInt(), adjustedPoint.y.toInt(), circlePoint.color)
            adjustedCirclePoints.add(adjustedCirclePoint)
        }

        return adjustedCirclePoints
    }
}
