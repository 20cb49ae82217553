/*
 * Grades one block of multiple-choice rows on a perspective-corrected sheet image. The method
 * crops the bubble area and thresholds it, then reads each row's four bubbles with checkFillQMP1
 * and compares the choice with the key from convertKeyP1ListToMap. A second pass places green, red
 * or yellow marks, and convertCirclePointsToOriginalImageSpace maps them back through the inverse
 * of m. The result holds the uncropped input image, the raw count, the weighted score, the marks
 * and the per-question answers.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImageQM6Horizon2025 {

    fun processAnswerPartOneImage(
        image: Mat,
        m: Mat?,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double
    ): ProcessAnswerResultPart1 {
        GradeUtilsQMHorizon2025.matToBitmap(image)
        // For a 1080x520 image, the crop starts at (110, 20) and is 720x480.
        val leftMargin = 0.10185185185185185 * image.width()
        val rightMargin = 0.23148148148148148 * image.width()
        val topMargin = 0.038461538461538464 * image.height()
        val bottomMargin = 0.038461538461538464 * image.height()
        val left = leftMargin.toInt()
        val top = topMargin.toInt()
        val cropRect = Rect(
            left, top,
            (image.width() - leftMargin - rightMargin).toInt(),
            (image.height() - topMargin - bottomMargin).toInt()
        )
        val img = image.submat(cropRect)
        val thresh = GradeUtilsQMHorizon2025.createThresh(img)
        GradeUtilsQMHorizon2025.matToBitmap(thresh)
        // The crop is split into 12 equal rows, so a 480px crop gives 40px rows and bubbles.
        // Column pitch is (720 - 40) / 3 ≈ 226.7, so bubbles start at 0, 226, 453 and 680, and the
        // last one ends at the crop's right edge. Rows past the twelfth would fall outside thresh.
        val qHeight = thresh.height().toDouble() / 12
        val qWidth = (thresh.width() - qHeight) / 3
        // keyMap is indexed from 0 for this block, so keyMap[q] belongs to question startQuestion
        // + q + 1. For example, startQuestion 10 makes row 0 question 11.
        val keyMap = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)
        val student = mutableMapOf<Int, Int>()
        val result = ArrayList<Answer>()
        val selectedAnswers = ArrayList<SelectedAnswer>()
        val circles = ArrayList<CirclePoint>()
        var score = 0

        for (q in 0 until numOfQuestions) {
            val bubbles = ArrayList<Rect>()
            for (c in 0..3) {
                bubbles.add(
                    Rect(
                        (c * qWidth).toInt(),
                        (q * qHeight).toInt(),
                        qHeight.toInt(), qHeight.toInt()
                    )
                )

                val temp = thresh.clone()
                GradeUtilsQMHorizon2025.matToBitmap(temp)
                temp.release()
                println("Dung")
            }

            val bubbled = GradeUtilsQMHorizon2025.checkFillQMP1(bubbles, thresh)

            var isCorrect = false

            //TRƯỜNG HỢP BỎ TRỐNG KO ĐIỀN JJ
            var strChoice = ""
            // Both negative codes are still stored in student so the marking pass can show the
            // key. strChoice stays empty and the answer counts as wrong.
            if (bubbled == -1 || bubbled == -2) {
                student[q] = bubbled
            }
            else{
                student[q] = bubbled
                strChoice = bubbled.toString()
                isCorrect = student[q] == keyMap[q]
                if (isCorrect) score += 1
            }
            selectedAnswers.add(SelectedAnswer(strChoice, startQuestion + q + 1))
            result.add(Answer(isCorrect, startQuestion + q + 1))
        }

        for (q in 0 until numOfQuestions) {
            for (c in 0..3) {

                //TRƯỜNG HỢP TRÙNG ĐÁP ÁN -> Tô màu xanh
                if (student[q] == c && keyMap[q] == c) {
                    val center = Point(
                        left + c * qWidth + qHeight / 2,
                        top + q * qHeight + qHeight / 2
                    )
                    circles.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Green"))
                }
                //TRƯỜNG HỢP ĐÁP ÁN HỌC SINH TÔ SAI --> Tô màu đỏ
                else if (student[q] == c  && keyMap[q] != c)
                {
                        // A wrong choice is marked red at the key's column, not at the bubble the
                        // student filled. If the row has no key, nothing is drawn.
                        val key = keyMap[q]
                        if (key != null) {
                            val center = Point(
                                left + key * qWidth + qHeight / 2,
                                top + q * qHeight + qHeight / 2
                            )
                            circles.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Red"))
                        }
                }
            }

            //TRƯỜNG HỢP BỎ TRỐNG HOẶC KHÔNG HỢP LỆ --> Tô màu vàng
            if(student[q] == -1 || student[q] == -2) {
                val key = keyMap[q]
                if (key != null) {
                    val center = Point(
                        left + key * qWidth + qHeight / 2,
                        top + q * qHeight + qHeight / 2
                    )
                    circles.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                }
            }

        }

        GradeUtilsQMHorizon2025.matToBitmap(thresh)
        // The count is multiplied by the per-question weight, so 8 correct at 0.25 gives 2.0.
        var scorePercent = score * scorePerOneP1
        val circlePointsOriginal = convertCirclePointsToOriginalImageSpace(circles, m)
        println("[INFO] score: ${"%.2f".format(scorePercent)}%")

        return ProcessAnswerResultPart1(image, score, scorePercent, circlePointsOriginal, result, selectedAnswers)

    }

    private fun convertKeyP1ListToMap(keyP1s: List<KeyP1>, questionStart: Int, numQuestions: Int): Map<Int, Int> {
        val map = mutableMapOf<Int, Int>()
        // Skips the first questionStart keys and renumbers the next numQuestions from 0. If keyP1s
        // is too short, the missing rows have no key, so they are never correct and get no mark.
        for ((idx, p) in keyP1s.drop(questionStart).take(numQuestions).withIndex()) {
            map[idx] = p.answer
        }

        return map
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        M: Mat?
    ): List<CirclePoint> {
        // Applying the inverse of m with perspectiveTransform sends each mark from image
        // coordinates back to the space m was applied to. Results are truncated to Int.
        val inverseM = Mat()
        Core.invert(M, inverseM)
        val result = ArrayList<CirclePoint>()
        for (pt in circlePoints) {
            val srcMat = MatOfPoint2f(Point(pt.x.toDouble(), pt.y.toDouble()))
            val dstMat = MatOfPoint2f()
            Core.perspectiveTransform(srcMat, dstMat, inverseM)
            val outPt = dstMat.toArray()[0]
            result.add(CirclePoint(outPt.x.toInt(), outPt.y.toInt(), pt.color))
        }
        return result
    }
}
