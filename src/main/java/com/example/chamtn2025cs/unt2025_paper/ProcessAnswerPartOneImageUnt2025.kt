package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

/**
 * Process the answer part one image bubble sheet
 */
class ProcessAnswerPartOneImageUnt2025 {
    /**
     * Process the answer part one image bubble sheet
     *
     * @param image the warped image to process (Mat)
     * @param transformMatrix the perspective transform used to warp the image
     * @param keyP1s the answer keys of part one
     * @param startQuestion the index of the first question in this region
     * @param numOfQuestions the number of questions in this region
     * @param scorePerOneP1 the score of one correct answer
     */
    fun processAnswerPartOneImage(image: Mat, transformMatrix: Mat?, keyP1s: List<KeyP1>, startQuestion: Int, numOfQuestions: Int, scorePerOneP1: Double): ProcessAnswerResultPart1 {
        // convert the image to bitmap
        GradeUtilsUnt2025.matToBitmap(image)
        // create ROI rectangle
        var leftRatio = 0.10867637084572442
        // The column ratios are fractions of the warped width; the block starting at question 30
        // has its own horizontal bounds.
        var rightRatio = 0.18839672353524287
        if (startQuestion == 30) {
            leftRatio = 0.12929054683135743
            rightRatio = 0.03444851343802371
        }
        val topRatio = 0.037033333333333335
        val bottomRatio = 0.22219999999999998
        val leftOffset = image.width() * leftRatio
        val rightOffset = image.width() * rightRatio
        val topOffset = image.height() * topRatio
        val bottomOffset = image.height() * bottomRatio
        // The answer region is what is left after cutting the offsets from each side; the offsets
        // are reused later to place circle points in full-image coordinates.
        val regionWidth = image.width() - leftOffset - rightOffset
        val regionHeight = image.height() - topOffset - bottomOffset
        val rectROI = Rect(leftOffset.toInt(), topOffset.toInt(), regionWidth.toInt(), regionHeight.toInt())
        val roi = image.submat(rectROI)

        // create threshold image
        val threshImage = GradeUtilsUnt2025.createThresh(roi)
        GradeUtilsUnt2025.matToBitmap(threshImage)

        // the region has 10 rows
        // each row has 4 columns (A, B, C, D)
        val rowHeight = threshImage.height() / 10.0
        // width of one cell in the roi
        val columnWidth = (threshImage.width() - rowHeight) / 3

        // create map of answers
        val answerKey = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)
        // create map of my answers
        val listAnswers: MutableMap<Int, Int> = mutableMapOf()
        
        // initialize an empty list to store answers and selected answers
        val answers: MutableList<Answer> = mutableListOf()
        // initialize an empty list to store selected answers
        val selectedAnswers: MutableList<SelectedAnswer> = mutableListOf()

