package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImageQM7Horizon2025 {

    // Hàm 1: xử lý phần I
    fun processAnswerPartOneImage(
        image: Mat,
        m: Mat?,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double
    ): ProcessAnswerResultPart1 {
        // Cắt phần sâu từ biên (không dùng :warp) theo tỷ lệ
        GradeUtilsQMHorizon2025.matToBitmap(image)
        // For a 432 x 130 image, the ratios give a left margin of 44, a right margin of 100, and
        // top and bottom margins of 5, so the crop is 288 x 120 at (44, 5).
        val srcW = image.width()
        val srcH = image.height()
        val rateX = 4.40 / 43.20
        val rateY1 = 0.5 / 13.00
        val rateY2 = 0.23148148148148148
        val left = rateX * srcW
        val top = rateY1 * srcH
        val bottom = rateY1 * srcH
        val w = srcW - left - rateY2 * srcW
        val h = srcH - top - bottom
        val x = left.toInt()
        val y = top.toInt()
        // x and y are kept because every marker centre below adds them back to return to image
        // coordinates.
        val croppedMat = image.submat(Rect(x, y, w.toInt(), h.toInt()))
        val acceptRecPart1 = GradeUtilsQMHorizon2025.createThresh(croppedMat)

        // In ảnh đã cắt ra app
        GradeUtilsQMHorizon2025.matToBitmap(acceptRecPart1)
        val proccessAcceptRec1 = acceptRecPart1

        val rows = 9
        val cols = 3
        // Each row is one question, and questionWidth is the step between four boxes of side
        // questionHeight. The step is chosen so the fourth box ends at the right edge: at 288 x
        // 120 the side is 13.33, the step is 91.56, and the last box spans 274.7 to 288.
        val questionHeight = proccessAcceptRec1.height() / (rows*1.00)
        val questionWidth = (proccessAcceptRec1.width() - questionHeight) / (cols)

        // Lấy đáp án từ keyP1s
        val keyChoices = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)
        val choiceList = mutableMapOf<Int, Int>()

        val answerList = mutableListOf<Answer>()
        val selectedAnswerList = mutableListOf<SelectedAnswer>()
        val correctCirclePoints = mutableListOf<CirclePoint>()
        var correctAnswers = 0

        for (questionIndex in 0 until numOfQuestions) {
            val questionAnswer = mutableListOf<Rect>()
            for (j in 0 until 4) {
                val choiceRoi = Rect(
                    (j * questionWidth).toInt(),
                    (questionIndex * questionHeight).toInt(),
                    questionHeight.toInt(),
                    questionHeight.toInt()
                )
                questionAnswer.add(choiceRoi)

                val proccessAcceptRec3 = proccessAcceptRec1.clone() // Tạo một bản sao của Mat
                GradeUtilsQMHorizon2025.matToBitmap(proccessAcceptRec3)
                proccessAcceptRec3.release()
                println("Dung")
            }

            // -1 and -2 are both treated as no answer; any other result is stored and compared
            // with the key as an option index.
            var q = GradeUtilsQMHorizon2025.checkFillQMP1(questionAnswer, proccessAcceptRec1)

            val selectedStr: String
            val isCorrect: Boolean

            when (q) {
                -1, -2 -> {
                    selectedStr = ""
                    isCorrect = false
                    choiceList[questionIndex] = q
                }
                else -> {
                    selectedStr = q.toString()
                    choiceList[questionIndex] = q
                    val keyAnswer = keyChoices[questionIndex]
                    // A question with no key entry, as when keyP1s is too short, is never counted
                    // correct.
                    isCorrect = (keyAnswer != null && choiceList[questionIndex] == keyAnswer)
                    if (isCorrect) correctAnswers++
                }
            }


            // Question numbers are absolute and 1-based: startQuestion 12 with questionIndex 0
            // gives 13.
            selectedAnswerList.add(SelectedAnswer(selectedStr, startQuestion + questionIndex+1))
            answerList.add(Answer(isCorrect, startQuestion + questionIndex+1))
        }

        //vut bong dap an
        for (questionIndex in 0 until numOfQuestions) {
            for (optionIndex in 0 until 4) {
                // Green marks the filled box when it equals the key, at the box centre: its left
                // edge plus half the side, shifted by the crop offset.
                if (choiceList[questionIndex] != null && choiceList[questionIndex] == optionIndex && keyChoices[questionIndex] == optionIndex) {
                    val correctChoiceX = x + (optionIndex * questionWidth) + (questionHeight / 2)
                    val correctChoiceY = y + (questionIndex * questionHeight) + (questionHeight / 2)
                    correctCirclePoints.add(CirclePoint(correctChoiceX.toInt(), correctChoiceY.toInt(), "Green"))
                }
                else if (choiceList[questionIndex] != null && choiceList[questionIndex] == optionIndex && (keyChoices[questionIndex] != optionIndex || keyChoices[questionIndex] == null)) {
                    // Red is placed on the key's box, not on the filled one, and is skipped when
                    // there is no key.
                    val key = keyChoices[questionIndex]
                    if (key != null) {
                        val incorrectChoiceX = x + (key * questionWidth) + (questionHeight / 2)
                        val incorrectChoiceY = y + (questionIndex * questionHeight) + (questionHeight / 2)
                        correctCirclePoints.add(CirclePoint(incorrectChoiceX.toInt(), incorrectChoiceY.toInt(), "Red"))
                    }
                }
            }

            // Yellow marks the key's box when nothing was detected; results outside 0 to 3 that
            // are not -1 or -2 get no marker.
            if ((choiceList[questionIndex] == -1) || (choiceList[questionIndex] == -2)) {

                val key = keyChoices[questionIndex]
                if (key != null) {
                    val keyChoiceX = x + (key * questionWidth) + (questionHeight / 2)
                    val keyChoiceY = y + (questionIndex * questionHeight) + (questionHeight / 2)
                    correctCirclePoints.add(CirclePoint(keyChoiceX.toInt(), keyChoiceY.toInt(), "Yellow"))
                }
            }
        }

        GradeUtilsQMHorizon2025.matToBitmap(acceptRecPart1)
        val score = (correctAnswers * scorePerOneP1)

        // Markers are still in image coordinates; the inverse of m maps them back to the picture m
        // was applied to.
        val correctCirclePointsInOriginalImageSpace = convertCirclePointsToOriginalImageSpace(correctCirclePoints, m)

        println("[INFO] score: ${"%.2f".format(score)}%")

        return ProcessAnswerResultPart1(
            image,
            correctAnswers,
            score,
            correctCirclePointsInOriginalImageSpace,
            answerList,
            selectedAnswerList
        )
    }

    // Hàm phụ trợ
    private fun convertKeyP1ListToMap(
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int
    ): Map<Int, Int> {
        // With startQuestion 12 and numOfQuestions 12, list positions 12 to 23 become keys 0 to
        // 11; a shorter list simply yields fewer keys.
        return keyP1s.drop(startQuestion).take(numOfQuestions).mapIndexed { idx, keyP1 ->
            idx to keyP1.answer
        }.toMap()
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Invert the warp transformation matrix
        val inverseTransformMatrix = Mat()
        // Core.invert uses LU decomposition by default, so m must be square and invertible; one
        // inverse serves every point.
        Core.invert(transformMatrix, inverseTransformMatrix)

        val correctCirclePointsInOriginalImageSpace = mutableListOf<CirclePoint>()

        for (circlePoint in circlePoints) {
            val warpedPoint = Point(circlePoint.x.toDouble(), circlePoint.y.toDouble())
            val originalPoint = MatOfPoint2f()
            // perspectiveTransform divides by the homogeneous term; the results are truncated to
            // Int and each colour label is carried over.
            Core.perspectiveTransform(MatOfPoint2f(warpedPoint), originalPoint, inverseTransformMatrix)
            val transformedPoint = originalPoint.toArray()[0]
            correctCirclePointsInOriginalImageSpace.add(CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circlePoint.color))
        }

        return correctCirclePointsInOriginalImageSpace
    }
}
