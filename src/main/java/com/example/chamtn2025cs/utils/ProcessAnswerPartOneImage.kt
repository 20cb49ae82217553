/*
 * Grades one block of four-choice questions from a sheet photo. The photo is straightened with
 * PerspectiveTransformPaper and thresholded, then overlaid with bubble boxes scaled from a 241.27
 * by 338.83 reference layout, and GradeUtils.checkFillQMP1 picks the marked box per question. Each
 * pick is checked against this block's slice of the answer key to count the score and build
 * per-question results. Colour-coded markers placed in warped coordinates are then mapped back
 * onto the original photo through the inverse warp matrix.
 */
package com.example.chamtn2025cs.utils

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImage {
    fun processAnswerPartOneImage(
        image: Mat,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double
    ): ProcessAnswerResultPart1 {
        GradeUtils.matToBitmap(image)
        val paper = PerspectiveTransformPaper()
        val correctedImage = paper.getPerspectiveTransformPaper(image).warpedImage
        
        GradeUtils.matToBitmap(correctedImage)
        val thresh = GradeUtils.createThresh(correctedImage)

        GradeUtils.matToBitmap(thresh)

        val numChoices = 4

        val h = correctedImage.height()
        val w = correctedImage.width()

        val hpn = 338.83
        val wpn = 241.27
        // These scale reference-layout units to warped pixels: a warped width of 482.54 gives wrc
        // = 2, so startX = 126.2.
        val hrc = h / hpn
        val wrc = w / wpn

        val startX = 63.1 * wrc
        val startY = 50.86 * hrc

        val bubbleWidth = 15.5 * wrc
        val bubbleHeight = 15.5 * wrc

        // Choice centres spread over three gaps from startX to 29.6 units before the right edge,
        // so with wrc = 2 the gap is (482.54 - 59.2 - 126.2) / 3 = 99.05. Rows spread over nine
        // gaps from startY to 20.54 units above the bottom, making a ten-row grid.
        val dxChoice = (w - 29.6 * wrc - startX) / (numChoices - 1)
        val dyQuestion = (h - 20.54 * hrc - startY) / 9


        val correctAnswersMap = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)

        val studentAnswers = mutableMapOf<Int, Int>()

        //this step we will classify the answer of student
        val listResultIntern = mutableListOf<Answer>()
        val allStudentAnswerP1 = mutableListOf<SelectedAnswer>()
        var score = 0

        val allBoxesForDrawingList = mutableListOf<CirclePoint>()

        for (questionIndex in 0 until numOfQuestions) {
            val questionChoices = mutableListOf<Rect>()
            for (choiceIndex in 0 until numChoices) {
                // Each box is the bubble centred on its grid point plus a 4-pixel margin per side,
                // hence the -4 offset and the +8 size.
                val x1 = (startX - bubbleWidth / 2 - 4 + choiceIndex * dxChoice).toInt()
                val y1 = (startY - bubbleHeight / 2 - 4 + questionIndex * dyQuestion).toInt()

                GradeUtils.matToBitmap(thresh)

                val roi = Rect(
                    x1,
                    y1,
                    (bubbleWidth + 8).toInt(),
                    (bubbleHeight + 8).toInt()
                )
                questionChoices.add(roi)
            }

            // Both -1 and -2 are treated below as no usable mark; any other value is the chosen
            // choice index.
            val studentAnswerIndex = GradeUtils.checkFillQMP1(questionChoices, thresh)

            //detect correct answer
            var result = ""
            var correct = false

            if (studentAnswerIndex != -1 && studentAnswerIndex != -2) {
                studentAnswers[questionIndex] = studentAnswerIndex
                result = "${studentAnswerIndex}"
                val correctAnswerIndex = correctAnswersMap[questionIndex]

                // A question with no key entry counts as wrong even when a bubble is marked.
                correct = if (correctAnswerIndex != null) {
                    val isCorrect = studentAnswers[questionIndex] == correctAnswerIndex

                    if (isCorrect) {
                        score++
                    }
                    isCorrect
                } else {
                    false
                }
            } else {
                studentAnswers[questionIndex] = studentAnswerIndex
            }
            // result = student answer, index = question number, is_correct = is correct or not
            val sa = SelectedAnswer(result, startQuestion + 1 + questionIndex)
            allStudentAnswerP1.add(sa)
            val selctedAns = Answer(correct = correct, questionNumber = startQuestion + 1 + questionIndex)
            listResultIntern.add(selctedAns)
        }

        //drawing now
        for (questionIndex in 0 until numOfQuestions) {
            for (choiceIndex in 0 until numChoices) {
                val xc = choiceIndex * dxChoice
                val yq = questionIndex * dyQuestion
                val studentChoice = Point(xc + startX, yq + startY)
                //draw student choice if student choose
                if (studentAnswers[questionIndex] == choiceIndex &&
                    correctAnswersMap[questionIndex] == choiceIndex
                ) {
                    val centerStudentPoint = studentChoice
                    allBoxesForDrawingList.add(CirclePoint(centerStudentPoint.x.toInt(), centerStudentPoint.y.toInt(), "Green"))
                } else if (studentAnswers[questionIndex] == choiceIndex) {
                    val trueChoice = correctAnswersMap[questionIndex]
                    if (trueChoice != choiceIndex && trueChoice != null) {
                        val truePoint = Point(startX + trueChoice * dxChoice, yq + startY)

                        val centerTruePoint = truePoint
                        allBoxesForDrawingList.add(CirclePoint(centerTruePoint.x.toInt(), centerTruePoint.y.toInt(),"Red"))
                    }
                }
            }

            //draw not choice
            if (studentAnswers[questionIndex] == -1 || studentAnswers[questionIndex] == -2) {
                // Unanswered questions get a yellow marker at the key's choice, and nothing is
                // drawn when there is no key entry.
                val correctAnswerIndex = correctAnswersMap[questionIndex] ?: continue

                val centerPossiblePoint = Point(
                    startX + correctAnswerIndex * dxChoice,
                    startY + questionIndex * dyQuestion
                )
                allBoxesForDrawingList.add(CirclePoint(centerPossiblePoint.x.toInt(), centerPossiblePoint.y.toInt(),"Yellow"))
            }
        }


        //give the result, image collect all boxes, score, result box with state
        val matWarpMatix = paper.getPerspectiveTransformPaper(image).transformMatrix

        val inverseMatrix = Mat()
        // Markers were computed in warped-image coordinates, and the inverse warp matrix maps each
        // one back onto the original photo.
        Core.invert(matWarpMatix, inverseMatrix, Core.DECOMP_LU)

        val allBoxesForTransformListCirlePoint = mutableListOf<CirclePoint>()
        // map each point from the warped image back to the original image
        for (point in allBoxesForDrawingList) {
            val point2f = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val resultMat = MatOfPoint2f()
            Core.perspectiveTransform(point2f, resultMat, inverseMatrix)

            val rectPoint = resultMat.toArray()[0]
            allBoxesForTransformListCirlePoint.add(
                CirclePoint(
                    rectPoint.x.toInt(),
                    rectPoint.y.toInt(),
                    point.color
                )
            )
        }

        var realScore = correctedImage

        // Seven correct answers at 0.25 each give 1.75.
        val scorePart1 = score * scorePerOneP1

        GradeUtils.matToBitmap(correctedImage)
        correctedImage.release()


        println("[INFO] score: ${String.format("%.2f", scorePart1)}%")

        return ProcessAnswerResultPart1(
            realScore,
            score,
            scorePart1,
            allBoxesForTransformListCirlePoint,
            listResultIntern,
            allStudentAnswerP1,
        )
    }

    /**
     * This takes this block's key entries: with start 10 and num 10, entries 10 to 19 become map
     * keys 0 to 9, and a shorter key list simply yields fewer entries.
     */
    private fun convertKeyP1ListToMap(keyP1s: List<KeyP1>, start: Int, num: Int): Map<Int, Int>  {
        // drop first <start> then take <num>
        return keyP1s.drop(start).take(num).mapIndexed { index, keyP1 -> index to keyP1.answer }.toMap()
    }
}