        // number of correct answers
        var correct = 0
        // create a list of points to draw the circle
        val listCirclePoints = mutableListOf<CirclePoint>()
        for (q in 0 until numOfQuestions) {
            var l = 0

            // create a list of rectangles for each question
            val cnts = mutableListOf<Rect>()

            // this loop is used to find the answer checkbox
            for (col in 0 until 4) {
                // Define the rectangle for the cell
                val x = (0 + l * columnWidth).toInt()
                // Rows are stacked from the ROI top with no gap; more than 10 questions would
                // index past the region height.
                val y = (0 + q * rowHeight).toInt()
                val width = rowHeight.toInt()
                val height = rowHeight.toInt()

                // Create the rectangle for the ROI
                val roiRectangle = Rect(x, y, width, height)
                cnts.add(roiRectangle)

                // This clone is only used for a bitmap conversion and never affects the result.
                val debugImage = threshImage.clone()
                GradeUtilsUnt2025.matToBitmap(debugImage)
                debugImage.release()

                l += 1
                println("Dung")
            }
            // A returned index of 0..3 is the chosen column; -1 and -2 mark empty and multiple
            // marks and never count as correct.
            val answerIndex = GradeUtilsUnt2025.checkFillQMP1(cnts, threshImage)
            val fillAnswerResult: String
            var isCorrect: Boolean
            when(answerIndex) {
                // empty or double question answer cases
                -1, -2 -> {
                    fillAnswerResult = ""
                    isCorrect = false
                    listAnswers[q] = answerIndex
                }

                // regular case (not empty, not double question answer)
                else -> {
                    listAnswers[q] = answerIndex
                    fillAnswerResult = answerIndex.toString()
                    // A question with no key entry is always scored wrong.
                    isCorrect =
                        answerKey[q] != null && listAnswers[q] == answerKey[q]

                    // increase the correct answer if the answer is correct
                    if (isCorrect) correct += 1
                }
            }

            // The displayed question number is 1-based and offset by the block's start.
            val questionIndex = startQuestion + q + 1
            // take the answer of the selected list
            selectedAnswers.add(SelectedAnswer(fillAnswerResult, questionIndex))
            answers.add(Answer(isCorrect, questionIndex))
        }
        // circle points on question row
        for(q in 0 until numOfQuestions) {
            for (col in 0 until 4) {
                // A correct pick is marked green on the picked cell.
                if(listAnswers[q] == col && answerKey[q] == col) {
                    val green = "Green"
                    val point = Point(leftOffset + col * columnWidth + rowHeight / 2, topOffset + q * rowHeight + rowHeight / 2)
                    listCirclePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), green))

                } else if(listAnswers[q] == col && answerKey[q] != col) {
                    val keyIndex = answerKey[q]
                    if (keyIndex != null) {
                        val red = "Red"
                        val point = Point(leftOffset + keyIndex * columnWidth + rowHeight / 2, topOffset + q * rowHeight + rowHeight / 2)
                        listCirclePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), red))
                    }
                }
            }
            // Blank or multiple answers get a yellow mark on the key's cell.
            if (listAnswers[q] == -1 || listAnswers[q] == -2) {
                val keyIndex = answerKey[q]
                if (keyIndex != null) {
                    val yellow = "Yellow"
                    val point = Point(leftOffset + keyIndex * columnWidth + rowHeight / 2, topOffset + q * rowHeight + rowHeight / 2)
                    listCirclePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), yellow))
                }
            }
        }
        GradeUtilsUnt2025.matToBitmap(threshImage)

        // Score is the raw count times the per-question weight.
        val score = correct * scorePerOneP1

        val listCirclePointsOnTheOriginalImage = convertCirclePointsToOriginalImageSpace(
            circlePoints = listCirclePoints,
            transformMatrix = transformMatrix
        )

        // format the score to 2 decimal places
        val resultScore = String.format("%.2f", score)
        println("[INFO] score: $resultScore%")
        
        // return the result (image, correct, score, circle points, answers, selected answers)
        return ProcessAnswerResultPart1(
            processedImage = image,
            correct = correct,
            score = score,
            transformedPoints = listCirclePointsOnTheOriginalImage,
            questionAnswerList = answers,
            questionSelectedAnswerList = selectedAnswers
        )
    }

    // Convert KeyP1 list to Map<question index, answerIndex>
    private fun convertKeyP1ListToMap(
        keyP1s: List<KeyP1>,
        start: Int,
        numOfQuestions: Int
    ): Map<Int, Int> {
        // The key list is positional: entry start+i is the key for row i, so the list must be
        // ordered by question.
        return keyP1s
            .drop(start)              // skip first `start` items
            .take(numOfQuestions)     // take next `numOfQuestions`
            .mapIndexed { index, key -> index to key.answer }  // map to (index, answer)
            .toMap()                  // convert to Map<Int, Int>
    }

    // Hàm chuyển đổi tọa độ từ hệ quy chiếu ảnh đã CẮT N VẼ về ảnh GỐC
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // apply the inverse matrix to map points from the warped image back to the original image
        val inverseMatrix = Mat()
        // transformMatrix must be a non-null invertible 3x3 matrix for the mapping back to make
        // sense.
        Core.invert(transformMatrix, inverseMatrix)

        val originalPoints = circlePoints.map { cp ->
            val s = MatOfPoint2f(Point(cp.x.toDouble(), cp.y.toDouble()))
            val d = MatOfPoint2f()
            Core.perspectiveTransform(s, d, inverseMatrix)
            CirclePoint(
                x = d.toArray()[0].x.toInt(),
                y = d.toArray()[0].y.toInt(),
                color = cp.color
            )
        }

        return originalPoints
    }
    
}
