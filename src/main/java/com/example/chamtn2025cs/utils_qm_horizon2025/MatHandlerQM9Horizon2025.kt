/*
 * Grades one photographed answer sheet held in an OpenCV Mat and returns an AnswerSheetResult, or
 * null when no key matches the quiz code read from the sheet. matProcess asks for the centres of
 * eleven anchor marks and crops the quiz-code, student-code and up to four part-one regions
 * between adjacent anchors. It then reads each region with its own processor. The marked points
 * from every processor are mapped through one converter and collected in a single list, which is
 * drawn onto the original image together with the part-one totals. Part-one answer lists are built
 * in block order and are rearranged before being packed into the result only when the form check
 * reports part-two questions.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import android.content.Context

import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.other_utils.ArrangeQuestionAnswer
import com.example.chamtn2025cs.other_utils.CheckForm

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Holds the context used to reach KeyCodeDB and ScoreDB. It also holds the quiz whose question
 * counts, per-question scores, hasStdCode flag and form drive every step of matProcess.
 */
class MatHandlerQM9Horizon2025(
    private val context: Context,
    private val quiz: Quiz
) {
    /**
     * The only null return is the key check below. Every other path reaches the final result, so a
     * quiz with no part-one key still yields a result whose counts and scores stay zero.
     */
    fun matProcess(mat: Mat) : AnswerSheetResult? {
        // Hiển thị Mat
        val displayImage = GradeUtilsQMHorizon2025.matToBitmap(mat)
        // Lấy điểm neo
        val positionPoints = PositionPointsDataQM9Horizon2025()
        // Anchors 1 to 6 share y 381 in the top row, and anchors 7 to 11 share y 1020 in the lower
        // row. The lower x values repeat those of anchors 2 to 6, so each lower anchor sits under
        // a top one, and adjacent columns bound the regions cropped below.
        val p1 = positionPoints.getCenter(mat, AnchorPoint(1, 91.0, 381.0))
        val p2 = positionPoints.getCenter(mat, AnchorPoint(2, 401.0, 381.0))
        val p3 = positionPoints.getCenter(mat, AnchorPoint(3, 905.0, 381.0))
        val p4 = positionPoints.getCenter(mat, AnchorPoint(4, 1235.0, 381.0))
        val p5 = positionPoints.getCenter(mat, AnchorPoint(5, 1564.0, 381.0))
        val p6 = positionPoints.getCenter(mat, AnchorPoint(6, 1894.0, 381.0))
        val p7 = positionPoints.getCenter(mat, AnchorPoint(7, 401.0, 1020.0))
        val p8 = positionPoints.getCenter(mat, AnchorPoint(8, 905.0, 1020.0))
        val p9 = positionPoints.getCenter(mat, AnchorPoint(9, 1235.0, 1020.0))
        val p10 = positionPoints.getCenter(mat, AnchorPoint(10, 1564.0, 1020.0))
        val p11 = positionPoints.getCenter(mat, AnchorPoint(11, 1894.0, 1020.0))
        // Tách các phần chính
        val separateSubImageQMHorizon2025 = SeparateSubImageQM9Horizon2025()
        // The quiz-code crop is given three anchors only: 1 and 2 from the top row, and 7, which
        // sits under anchor 2.
        val cropResultQuizCode = separateSubImageQMHorizon2025.cropQuizCodeImage2025(
            mat, p1, p2,p7)
        val warpedQuizCode = cropResultQuizCode.warpedImage
        val transformMat = cropResultQuizCode.transformMatrix
        val displayQuizCodeImage = GradeUtilsQMHorizon2025.matToBitmap(warpedQuizCode)
        // The student-code region lies between the columns of anchors 2 and 3. Its corners are
        // passed top row left to right (2, 3), then lower row right to left (8, 7), and blocks 1
        // to 3 of part one use the same order. It is cropped whatever hasStdCode is, but it is
        // read only when that flag is 1.
        val cropResultStudentCode = separateSubImageQMHorizon2025.cropStudentCodeImage2025(
            mat, p2, p3, p8,p7)
        val warpedStdCode = cropResultStudentCode.warpedImage
        val transformMatStdCode = cropResultStudentCode.transformMatrix
        // Xử lí Quiz Code
        var quizCode = ""
        // Both codes start empty, and stdCode stays empty unless quiz.hasStdCode is 1.
        var stdCode = ""
        // This same zero point is the second argument of every transformPointsToLargeImage call
        // below, for the quiz code, the student code and each part-one block.
        val transformMatPointQuizCode = Point(0.0, 0.0)
        val processQuizCodeImageQM= ProcessQuizCodeImageQM9Horizon2025()
        val processStudentCodeImageQMHorizon2025 = ProcessStudentCodeImageQM9Horizon2025()
        val processAnswerPart2Image = ProcessAnswerPartTwoImageQM8Horizon2025()
        val processAnswerPart3Image = ProcessAnswerPartThreeImageQM6Horizon2025()
        // The warped quiz-code image and its crop matrix go in. The result string becomes
        // quizCode, and the transformedPoints feed the overlay list.
        val quizCodeProcessResult = processQuizCodeImageQM.processQuizCodeImage2025(
            warpedQuizCode,
            transformMat
        )
        // Hiện point trên hình lớn
        val allPoints = mutableListOf<CirclePoint>()
        // Add điểm tô trên “Quiz Code” vào tổng điểm tô trên hình lớn ban đầu
        val pointQuizCodeTransformMat = quizCodeProcessResult.transformedPoints
        // One converter instance is reused for the points of every region read in this call.
        val transformPointsToLargeImage = TransformPointsToLargeImageQM6Horizon2025()
        val finalQuizCodePoints = transformPointsToLargeImage.transformPointsToLargeImage(
            pointQuizCodeTransformMat,
            transformMatPointQuizCode
        )
        // allPoints grows in reading order: quiz code first, then the student code if it was read,
        // then part-one blocks 1 to 4. The whole list is drawn in a single call after grading.
        allPoints.addAll(finalQuizCodePoints)
        // Lấy mã đề
        quizCode = quizCodeProcessResult.result
        // Xử lí Student Code
        if (quiz.hasStdCode == 1) {
            val displayStudentCodeImage = GradeUtilsQMHorizon2025.matToBitmap(warpedStdCode)
            val studentCodeProcessResult = processStudentCodeImageQMHorizon2025.processStudentCodeImage(
                warpedStdCode,
                transformMatStdCode
            )
            stdCode = studentCodeProcessResult.result
            val pointStdCodeTranformMat = studentCodeProcessResult.transformedPoints
            val finalStudentCodePoints = transformPointsToLargeImage.transformPointsToLargeImage(
                pointStdCodeTranformMat,
                transformMatPointQuizCode
            )
            allPoints.addAll(finalStudentCodePoints)
        }
        // Xử lí đáp án
        val keyCodeDB = KeyCodeDB.getInstance(context)
        // The key is looked up by quiz id and the quiz code just read, so the quiz code must be
        // read before this point. A misread code that matches no stored key ends grading here.
        val key = keyCodeDB.getKeyByCode(quiz.id, quizCode)
        // Returning here skips scoring, drawing and result building, so the caller receives
        // neither an image nor the student code for this sheet.
        if (key.isNullOrEmpty()) return null
        val scoreDB = ScoreDB.getInstance(context)
        var correctP1 = 0
        var scoreP1 = 0.0
        var correctP2 = 0
        var scoreP2 = 0.0
        // This is the number of ten-question blocks, rounded up. For example, 25 questions give 24
        // / 10 + 1 = 3 blocks and 40 give 4. A count of 0 gives 1, because Kotlin truncates -1 /
        // 10 to 0, and block 1 is then asked for 0 questions.
        val numPart1 = (quiz.numberOfQuestionPart1 - 1) / 10 + 1
        // This uses integer division, so 8 part-two items give 2 and a remainder below 4 is
        // dropped.
        val numPart2 = quiz.numberOfQuestionPart2 / 4
        val numPart3 = quiz.numberOfQuestionPart3
        val p21Score = quiz.scorePerOnePart21
        val p22Score = quiz.scorePerOnePart22
        val p23Score = quiz.scorePerOnePart23
        val p24Score = quiz.scorePerOnePart24
        val p3Score = quiz.scorePerOnePart3
        // The same per-question score is passed to every part-one block.
        val p1ScorePerQuestion = quiz.scorePerOnePart1
        val p2ScoreMap = mapOf(
            1 to p21Score,
            2 to p22Score,
            3 to p23Score,
            4 to p24Score
        )
        // Both lists are filled block by block in part-one order. At the end they are either
        // copied and rearranged or placed into the result as they are.
        val planAnswerPart1 = mutableListOf<Answer>()
        val planSelectedAnswerPart1 = mutableListOf<SelectedAnswer>()
        val wrongsList = mutableListOf<String>()
        val detailsList = mutableListOf<String>()
        val percent = 0.0
        val drawPointOnLargeImageQMHorizon2025 = DrawPointOnLargeImageQM6Horizon2025()
        //1
        if (!key.isNullOrEmpty()) {
            // These are the part-one key rows for this quiz id and key, fetched with part number 1
            // as KeyP1. When none come back, no part-one block is cropped or read, and correctP1
            // and scoreP1 stay zero.
            val keyP1 = scoreDB.getKey(quiz.id, key, 1, KeyP1::class.java)
            if (!keyP1.isNullOrEmpty()) {
                // Each pass handles one block of up to ten questions, and the when has branches
                // for blocks 1 to 4.
                for (part in 1..numPart1) {
                    when (part) {
                        // Block 1 covers questions 1 to 10 and lies between anchor columns 3 and 4
                        // (anchors 3, 4, 9, 8). Its question count is the smaller of the part-one
                        // count and 10, so 7 questions give 7 and 25 give 10.
                        1 -> {
                            // Tách hình từ điểm góc
                            val cropResultPart1_1_10Image = separateSubImageQMHorizon2025.cropPartOne_1_10Image(
                                mat, p3, p4, p9, p8)
                            val warpedPart1_1_10Image = cropResultPart1_1_10Image.warpedImage
                            val transformMatPart1_1_10Image = cropResultPart1_1_10Image.transformMatrix
                            val displayPart1_1_10Image = GradeUtilsQMHorizon2025.matToBitmap(warpedPart1_1_10Image)
                            // Xử lí point
                            val numberOfQuestion =
                                if (quiz.numberOfQuestionPart1!! + 0 < 10) quiz.numberOfQuestionPart1!! + 0 else 10
                            // The offset passed below is 0 here and 10, 20 and 30 in later blocks,
                            // matching the number of questions in the blocks before it.
                            val processAnswerPart1ResultImg = ProcessAnswerPartOneImageQM9Horizon2025()
                            val processAnswerPart1ImageResult =
                                processAnswerPart1ResultImg.processAnswerPartOneImage(
                                    warpedPart1_1_10Image,
                                    transformMatPart1_1_10Image,
                                    keyP1,
                                    0,
                                    numberOfQuestion,
                                    p1ScorePerQuestion
                                )

                            // Block results are added into the running part-one counters, so
                            // correctP1 and scoreP1 end as totals over every block read.
                            correctP1 += processAnswerPart1ImageResult.correct
                            scoreP1 += processAnswerPart1ImageResult.score
                            planAnswerPart1.addAll(processAnswerPart1ImageResult.questionAnswerList)
                            planSelectedAnswerPart1.addAll(processAnswerPart1ImageResult.questionSelectedAnswerList)
                            val transformMatPointPart1Image = processAnswerPart1ImageResult.transformedPoints
                            val finalTransformPointsAnswerPart1Image =
                                transformPointsToLargeImage.transformPointsToLargeImage(
                                    transformMatPointPart1Image,
                                    transformMatPointQuizCode
                                )
                            allPoints.addAll(finalTransformPointsAnswerPart1Image)
                        }
                        // Block 2 lies between anchor columns 4 and 5 (anchors 4, 5, 10, 9). With
                        // 25 questions it computes 25 - 10 = 15, which is capped at 10, starting
                        // from offset 10.
                        2 -> {

                            val cropResultPart1_11_20Image = separateSubImageQMHorizon2025.cropPartOne_11_20Image(
                                mat, p4, p5, p10,p9)
                            val warpedPart1_11_20Image = cropResultPart1_11_20Image.warpedImage
                            val transformMatPart1_11_20Image = cropResultPart1_11_20Image.transformMatrix
                            val displayPart1_11_20Image = GradeUtilsQMHorizon2025.matToBitmap(warpedPart1_11_20Image)
                            // Xử lí point
                            val numberOfQuestion =
                                if (quiz.numberOfQuestionPart1!! - 10 < 10) quiz.numberOfQuestionPart1!! - 10 else 10
                            val processAnswerPart1ResultImg = ProcessAnswerPartOneImageQM9Horizon2025()
                            val processAnswerPart1ImageResult =
                                processAnswerPart1ResultImg.processAnswerPartOneImage(
                                    warpedPart1_11_20Image,
                                    transformMatPart1_11_20Image,
                                    keyP1,
                                    10,
                                    numberOfQuestion,
                                    p1ScorePerQuestion
                                )
                            correctP1 += processAnswerPart1ImageResult.correct
                            scoreP1 += processAnswerPart1ImageResult.score
                            planAnswerPart1.addAll(processAnswerPart1ImageResult.questionAnswerList)
                            planSelectedAnswerPart1.addAll(processAnswerPart1ImageResult.questionSelectedAnswerList)
                            val transformMatPointPart1Image = processAnswerPart1ImageResult.transformedPoints
                            val finalTransformPointsAnswerPart1Image =
                                transformPointsToLargeImage.transformPointsToLargeImage(
                                    transformMatPointPart1Image,
                                    transformMatPointQuizCode
                                )
                            allPoints.addAll(finalTransformPointsAnswerPart1Image)
                        }
                        // Block 3 uses anchors 5, 6, 11 and 10. With 25 questions it reads 25 - 20
                        // = 5 questions starting at offset 20.
                        3 -> {

                            val cropResultPart1_21_30Image = separateSubImageQMHorizon2025.cropPartOne_21_30Image(
                                mat, p5, p6, p11,p10)
                            val warpedPart1_21_30Image = cropResultPart1_21_30Image.warpedImage
                            val transformMatPart1_21_30Image = cropResultPart1_21_30Image.transformMatrix
                            val displayPart1_21_30Image = GradeUtilsQMHorizon2025.matToBitmap(warpedPart1_21_30Image)
                            // Xử lí point
                            val numberOfQuestion =
                                if (quiz.numberOfQuestionPart1!! - 20 < 10) quiz.numberOfQuestionPart1!! - 20 else 10
                            val processAnswerPart1ResultImg = ProcessAnswerPartOneImageQM9Horizon2025()
                            val processAnswerPart1ImageResult =
                                processAnswerPart1ResultImg.processAnswerPartOneImage(
                                    warpedPart1_21_30Image,
                                    transformMatPart1_21_30Image,
                                    keyP1,
                                    20,
                                    numberOfQuestion,
                                    p1ScorePerQuestion
                                )
                            correctP1 += processAnswerPart1ImageResult.correct
                            scoreP1 += processAnswerPart1ImageResult.score
                            planAnswerPart1.addAll(processAnswerPart1ImageResult.questionAnswerList)
                            planSelectedAnswerPart1.addAll(processAnswerPart1ImageResult.questionSelectedAnswerList)
                            val transformMatPointPart1Image = processAnswerPart1ImageResult.transformedPoints
                            val finalTransformPointsAnswerPart1Image =
                                transformPointsToLargeImage.transformPointsToLargeImage(
                                    transformMatPointPart1Image,
                                    transformMatPointQuizCode
                                )
                            allPoints.addAll(finalTransformPointsAnswerPart1Image)
                        }
                        // Block 4 is the rightmost column, and its crop receives only anchors 6
                        // and 11, the rightmost top and lower anchors.
                        4 -> {

                            val cropResultPart1_31_40Image = separateSubImageQMHorizon2025.cropPartOne_31_40Image(
                                mat, p6, p11)
                            val warpedPart1_31_40Image = cropResultPart1_31_40Image.warpedImage
                            val transformMatPart1_31_40Image = cropResultPart1_31_40Image.transformMatrix
                            val displayPart1_31_40Image = GradeUtilsQMHorizon2025.matToBitmap(warpedPart1_31_40Image)
                            // Xử lí point
                            val numberOfQuestion =
                                if (quiz.numberOfQuestionPart1!! - 30 < 10) quiz.numberOfQuestionPart1!! - 30 else 10
                            // With 40 questions this block reads 40 - 30 = 10 starting at offset
                            // 30. With 35 questions it reads 5.
                            val processAnswerPart1ResultImg = ProcessAnswerPartOneImageQM9Horizon2025()
                            val processAnswerPart1ImageResult =
                                processAnswerPart1ResultImg.processAnswerPartOneImage(
                                    warpedPart1_31_40Image,
                                    transformMatPart1_31_40Image,
                                    keyP1,
                                    30,
                                    numberOfQuestion,
                                    p1ScorePerQuestion
                                )
                            correctP1 += processAnswerPart1ImageResult.correct
                            scoreP1 += processAnswerPart1ImageResult.score
                            planAnswerPart1.addAll(processAnswerPart1ImageResult.questionAnswerList)
                            planSelectedAnswerPart1.addAll(processAnswerPart1ImageResult.questionSelectedAnswerList)
                            val transformMatPointPart1Image = processAnswerPart1ImageResult.transformedPoints
                            val finalTransformPointsAnswerPart1Image =
                                transformPointsToLargeImage.transformPointsToLargeImage(
                                    transformMatPointPart1Image,
                                    transformMatPointQuizCode
                                )
                            allPoints.addAll(finalTransformPointsAnswerPart1Image)

                        }
                    }
                }
            }
        }
        //2
        if (!key.isNullOrEmpty()) {
            val keyP2 = scoreDB.getKey(quiz.id, key, 2, KeyP2::class.java)
            if (!keyP2.isNullOrEmpty()) {
                // Phần 2 chưa được chấm
                for (part2 in 1..numPart2) {
                    when (part2) {
                        1 -> {

                        }
                        2 -> {

                        }
                        3 -> {

                        }
                        4 -> {

                        }
                    }
                }
            }
        }

        //3
        if (!key.isNullOrEmpty()) {
            val keyP3 = scoreDB.getKey(quiz.id, key, 3, KeyP3::class.java)
            if (!keyP3.isNullOrEmpty()) {
                // Phần 3 chưa được chấm
                for (q3 in 1..numPart3) {
                }
            }
        }

        // Vẽ point lên hình lớn
        val displayImg = drawPointOnLargeImageQMHorizon2025.drawPointOnLargeImage(
            mat, // sử dụng ảnh hiện tại
            allPoints,
            correctP1,
            scoreP1,
            quiz.numberOfQuestionPart1!!,
            wrongsList,
            percent,
            quiz.numberOfQuestionPart2!!,
            correctP2,
            scoreP2,
            quiz.numberOfQuestionPart3!!
        )

// Chuyển đổi ảnh cuối cùng
        val finalImg = GradeUtilsQMHorizon2025.matToBitmap(displayImg)

        val checkForm = CheckForm()
        // checkFormInfo takes the quiz form and the three question counts. Its questionP1s,
        // questionP2s and questionP3s decide below whether the lists are rearranged, and with
        // which counts.
        val checkFormInfo = checkForm.checkFormInfo(quiz.form, quiz.numberOfQuestionPart1!!,quiz.numberOfQuestionPart2!!,quiz.numberOfQuestionPart3!!)

        val numberQuestionPart1 = checkFormInfo.questionP1s
        val numberQuestionPart2 = checkFormInfo.questionP2s
        val numberQuestionPart3 = checkFormInfo.questionP3s

        // This is assigned exactly once in either branch. Both branches pass the same codes, image
        // and scores, and they differ only in the two answer lists.
        val answerSheetResult: AnswerSheetResult
        val arrangeQuestionAnswer = ArrangeQuestionAnswer()
        // When the form reports part-two questions, both part-one lists are passed through
        // arrangeQuestionAnswerAsc and arrangeQuestionSelectedAnswerAsc with all three counts.
        // Otherwise they enter the result in block order.
        if (numberQuestionPart2 > 0) {
            // The arrange calls receive new ArrayList copies, so planAnswerPart1 and
            // planSelectedAnswerPart1 themselves are not handed to them.
            val oldQuestion = ArrayList(planAnswerPart1)
            val oldSelected = ArrayList(planSelectedAnswerPart1)
            val newQuestion = arrangeQuestionAnswer.arrangeQuestionAnswerAsc(oldQuestion, numberQuestionPart1, numberQuestionPart2, numberQuestionPart3)
            val newSelected = arrangeQuestionAnswer.arrangeQuestionSelectedAnswerAsc(oldSelected, numberQuestionPart1, numberQuestionPart2, numberQuestionPart3)
            // wrongsList is joined with commas, and detailsList is joined with a semicolon plus a
            // space. The correct counts are passed as strings.
            answerSheetResult = AnswerSheetResult(
                quizCode,
                stdCode,
                finalImg,
                correctP1.toString(),
                scoreP1,
                wrongsList.joinToString(separator = ","),
                percent,
                correctP2.toString(),
                scoreP2,
                detailsList.joinToString(separator = "; "),
                newQuestion,
                newSelected
            )
        } else {

            answerSheetResult = AnswerSheetResult(
                quizCode,
                stdCode,
                finalImg,
                correctP1.toString(),
                scoreP1,
                wrongsList.joinToString(separator = ","),
                percent,
                correctP2.toString(),
                scoreP2,
                detailsList.joinToString(separator = "; "),
                planAnswerPart1,
                planSelectedAnswerPart1
            )
        }

        return answerSheetResult

    }
}
