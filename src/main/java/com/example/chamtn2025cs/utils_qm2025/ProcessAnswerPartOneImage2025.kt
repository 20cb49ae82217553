/*
 * Grades part one of a warped answer sheet. It cuts a fixed fraction-based region holding the
 * answer grid and thresholds it, then splits it into rows of four choice boxes. checkFillQMP1
 * reads each row and the result is compared with the key sliced for this block of questions. It
 * counts correct rows for the score and builds per-question answer records. It also places Green,
 * Red or Yellow marker points, which are mapped back through the inverse of m into the original
 * photo's coordinates.
 */
package com.example.chamtn2025cs.utils_qm2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImage2025 {
    fun processAnswerPartOneImage(
        image: Mat,
        m: Mat?,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double
    ): ProcessAnswerResultPart1 {
        GradeUtils2025.matToBitmap(image)
        // ====== Bước 1: Cắt vùng chứa bảng trả lời ======
        // (Khu vực đánh dấu trong bài làm của học sinh
        val maxRatioWidthCopy = 0.18549747048903878
        val maxRatioHeightCopy = 0.16835443037974684

        val maxWidthCopy = image.width() * maxRatioWidthCopy
        val maxHeightCopy = image.height() * maxRatioHeightCopy

        // The crop starts at about 18.5% of the width and ends about 8.9% before the right edge:
        // for width 1000 that is x = 185 with width 725.
        val initWidthCopy = image.width() - maxWidthCopy - image.width() *0.0893760539629005
        val initHeightCopy = image.height() - maxHeightCopy - image.height() * 0.1

        val rect = Rect(
            maxWidthCopy.toInt(),
            maxHeightCopy.toInt(),
            initWidthCopy.toInt(),
            initHeightCopy.toInt()
        )

        val copyFinalImage = image.submat(rect)
        val threshCopyFinalImage = GradeUtils2025.createThresh(copyFinalImage)

        // ====== Bước 2: Chuẩn bị biến tính toán ======
        GradeUtils2025.matToBitmap(threshCopyFinalImage)

        val initXImageCopy = 0.0
        val initYImageCopy = 0.0
        val finalHeightCopy = threshCopyFinalImage.height().toDouble()
        // Each question row is one tenth of the crop height and each box is a square of that size,
        // so only ten rows fit in the crop.
        val squareWidth = finalHeightCopy / 10
        // Columns are spaced so the fourth box ends at the right edge (3 * spacing + squareWidth =
        // width): width 725 with squareWidth 50 puts boxes at 0, 225, 450 and 675.
        val finalWidthCopy = (threshCopyFinalImage.width() - squareWidth) / 3

        // Keys are re-indexed from 0 so they share idx with the loop, e.g. startQuestion 10 puts
        // key entries 10..19 at idx 0..9.
        val answerMap = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)

        val stdAnswerMap: MutableMap<Int, Int> = mutableMapOf()
        val listAnswer: MutableList<Answer> = mutableListOf()
        val scanAnswerList: MutableList<SelectedAnswer> = mutableListOf()
        val circles: MutableList<CirclePoint> = mutableListOf()

        // Đếm số câu đúng
        var countRight = 0

        // ====== Bước 3: Duyệt từng câu hỏi phần I ======
        for (idx in 0 until numOfQuestions) {
            val arr: MutableList<Rect> = mutableListOf()

            for (j in 0 until 4) {
                val rect2 = Rect((initXImageCopy + j * finalWidthCopy).toInt(), (initYImageCopy + idx * squareWidth).toInt(), squareWidth.toInt(), squareWidth.toInt())
                val cropThresh2Copy = threshCopyFinalImage.clone()

                GradeUtils2025.matToBitmap(cropThresh2Copy)
                cropThresh2Copy.release()
                println("Dung")

                arr.add(rect2)
            }

            // --- Xác định đáp án HS ---
            val fillAnswer = GradeUtils2025.checkFillQMP1(arr, threshCopyFinalImage)
            var writedAnswer = ""
            var correct = false

            // Kiểm tra 3 trường hợp trả lời
            when (fillAnswer) {
                -1 -> {
                    // Không đánh dấu lựa chọn nào (blank)
                    stdAnswerMap[idx] = fillAnswer
                }
                -2 -> {
                    // Đánh dấu nhiều hơn 1 lựa chọn
                    stdAnswerMap[idx] = fillAnswer
                }
                else -> {
                    // Chọn từ 0-3
                    stdAnswerMap[idx] = fillAnswer
                    writedAnswer = fillAnswer.toString()
                    // A row counts as right only when a key exists for it and the chosen index
                    // equals it; blank and multiple marks never score.
                    if (answerMap[idx] != null && stdAnswerMap[idx] != null && stdAnswerMap[idx] == answerMap[idx]) {
                        countRight++
                        correct = true
                    }
                }
            }
            // Question numbers are 1-based and offset by startQuestion, so idx 0 with
            // startQuestion 10 is question 11.
            scanAnswerList.add(SelectedAnswer(writedAnswer, (startQuestion + idx + 1)))
            listAnswer.add(Answer(correct, (startQuestion + idx + 1)))
        }

        // Circle positions are offset by the crop origin to map back into the warped image
        for (idx in 0 until numOfQuestions) {
            for (jdx in 0 until 4) {
                if (stdAnswerMap[idx] == jdx && answerMap[idx] == jdx) {
                    val foundCircle = Point(
                        rect.x + finalWidthCopy * jdx + squareWidth / 2,
                        rect.y + squareWidth * idx + squareWidth / 2,
                    )
                    circles.add(CirclePoint(foundCircle.x.toInt(), foundCircle.y.toInt(), "Green"))
                } else if (stdAnswerMap[idx] == jdx && (answerMap[idx] != jdx || answerMap[idx] == null)) {
                    // Wrong choice: mark the key's answer position in red
                    val keyAnswer = answerMap[idx]
                    if (keyAnswer != null) {
                        val foundCircle = Point(
                            rect.x + finalWidthCopy * keyAnswer + squareWidth / 2,
                            rect.y + squareWidth * idx + squareWidth / 2,
                        )
                        circles.add(CirclePoint(foundCircle.x.toInt(), foundCircle.y.toInt(), "Red"))
                    }
                }
            }

            // Blank or multiple-mark rows get a yellow point on the key's column, and are skipped
            // if the question has no key.
            if (stdAnswerMap[idx] == -1 || stdAnswerMap[idx] == -2) {
                if (answerMap[idx] == null) continue

                val foundCircle = Point(
                    rect.x + finalWidthCopy * answerMap[idx]!! + squareWidth / 2,
                    rect.y + squareWidth * idx + squareWidth / 2,
                )

                circles.add(CirclePoint(foundCircle.x.toInt(), foundCircle.y.toInt(), "Yellow"))
            }
        }

        GradeUtils2025.matToBitmap(threshCopyFinalImage)

        // Tinh diem moi lua chon dung sai
        val score = countRight * scorePerOneP1
        val scaledCircle = convertCirclePointsToOriginalImageSpace(circles, m)

        println("[INFO] score: ${"%.2f".format(score)}%")
        return ProcessAnswerResultPart1(
            image,
            countRight,
            score,
            scaledCircle,
            listAnswer,
            scanAnswerList
        )
    }

    private fun convertKeyP1ListToMap(
        keyP1List: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
    ): Map<Int, Int> {
        // Xử lý đáp án phần I!
        val keyP1 = keyP1List.drop(startQuestion).take(numOfQuestions)
        return keyP1.mapIndexed{
            key, value -> key to value.answer
        }.toMap()
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: MutableList<CirclePoint>,
        transformMatrix: Mat?
    ): MutableList<CirclePoint> {
        val inverseMatrix = Mat()
        // m maps the photo into the warped image, so its inverse sends warped-image points back to
        // the photo.
        Core.invert(transformMatrix, inverseMatrix)

        val convertedPoints: MutableList<CirclePoint> = mutableListOf()
        for (i in circlePoints.indices) {
            val originalPoint = Point(circlePoints[i].x.toDouble(), circlePoints[i].y.toDouble())
            val srcPointMat = MatOfPoint2f(originalPoint)
            val dstPointMat = MatOfPoint2f()

            Core.perspectiveTransform(srcPointMat, dstPointMat, inverseMatrix)
            // Each point is transformed on its own and truncated to Int; order and color are kept,
            // so the output list lines up with circlePoints.
            val transformedPoint = dstPointMat.toArray()[0]
            convertedPoints.add(
                CirclePoint(
                    transformedPoint.x.toInt(),
                    transformedPoint.y.toInt(),
                    circlePoints[i].color
                )
            )
        }

        return convertedPoints
    }
}
