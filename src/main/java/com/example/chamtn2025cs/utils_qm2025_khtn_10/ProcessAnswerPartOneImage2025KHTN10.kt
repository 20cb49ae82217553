/*
 * Grades a block of four-option multiple-choice questions on an already warped answer-sheet image.
 * processAnswerPartOneImage crops a fixed-proportion region, binarizes it with
 * GradeUtils2025KHTN10.createThresh, lays a grid over it with one row per question and four cells
 * per row, and asks checkFillQMP1 which cell is filled. Each reading is compared with the key
 * slice from convertKeyP1ListToMap to build per-question Answer and SelectedAnswer records, a
 * correct count and a score. Coloured marker points are computed in warped coordinates, then
 * mapped back through the inverse of m before being returned.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImage2025KHTN10 {
    fun processAnswerPartOneImage(image: Mat,
                                  m: Mat?,
                                  keyP1s: List<KeyP1>,
                                  startQuestion:Int,
                                  numOfQuestions:Int,
                                  scorePerOneP1:Double): ProcessAnswerResultPart1 {
        GradeUtils2025KHTN10.matToBitmap(image)
        val W = image.width()
        val H = image.height()
        // Crop margins are fixed fractions of the image size; for W=1000, startX≈187 and endX≈90,
        // so croppedX≈723.
        val startX = 0.1871776347843618*W
        val endX = 0.08974983619226827*W
        val startY = 0.19751483132138958*H
        val endY = 0.11779463416073904*H
        val croppedX = W-startX-endX
        val croppedY = H-startY-endY
        val optionBox = image.submat(Rect(startX.toInt(), startY.toInt(), croppedX.toInt(), croppedY.toInt()))
        val thresh = GradeUtils2025KHTN10.createThresh(optionBox)
        GradeUtils2025KHTN10.matToBitmap(thresh)
        // Cells are squares of side rowBox, with the height split into eight bands; the column
        // step is (width - rowBox)/3 so that the fourth cell, starting at 3*colBox, ends exactly
        // at the right edge. For a 400x200 thresh, rowBox=25 and colBox=125, so option 3 spans
        // 375..400.
        val rowBox = thresh.height() / 8.0
        val colBox = (thresh.width() - rowBox) / 3.0
        // Keys run 0..numOfQuestions-1 relative to startQuestion, matching the loop's question
        // index.
        val correctAnswerMap:Map<Int,Int> = convertKeyP1ListToMap(keyP1s,startQuestion,numOfQuestions)
        val isAnswerMap = mutableMapOf<Int,Int>()
        val answers= mutableListOf<Answer>()
        val selectedAnswers= mutableListOf<SelectedAnswer>()
        val pointsForDrawing = mutableListOf<CirclePoint>()
        var nCorrect = 0
        for(question in 0 until  numOfQuestions)
        {
            val question_opts = mutableListOf<Rect>()
            for(opt in 0 until 4)
            {
                question_opts.add(Rect((opt*colBox).toInt(),(question*rowBox).toInt(),rowBox.toInt(),rowBox.toInt()))
                val opt_box = thresh.clone()
                GradeUtils2025KHTN10.matToBitmap(opt_box)
                opt_box.release()
                println("Dung")
            }
            // A result of -1 or -2 is treated as having no usable selection: the selected text is
            // blank and the question counts as wrong.
            val optSelected = GradeUtils2025KHTN10.checkFillQMP1(question_opts, thresh)
            val selectedAnswerText:String
            val isTrueAnswer:Boolean
            isTrueAnswer = if(optSelected == -1||optSelected==-2){
                isAnswerMap[question] = optSelected
                selectedAnswerText = ""
                false
            }else{
                isAnswerMap[question] = optSelected
                selectedAnswerText = optSelected.toString()
                // A question with no key entry is never counted correct.
                val correctAnswer = correctAnswerMap[question]
                if(correctAnswer!=null)
                {
                    if(isAnswerMap[question] == correctAnswer)
                    {
                        nCorrect++
                        true
                    }else{
                        false
                    }
                }else{
                    false
                }
            }
            // The stored index is absolute and 1-based; with startQuestion=4, question 0 becomes
            // 5.
            val questionIndex = question+startQuestion+1
            selectedAnswers.add(SelectedAnswer(selectedAnswerText,questionIndex))
            answers.add(Answer(isTrueAnswer,questionIndex))
        }
        // Builds the markers. A green marker goes on the chosen cell when the choice is correct. A
        // red marker goes on the key's cell when the choice is wrong. A yellow marker goes on the
        // key's cell for -1/-2. Adding startX/startY moves the centers from crop coordinates into
        // the full warped image; for startX=187, option 2, colBox=125 and rowBox=25,
        // x=187+250+12.5.
        for(question in 0 until  numOfQuestions)
        {
            for(opt in 0 until 4)
            {
                if(isAnswerMap[question]!=null && isAnswerMap[question] == opt)
                {
                    if(correctAnswerMap[question]==opt)
                    {
                        val center = Point(
                            startX.toInt()+opt*colBox + rowBox/2,
                            startY.toInt()+question*rowBox + rowBox/2
                        )
                        pointsForDrawing.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Green"))

                    }else{
                            if(correctAnswerMap[question] != null)
                            {
                                val center = Point(
                                    startX.toInt()+correctAnswerMap[question]!!*colBox + rowBox/2,
                                    startY.toInt()+question*rowBox + rowBox/2
                                )
                                pointsForDrawing.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Red"))
                            }
                    }
                }
            }
            if((isAnswerMap[question]==-1|| isAnswerMap[question]==-2))
            {
                if(correctAnswerMap[question] != null )
                {
                    val center = Point(
                        startX.toInt()+correctAnswerMap[question]!!*colBox + rowBox/2,
                        startY.toInt()+question*rowBox + rowBox/2
                    )
                    pointsForDrawing.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                }

            }
        }
        GradeUtils2025KHTN10.matToBitmap(thresh)
        // The score is linear in the correct count, e.g. 6 correct at 0.25 each gives 1.5.
        val score = nCorrect*scorePerOneP1
        val originalImagePoints = convertCirclePointsToOriginalImageSpace(pointsForDrawing,m)
        println("[INFO] score: ${String.format("%.2f", score)}%")
        return ProcessAnswerResultPart1(
            processedImage = image,
            correct = nCorrect,
            score = score,
            transformedPoints = originalImagePoints,
            questionAnswerList = answers,
            questionSelectedAnswerList = selectedAnswers
        )
    }
    /**
     * Slices the key list to the questions of this block and re-keys them from 0. With start=10
     * and num=8, elements 10..17 become keys 0..7. A shorter list yields fewer keys, and those
     * questions get no key entry.
     */
    private fun convertKeyP1ListToMap(
        keyP1s: List<KeyP1>,
        start: Int,
        num: Int
    ): Map<Int, Int> {
        return keyP1s
            .drop(start)   // bỏ qua các phần tử đầu
            .take(num)     // lấy num phần tử tiếp theo
            .mapIndexed { index, item ->
                index to item.answer
            }
            .toMap()
    }
    /**
     * Inverts the original-to-warped perspective matrix and sends each marker back through it one
     * point at a time. The coordinates are truncated to Int and the colour is kept.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,   // tọa độ trong ảnh warped
        transformMatrix: Mat?             // matrix dùng để warp (original -> warped)
    ): List<CirclePoint> {
        // 1. Tính ma trận nghịch đảo
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        // 2. Chuyển mỗi điểm về ảnh gốc, giữ nguyên color
        val convertedPoints = mutableListOf<CirclePoint>()

        for (cp in circlePoints) {
            val srcPoint = MatOfPoint2f(Point(cp.x.toDouble(), cp.y.toDouble()))
            val dstPoint = MatOfPoint2f()

            Core.perspectiveTransform(srcPoint, dstPoint, inverseMatrix)

            val newPoint = dstPoint.toArray()[0]

            convertedPoints.add(
                CirclePoint(
                    x = newPoint.x.toInt(),
                    y = newPoint.y.toInt(),
                    color = cp.color // <-- giữ nguyên màu
                )
            )
        }

        return convertedPoints
    }

}
