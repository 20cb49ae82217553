package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImageQM8Horizon2025 {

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
        val srcW = image.width()
        val srcH = image.height()

        var rateX1: Double
        var rateX2: Double

        // Only startQuestion 12 uses the wider right margin; every other value falls to the
        // 25.50-based ratios. At width 305 the first gives margins of 27.5 and 97.5, and at width
        // 255 the second gives 27.5 and 47.5, both leaving a 180-pixel crop.
        if(startQuestion==12){
            rateX2 = 9.75 / 30.50
            rateX1 = 2.75 / 30.50
        }
        else{
            rateX2 = 4.75 / 25.50
            rateX1 = 2.75 / 25.50
        }
        val left = rateX1 * srcW
        // Top and bottom each drop 0.5/13 of the height, which is 5 pixels on a 130-pixel image.
        val top = 0.5 / 13.00 * srcH
        val bottom = 0.5 / 13.00 * srcH
        val w = srcW - left - rateX2 * srcW
        val h = srcH - top - bottom
        val x = left.toInt()
        val y = top.toInt()
        // submat shares pixels with image; the truncated x and y are reused later to place markers
        // back in image coordinates.
        val croppedMat = image.submat(
            Rect(
                x,
                y,
                w.toInt(),
                h.toInt()
            )
        )
        val acceptRecPart1 = GradeUtilsQMHorizon2025.createThresh(croppedMat)

        // In ảnh đã cắt ra app
        GradeUtilsQMHorizon2025.matToBitmap(acceptRecPart1)
        val proccessAcceptRec1 = acceptRecPart1

        val rows = 12
        val cols = 3
        // questionHeight is both the row height and the box side. The step (width - side) / 3 lets
        // four boxes end flush with the right edge: 180 x 120 gives side 10, step 56.67, and a
        // last box from 170 to 180.
        val questionHeight = proccessAcceptRec1.height() / (rows * 1.00)
        val questionWidth = (proccessAcceptRec1.width() - questionHeight) / (cols)

        // Lấy đáp án từ keyP1s
        val keyChoices = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)
        // choiceList holds the raw checkFillQMP1 result for every question so the marker pass can
        // reread it.
        val choiceList = mutableMapOf<Int, Int>()

        val answerList = mutableListOf<Answer>()
        val selectedAnswerList = mutableListOf<SelectedAnswer>()
        val correctCirclePoints = mutableListOf<CirclePoint>()
        var correctAnswers = 0

        for (questionIndex in 0 until numOfQuestions) {
            val questionAnswer = mutableListOf<Rect>()
            for (j in 0 until 4) {
                // The marker pass later treats a result q as the box at position q in this list,
                // so the boxes stay in order 0 to 3.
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

            var q = GradeUtilsQMHorizon2025.checkFillQMP1(questionAnswer, proccessAcceptRec1)

            val selectedStr: String
            val isCorrect: Boolean

            when (q) {
                -1, -2 -> {
                    // Either negative code means no usable answer: the selection is empty and the
                    // question counts as wrong.
                    selectedStr = ""
                    isCorrect = false
                    choiceList[questionIndex] = q
                }

                else -> {
                    selectedStr = q.toString()
                    choiceList[questionIndex] = q
                    val keyAnswer = keyChoices[questionIndex]
                    // A row without a key is always wrong and never gets a Green or Red marker.
                    isCorrect = (keyAnswer != null && choiceList[questionIndex] == keyAnswer)
                    if (isCorrect) correctAnswers++
                }
            }


            // Numbers are absolute and 1-based: startQuestion 12 with questionIndex 3 gives
            // question 16.
            selectedAnswerList.add(SelectedAnswer(selectedStr, startQuestion + questionIndex+1))
            answerList.add(Answer(isCorrect, startQuestion + questionIndex+1))
        }

        //vut bong dap an
        for (questionIndex in 0 until numOfQuestions) {
            for (optionIndex in 0 until 4) {
                // Green goes on the filled box when it matches the key; a centre is its left edge
                // plus half the side, plus the crop offset.
                if (choiceList[questionIndex] != null && choiceList[questionIndex] == optionIndex && keyChoices[questionIndex] == optionIndex) {
                    val correctChoiceX = x + (optionIndex * questionWidth) + (questionHeight / 2)
                    val correctChoiceY = y + (questionIndex * questionHeight) + (questionHeight / 2)
                    correctCirclePoints.add(
                        CirclePoint(
                            correctChoiceX.toInt(),
                            correctChoiceY.toInt(),
                            "Green"
                        )
                    )
                } else if (choiceList[questionIndex] != null && choiceList[questionIndex] == optionIndex && (keyChoices[questionIndex] != optionIndex || keyChoices[questionIndex] == null)) {
                    // For a wrong answer, the Red marker is drawn on the key's box, showing where
                    // the right answer was.
                    val key = keyChoices[questionIndex]
                    if (key != null) {
                        val incorrectChoiceX = x + (key * questionWidth) + (questionHeight / 2)
                        val incorrectChoiceY = y + (questionIndex * questionHeight) + (questionHeight / 2)
                        correctCirclePoints.add(
                            CirclePoint(
                                incorrectChoiceX.toInt(),
                                incorrectChoiceY.toInt(),
                                "Red"
                            )
                        )
                    }
                }
            }

            // Yellow shows the key's box for a row with no answer; a row without a key gets
            // nothing.
            if ((choiceList[questionIndex] == -1) || (choiceList[questionIndex] == -2)) {

                val key = keyChoices[questionIndex]
                if (key != null) {
                    val keyChoiceX = x + (key * questionWidth) + (questionHeight / 2)
                    val keyChoiceY = y + (questionIndex * questionHeight) + (questionHeight / 2)
                    correctCirclePoints.add(
                        CirclePoint(
                            keyChoiceX.toInt(),
                            keyChoiceY.toInt(),
                            "Yellow"
                        )
                    )
                }
            }
        }

        GradeUtilsQMHorizon2025.matToBitmap(acceptRecPart1)
        // The score is linear in correct answers: 10 correct at 0.25 gives 2.5.
        val score = (correctAnswers * scorePerOneP1)

        // The inverse of m takes marker centres from this image back to the picture m was applied
        // to.
        val correctCirclePointsInOriginalImageSpace =
            convertCirclePointsToOriginalImageSpace(correctCirclePoints, m)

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
        // Map keys restart at 0 for the block: startQuestion 12 turns list positions 12, 13, ...
        // into 0, 1, .... If fewer than numOfQuestions keys remain, the later rows are left
        // without keys.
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
        // The matrix is inverted once by LU decomposition, the Core.invert default, so m has to be
        // a square, non-singular matrix.
        Core.invert(transformMatrix, inverseTransformMatrix)

        val correctCirclePointsInOriginalImageSpace = mutableListOf<CirclePoint>()

        for (circlePoint in circlePoints) {
            val warpedPoint = Point(circlePoint.x.toDouble(), circlePoint.y.toDouble())
            val originalPoint = MatOfPoint2f()
            Core.perspectiveTransform(
                MatOfPoint2f(warpedPoint),
                originalPoint,
                inverseTransformMatrix
            )
            // Each point is transformed on its own, with division by the homogeneous term, then
            // truncated to Int while keeping its colour.
            val transformedPoint = originalPoint.toArray()[0]
            correctCirclePointsInOriginalImageSpace.add(
                CirclePoint(
                    transformedPoint.x.toInt(),
                    transformedPoint.y.toInt(),
                    circlePoint.color
                )
            )
        }

        return correctCirclePointsInOriginalImageSpace
    }
}
