/*
 * Grades one photographed answer sheet, held as an OpenCV Mat, against a given Quiz. It finds
 * thirteen anchor centers, perspective-crops the quiz-code, student-code and answer regions
 * between them, and hands each crop to its own processor. The quiz code read first selects the
 * answer key through KeyCodeDB, and without a stored key the call yields null. Part 1 and part 2
 * results are summed across blocks, while each processor's points are mapped into full-image
 * coordinates, gathered in one list and passed to the drawing step. Question lists are reordered
 * through ArrangeQuestionAnswer when the form has a part 2, then packed into an AnswerSheetResult.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import android.content.Context
import android.graphics.Bitmap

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

import kotlin.math.min

/**
 * Holds the Android context used to reach the database singletons and the Quiz whose counts,
 * per-question scores and form drive grading; all working state of matProcess lives in locals, so
 * one instance can grade many sheets.
 */
class MatHandlerQM8Horizon2025(
    private val context: Context,
    private val quiz: Quiz
) {
    /**
     * Runs the steps in fixed order: anchors, quiz code, optional student code, key lookup, part
     * 1, part 2, drawing, reordering. Returns null when the decoded quiz code has no key or an
     * empty key; otherwise it returns a result, with zero totals for any part whose key is
     * missing.
     */
    fun matProcess(mat: Mat): AnswerSheetResult?{
        val gradeUtils = GradeUtilsQMHorizon2025
        val result = gradeUtils.matToBitmap(mat)

        val pp = PositionPointsDataQM8Horizon2025()
        // Each AnchorPoint carries an id from 1 to 13 and a reference x,y handed to getCenter; the
        // returned centers are the corners of every crop below, so a misplaced anchor shifts every
        // region built on it.
        val top_left_etalon_point = pp.getCenter(mat, AnchorPoint(1,807.0,372.0))
        val top_right_etalon_point = pp.getCenter(mat, AnchorPoint(2,1101.0,372.0))
        val one_12_right_point = pp.getCenter(mat, AnchorPoint(3,1453.0,435.0))
        val thirteen_24_right_point = pp.getCenter(mat, AnchorPoint(4,1873.0,435.0))
        val stdCodeLeftTop = pp.getCenter(mat, AnchorPoint(5,81.0,475.0))
        val studentCodeRightTop = pp.getCenter(mat, AnchorPoint(6,358.0,475.0))
        val one_12_left_point = pp.getCenter(mat, AnchorPoint(7,1453.0,694.0))
        val thirteen_24_left_point = pp.getCenter(mat, AnchorPoint(8,1873.0,694.0))
        val studentCodeLeftBot = pp.getCenter(mat, AnchorPoint(9,358.0,1046.0))
        val bottom_left_etalon_point = pp.getCenter(mat, AnchorPoint(10,807.0,1046.0))
        val bottom_right_etalon_point = pp.getCenter(mat, AnchorPoint(11,1101.0,1046.0))
        val one_12_bottom_point = pp.getCenter(mat, AnchorPoint(12,1453.0,1046.0))
        val thirteen_24_bottom_point = pp.getCenter(mat, AnchorPoint(13,1873.0,1046.0))

        // Helpers are created fresh on each call, so nothing from one sheet carries over to the
        // next.
        val sub = SeparateSubImageQM8Horizon2025()
        val processQuizCodeImage = ProcessQuizCodeImageQM8Horizon2025()
        val processStudentCodeImage = ProcessStudentCodeImageQM8Horizon2025()
        val processAnswerPartOne = ProcessAnswerPartOneImageQM8Horizon2025()
        val processAnswerPartTwo = ProcessAnswerPartTwoImageQM8Horizon2025()
        val processAnswerPartThree = ProcessAnswerPartThreeImageQM6Horizon2025()
        val transformPointsToLargeImage = TransformPointsToLargeImageQM6Horizon2025()
        val drawPointOnLargeImage = DrawPointOnLargeImageQM6Horizon2025()

        // The ScoreDB singleton supplies the per-part keys; KeyCodeDB is fetched separately for
        // the key lookup.
        val scoreDB = ScoreDB.getInstance(context)

        //các tiêu chuẩn chấm điểm
        val quizId = quiz.id
        // Number of 12-question blocks in part 1, rounded up: 24 questions gives (23/12)+1 = 2, 13
        // gives 2, 12 gives 1. With 0 questions Kotlin truncates -1/12 to 0, so one block still
        // runs.
        val part1_loop: Int = ((quiz.numberOfQuestionPart1 - 1) / 12) + 1
        // One loop per group of four, remainder dropped: 8 gives 2 loops and 6 gives 1. Below 4
        // the range 1..0 is empty, so part 2 is skipped.
        val part2_loop = quiz.numberOfQuestionPart2/4
        val score1 = quiz.scorePerOnePart1
        val score2_1 = quiz.scorePerOnePart21
        val score2_2 = quiz.scorePerOnePart22
        val score2_3 = quiz.scorePerOnePart23
        val score2_4 = quiz.scorePerOnePart24
        // Keys 1 to 4 pair with the four part 2 score fields; the whole map goes to every part 2
        // call.
        val scoresP2 = mapOf(1 to score2_1, 2 to score2_2, 3 to score2_3, 4 to score2_4)
        val score3 = quiz.scorePerOnePart3

        // Các biến để tổng hợp kết quả của câu hỏi
        val transformedPoints = mutableListOf<CirclePoint>()
        // Filled in processing order, part 1 blocks first and then part 2 groups; this order is
        // returned unless the rearrangement near the end applies.
        val questionList = mutableListOf<Answer>()
        val questionSelectedListAnswer = mutableListOf<SelectedAnswer>()
        // Same origin passed to every transformPointsToLargeImage call.
        val paper = Point(0.0,0.0)

        // Các biến để tổng hợp kết quả phần 1
        var totalCorrect1 = 0
        var totalScore1 = 0.0

        // Các biến để tổng hợp kết quả phần 2
        var totalScore2 = 0.0
        val correct2List = mutableListOf<String>()

        // Các biến để tổng hợp kết quả phần 3
        val correct3List = mutableListOf<Int>()

        // The quiz-code crop uses only three corners; its warp matrix goes with the image so the
        // processor can report points that are later carried back to sheet coordinates.
        val quizCodeResult = sub.cropQuizCodeImage2025(mat, stdCodeLeftTop, studentCodeRightTop, studentCodeLeftBot)
        val quizCodeWarpedImage = quizCodeResult.warpedImage
        val quizCodeTransformMatrix = quizCodeResult.transformMatrix
        val quizCodeBitmap = gradeUtils.matToBitmap(quizCodeWarpedImage)
        val quiz_code_process_result = processQuizCodeImage.processQuizCodeImage2025(quizCodeWarpedImage, quizCodeTransformMatrix)
        val quizCode = quiz_code_process_result.result
        // Quiz-code points join the shared list before the key check, but if the method returns
        // null they are never drawn.
        transformedPoints.addAll(transformPointsToLargeImage.transformPointsToLargeImage(quiz_code_process_result.transformedPoints, paper))

        // The student-code crop is computed whether or not the quiz uses a student code; only its
        // decoding depends on hasStdCode.
        val studentCodeResult = sub.cropStudentCodeImage2025(mat, studentCodeRightTop, top_left_etalon_point, bottom_left_etalon_point, studentCodeLeftBot)
        val studentCodeWarpedImage = studentCodeResult.warpedImage
        val studentCodeTransformMatrix = studentCodeResult.transformMatrix
        // Stays empty when hasStdCode is anything other than 1.
        var studentCode = ""
        val studentCodeBitmap: Bitmap?
        if(quiz.hasStdCode==1){
            studentCodeBitmap = gradeUtils.matToBitmap(studentCodeWarpedImage)
            val studentCodeProcessResult = processStudentCodeImage.processStudentCodeImage(studentCodeWarpedImage,studentCodeTransformMatrix)
            studentCode = studentCodeProcessResult.result
            transformedPoints.addAll(transformPointsToLargeImage.transformPointsToLargeImage(studentCodeProcessResult.transformedPoints, paper))
        }
        // The lookup uses quizId and the decoded quiz code; a null answer ends grading with null,
        // so no drawn image is produced for an unrecognised code.
        val key = KeyCodeDB.getInstance(context).getKeyByCode(quizId, quizCode) ?: return null

        if(key.isNullOrEmpty()) return null


        //XỬ LÍ KEY P1
        val key_p1 = scoreDB.getKey(quizId, key,1,KeyP1::class.java)
        // When the part 1 key is null or empty the whole part is skipped and totalCorrect1 and
        // totalScore1 stay 0.
        if(!key_p1.isNullOrEmpty()){
            for (i in 1..part1_loop) {
                when(i){
                    1 -> {
                        // Questions in the first block, capped at 12: a 10-question part 1 gives
                        // min(12, 10) = 10.
                        val number_of_question_of_each_loop = min(12, quiz.numberOfQuestionPart1)
                        // Questions 1 to 12 sit between the four corner anchors, passed top-left,
                        // top-right, bottom-right, bottom-left.
                        val croppedImageResult = sub.cropPartOne_1_12Image(mat, top_left_etalon_point, top_right_etalon_point, bottom_right_etalon_point, bottom_left_etalon_point)
                        val croppedImage = croppedImageResult.warpedImage
                        val transformMatrix = croppedImageResult.transformMatrix
                        val result = gradeUtils.matToBitmap(croppedImage)
                        // The 0 here and the 12 in block two equal the number of part 1 questions
                        // before each block; the count that follows is how many questions the
                        // block holds.
                        val processResult = processAnswerPartOne.processAnswerPartOneImage(croppedImage, transformMatrix, key_p1, 0, number_of_question_of_each_loop, score1)
                        // Cộng dồn số câu đúng và điểm
                        totalCorrect1 += processResult.correct
                        // Block totals are added rather than replaced, so two blocks with 10 and 7
                        // correct report 17.
                        totalScore1 += processResult.score
                        questionList.addAll(processResult.questionAnswerList)
                        questionSelectedListAnswer.addAll(processResult.questionSelectedAnswerList)
                        //Lưu kết quả chấm điểm
                        val transformedPoints_1_12 = transformPointsToLargeImage.transformPointsToLargeImage(processResult.transformedPoints, paper)
                        transformedPoints.addAll(transformedPoints_1_12)
                    }
                    2 -> {
                        // Remainder after the first 12: 20 questions gives min(12, 8) = 8.
                        val number_of_question_of_each_loop = min(12, quiz.numberOfQuestionPart1 - 12)
                        // Block two's left edge reuses the top-right and bottom-right anchors that
                        // close block one.
                        val croppedImageResult = sub.cropPartOne_13_24Image(mat, top_right_etalon_point, one_12_right_point, one_12_bottom_point, bottom_right_etalon_point)
                        val croppedImage = croppedImageResult.warpedImage
                        val transformMatrix = croppedImageResult.transformMatrix
                        val result = gradeUtils.matToBitmap(croppedImage)
                        val processResult = processAnswerPartOne.processAnswerPartOneImage(croppedImage, transformMatrix, key_p1, 12, number_of_question_of_each_loop, score1)
                        // Cộng dồn số câu đúng và điểm
                        totalCorrect1 += processResult.correct
                        totalScore1 += processResult.score
                        questionList.addAll(processResult.questionAnswerList)
                        questionSelectedListAnswer.addAll(processResult.questionSelectedAnswerList)
                        //Lưu kết quả chấm điểm
                        val transformedPoints_13_24 = transformPointsToLargeImage.transformPointsToLargeImage(processResult.transformedPoints, paper)
                        transformedPoints.addAll(transformedPoints_13_24)
                    }
                    3 -> {
                        val number_of_question_of_each_loop = min(12, quiz.numberOfQuestionPart1 - 25)
                    }
                    4 -> {
                        val number_of_question_of_each_loop = min(12, quiz.numberOfQuestionPart1 - 36)
                    }
                }
            }
        }

        //XỬ LÍ KEY P2
        val key_p2 = scoreDB.getKey(quizId, key,2,KeyP2::class.java)
        // When the part 2 key is null or empty, correct2List stays empty and totalScore2 stays 0.
        if(!key_p2.isNullOrEmpty()){
            for (i in 1..part2_loop) {
                // Declared without a value and assigned exactly once inside each branch, which
                // Kotlin's definite-assignment check accepts.
                val croppedImageResult: PerspectiveTransformResult
                when(i){
                    1 -> {
                        // Groups 1 and 2 share this crop; the fourth processor argument, equal to
                        // i - 1, tells the processor which group in it to grade.
                        croppedImageResult = sub.cropPartTwo_1_2Image(mat, one_12_right_point, thirteen_24_right_point, thirteen_24_left_point, one_12_left_point)
                        val croppedImage = croppedImageResult.warpedImage
                        val transformMatrix = croppedImageResult.transformMatrix
                        val result = gradeUtils.matToBitmap(croppedImage)
                        val processResult = processAnswerPartTwo.processAnswerPartTwoImage(croppedImage, transformMatrix, key_p2, 0, 1,scoresP2)
                        // Each group's hits are stored as a fraction string, so correct1 = 3 gives
                        // "3/4"; two groups end up as "3/4,4/4" in the result.
                        correct2List.add("${processResult.correct1}/4")
                        // Only score1 from the processor result is added to the part 2 total.
                        totalScore2 += processResult.score1
                        questionList.addAll(processResult.questionAnswerList)
                        questionSelectedListAnswer.addAll(processResult.questionSelectedAnswerList)
                        transformedPoints.addAll(transformPointsToLargeImage.transformPointsToLargeImage(processResult.transformedPoints, paper))
                    }
                    2 -> {
                        croppedImageResult = sub.cropPartTwo_1_2Image(mat, one_12_right_point, thirteen_24_right_point, thirteen_24_left_point, one_12_left_point)
                        val croppedImage = croppedImageResult.warpedImage
                        val transformMatrix = croppedImageResult.transformMatrix
                        val result = gradeUtils.matToBitmap(croppedImage)
                        val processResult = processAnswerPartTwo.processAnswerPartTwoImage(croppedImage, transformMatrix, key_p2, 1, 1, scoresP2)
                        correct2List.add("${processResult.correct1}/4")
                        totalScore2 += processResult.score1
                        questionList.addAll(processResult.questionAnswerList)
                        questionSelectedListAnswer.addAll(processResult.questionSelectedAnswerList)
                        transformedPoints.addAll(transformPointsToLargeImage.transformPointsToLargeImage(processResult.transformedPoints, paper))
                    }
                    3 -> {
                        // Groups 3 and 4 are cropped from just two anchors.
                        croppedImageResult = sub.cropPartTwo_3_4Image(mat, thirteen_24_right_point, thirteen_24_left_point)
                        val croppedImage = croppedImageResult.warpedImage
                        val transformMatrix = croppedImageResult.transformMatrix
                        val result = gradeUtils.matToBitmap(croppedImage)
                        val processResult = processAnswerPartTwo.processAnswerPartTwoImage(croppedImage, transformMatrix, key_p2, 2, 1, scoresP2)
                        correct2List.add("${processResult.correct1}/4")
                        totalScore2 += processResult.score1
                        questionList.addAll(processResult.questionAnswerList)
                        questionSelectedListAnswer.addAll(processResult.questionSelectedAnswerList)
                        transformedPoints.addAll(transformPointsToLargeImage.transformPointsToLargeImage(processResult.transformedPoints, paper))
                    }
                    4 -> {
                        croppedImageResult = sub.cropPartTwo_3_4Image(mat, thirteen_24_right_point, thirteen_24_left_point)
                        val croppedImage = croppedImageResult.warpedImage
                        val transformMatrix =croppedImageResult.transformMatrix
                        val result = gradeUtils.matToBitmap(croppedImage)
                        val processResult = processAnswerPartTwo.processAnswerPartTwoImage(croppedImage, transformMatrix, key_p2, 3, 1, scoresP2)
                        correct2List.add("${processResult.correct1}/4")
                        totalScore2 += processResult.score1
                        questionList.addAll(processResult.questionAnswerList)
                        questionSelectedListAnswer.addAll(processResult.questionSelectedAnswerList)
                        transformedPoints.addAll(transformPointsToLargeImage.transformPointsToLargeImage(processResult.transformedPoints, paper))
                    }
                    5 -> {
                        // Groups 5 and 6 come from the lower region bounded by the left and bottom
                        // anchors of both columns, again told apart by the index argument, 4 and
                        // 5.
                        croppedImageResult = sub.cropPartTwo_5_6Image(mat, one_12_left_point, thirteen_24_left_point ,thirteen_24_bottom_point, one_12_bottom_point)
                        val croppedImage = croppedImageResult.warpedImage
                        val transformMatrix = croppedImageResult.transformMatrix
                        val result = gradeUtils.matToBitmap(croppedImage)
                        val processResult = processAnswerPartTwo.processAnswerPartTwoImage(croppedImage, transformMatrix, key_p2, 4, 1, scoresP2)
                        correct2List.add("${processResult.correct1}/4")
                        totalScore2 += processResult.score1
                        questionList.addAll(processResult.questionAnswerList)
                        questionSelectedListAnswer.addAll(processResult.questionSelectedAnswerList)
                        transformedPoints.addAll(transformPointsToLargeImage.transformPointsToLargeImage(processResult.transformedPoints, paper))
                    }
                    6 -> {
                        croppedImageResult = sub.cropPartTwo_5_6Image(mat, one_12_left_point, thirteen_24_left_point ,thirteen_24_bottom_point, one_12_bottom_point)
                        val croppedImage = croppedImageResult.warpedImage
                        val transformMatrix = croppedImageResult.transformMatrix
                        val result = gradeUtils.matToBitmap(croppedImage)
                        val processResult = processAnswerPartTwo.processAnswerPartTwoImage(croppedImage, transformMatrix, key_p2, 5, 1, scoresP2)
                        correct2List.add("${processResult.correct1}/4")
                        totalScore2 += processResult.score1
                        questionList.addAll(processResult.questionAnswerList)
                        questionSelectedListAnswer.addAll(processResult.questionSelectedAnswerList)
                        transformedPoints.addAll(transformPointsToLargeImage.transformPointsToLargeImage(processResult.transformedPoints, paper))
                    }
                }
            }
        }

        //XỬ LÍ KEY P3
        val key_p3 = scoreDB.getKey(quizId, key,3,KeyP3::class.java)
        if(!key_p3.isNullOrEmpty()){
            for (i in 1..quiz.numberOfQuestionPart3) {
            }
        }
        /* Draw RESULT*/

        val drawnImage = drawPointOnLargeImage.drawPointOnLargeImage(
            image = mat,
            transformedPoints = transformedPoints,
            correctP1 = totalCorrect1,
            scoreP1 = totalScore1,
            totalQuestion1 = quiz.numberOfQuestionPart1,
            correctP2 = correct2List,
            scoreP2 = totalScore2,
            totalQuestion2 = quiz.numberOfQuestionPart2,
            correctP3 = 0,
            scoreP3 = 0.0,
            totalQuestion3 = quiz.numberOfQuestionPart3
        )
        // The drawing call received every collected point plus the part totals, with part 3 given
        // as zero correct and zero score; the Mat it returns becomes the result image.
        val drawnImageBitmap = gradeUtils.matToBitmap(drawnImage)

        // CheckForm turns the form and the three question counts into the per-part counts m1, m2,
        // m3 used for reordering.
        val formInfo = CheckForm().checkFormInfo(quiz.form, quiz.numberOfQuestionPart1, quiz.numberOfQuestionPart2, quiz.numberOfQuestionPart3)
        val m1 = formInfo.questionP1s
        val m2 = formInfo.questionP2s
        val m3 = formInfo.questionP3s
        var finalQuestionList: List<Answer> = questionList
        var finalQuestionSelectedList: List<SelectedAnswer> = questionSelectedListAnswer
        // Reordering runs only when part 2 exists; both lists get the same m1, m2, m3 and are
        // copied into new ArrayLists before being passed in.
        if(m2 > 0){  // Nếu có phần 2
            // Sắp xếp questionList
            finalQuestionList = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(ArrayList(finalQuestionList), m1, m2, m3)

            // Sắp xếp questionSelectedListAnswer
            finalQuestionSelectedList = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(ArrayList(finalQuestionSelectedList), m1, m2, m3)

        }
        // Counts are returned as strings: part 1 as a number such as "18", part 2 as the joined
        // fractions and part 3 as "0".
        return AnswerSheetResult(
            quizCodeText = quizCode,
            studentCodeText = studentCode,
            processedImage = drawnImageBitmap,
            correctP1 = totalCorrect1.toString(),
            scoreP1 = totalScore1,
            correctP2 = correct2List.joinToString(","),
            scoreP2 = totalScore2,
            correctP3 = 0.toString(),
            scoreP3 = 0.0,
            resultTextP3 = correct3List.joinToString("; "),
            quizQuestionAnswerList = finalQuestionList,
            quizQuestionSelectedAnswerList = finalQuestionSelectedList
        )
    }
}
