/*
 * Grades one image of an answer sheet and returns an AnswerSheetResult, or null when no answer key
 * matches the quiz code read from the sheet. matProcess first finds 31 anchor points on the Mat
 * with PositionPointsDataTNMK. It then hands small groups of those points to
 * SeparateSubImageTNMK2025, which cuts out and warps one region at a time: the quiz code, the
 * student code, and the answer blocks of parts one, two and three. Each warped region and its
 * transform matrix go to the matching processor. The points each processor finds are mapped back
 * onto the full image and gathered in one shared list, while counts, scores and answer lists are
 * summed block by block. The quiz code must be decoded before the key lookup, because every part
 * reads its key through that code; drawing and reordering the questions run only after all three
 * parts finish.
 */
package com.example.chamtn2025cs.utils_tnmk2025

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
 * Holds the Android Context and the Quiz being graded. The Context is used only to open ScoreDB
 * and KeyCodeDB. The Quiz supplies the question counts, per-question scores, form and student-code
 * flag that drive every branch of matProcess.
 */
class MatHandlerTNMK2025(private val context: Context, private val quiz: Quiz) {

    /**
     * Expects the whole sheet as one Mat. All anchor lookups, all crops and the final drawing work
     * on this same Mat. Every return of null comes from a key check. When the quiz code finds no
     * key, the method ends before any answer block is cropped, so nothing is scored or drawn.
     */
    fun matProcess(
        mat: Mat
    ): AnswerSheetResult? {
        // One PositionPointsDataTNMK instance serves every anchor lookup below. Each AnchorPoint
        // carries an id from 1 to 31, then an x value and a y value, and the ids rise in the order
        // the points are requested.
        val positionPoints = PositionPointsDataTNMK()
        positionPoints.convertCoordinateOfPoint(mat,
            AnchorPoint(1, 0.0, 0.0))
        // The lookup method depends on the anchor: ids 1 to 4 use convertCoordinateOfPoint, ids 5,
        // 8, 12 and 13 use getCenterLargePoint, and all others use getCenter. Moving an anchor to
        // a different method changes the Point that every crop naming it receives.
        val topRightPoint = positionPoints.convertCoordinateOfPoint(mat,
            AnchorPoint(2, 1185.0, 0.0))
        val bottomRightPoint = positionPoints.convertCoordinateOfPoint(mat,
            AnchorPoint(3, 1185.0, 1750.0))
        val bottomLeftPoint = positionPoints.convertCoordinateOfPoint(mat,
            AnchorPoint(4, 0.0, 1750.0))

        val quizCodeTopLeft = positionPoints.getCenterLargePoint(mat,
            AnchorPoint(5, 876.0, 0.0))
        val quizCodeTopRight = positionPoints.getCenter(mat, AnchorPoint(6, 1069.4, 297.94))
        val quizCodeBottomRight = positionPoints.getCenter(mat,
            AnchorPoint(7, 1069.4, 484.03))
        val quizCodeBottomLeft = positionPoints.getCenterLargePoint(mat,
            AnchorPoint(8, 0.0, 539.6))

        // The three quiz-code bubbles share y 602.86 and differ only in x. stdCodeBubble0 to
        // stdCodeBubble2 repeat the same three x values at y 935.05. Together these six points
        // bound the part-one blocks; for example, block 11 to 20 uses quizCodeBubble0,
        // quizCodeBubble1, stdCodeBubble1 and stdCodeBubble0.
        val quizCodeBubble0 = positionPoints.getCenter(mat, AnchorPoint(9, 314.15, 602.86))
        val quizCodeBubble1 = positionPoints.getCenter(mat, AnchorPoint(10, 593.18, 602.86))
        val quizCodeBubble2 = positionPoints.getCenter(mat, AnchorPoint(11, 871.52, 602.86))

        val stdCodeTopLeft = positionPoints.getCenterLargePoint(mat,
            AnchorPoint(12, 876.0, 518.37))
        val stdCodeTopRight = positionPoints.getCenterLargePoint(mat,
            AnchorPoint(13, 1185.0, 518.37))
        val stdCodeBubble0 = positionPoints.getCenter(mat, AnchorPoint(14, 314.15, 935.05))
        val stdCodeBubble1 = positionPoints.getCenter(mat, AnchorPoint(15, 593.18, 935.05))
        val stdCodeBubble2 = positionPoints.getCenter(mat, AnchorPoint(16, 871.52, 935.05))

        // By their coordinates, the six selectedRow points form two rows of three: the first three
        // at y 982.29, the last three at y 1177.96. Each row reuses the x values 314.15, 593.18
        // and 871.52. The part-two crops take their corners from these points.
        val selectedRowTop_1_10 = positionPoints.getCenter(mat,
            AnchorPoint(17, 314.15, 982.29))
        val selectedRowTop_11_20 = positionPoints.getCenter(mat,
            AnchorPoint(18, 593.18, 982.29))
        val selectedRowBottom_1_10 = positionPoints.getCenter(mat,
            AnchorPoint(19, 871.52, 982.29))
        val selectedRowBottom_11_20 = positionPoints.getCenter(mat,
            AnchorPoint(20, 314.15, 1177.96))
        val selectedRowBottom_21_30= positionPoints.getCenter(mat,
            AnchorPoint(21, 593.18, 1177.96))
        val selectedRowBottom_31_40 = positionPoints.getCenter(mat,
            AnchorPoint(22, 871.52, 1177.96))

        // Anchors 23 to 26 share one y and anchors 27 to 31 share a lower one. Most part-three
        // crops are bounded by neighbouring points from these two rows. Crops 3 and 4 also use
        // selectedRowBottom_21_30, and the outermost crops use bottomLeftPoint and
        // bottomRightPoint.
        val partTwo_1_2aBottomLeft = positionPoints.getCenter(mat, AnchorPoint(23, 235.47, 1201.62))
        val partTwo_3_4aBottomLeft = positionPoints.getCenter(mat, AnchorPoint(24, 414.23, 1201.62))
        val partTwo_5_6aBottomLeft = positionPoints.getCenter(mat, AnchorPoint(25, 771.03, 1201.62))
        val partTwo_7_8aBottomLeft = positionPoints.getCenter(mat, AnchorPoint(26, 948.43, 1201.62))
        val partThree_1BottomLeft = positionPoints.getCenter(mat, AnchorPoint(27, 235.47, 1704.15))
        val partThree_2BottomLeft = positionPoints.getCenter(mat, AnchorPoint(28, 414.23, 1704.15))
        val partThree_3BottomLeft = positionPoints.getCenter(mat, AnchorPoint(29, 593.18, 1704.15))
        val partThree_4BottomLeft = positionPoints.getCenter(mat, AnchorPoint(30, 771.03, 1704.15))
        val partThree_5BottomLeft = positionPoints.getCenter(mat, AnchorPoint(31, 948.43, 1704.15))

        // A fresh set of helper instances is built on every call of matProcess. GradeUtilsTNMK2025
        // is referenced as an object, not constructed.
        val separateSubImage = SeparateSubImageTNMK2025()

        val processQuizCodeImage = ProcessQuizCodeImageTNMK2025()
        val processStudentCodeImage = ProcessStudentCodeImageTNMK2025()

        val processAnswerPartOneImage = ProcessAnswerPartOneImageTNMK2025()
        val processAnswerPartTwoImage = ProcessAnswerPartTwoImageTNMK2025()
        val processAnswerPartThreeImage = ProcessAnswerPartThreeImageTNMK2025()

        val transformPointsToLargeImage = TransformPointsToLargeImageTNMK2025()
        val drawPointOnLargeImage = DrawPointOnLargeImageTNMK2025()

        val gradeUtilsTNMK = GradeUtilsTNMK2025
        // One ScoreDB handle serves the part-one, part-two and part-three key lookups.
        val scoreDB = ScoreDB.getInstance(context)

        val quizId = quiz.id
        gradeUtilsTNMK.matToBitmap(mat)

        val numberOfPart1 = quiz.numberOfQuestionPart1
        // Number of ten-question blocks in part one, found by ceiling division: 25 questions give
        // (25 - 1) / 10 + 1 = 3 blocks, 40 give 4 and 41 give 5. For 0 questions, Kotlin's
        // truncating division makes (0 - 1) / 10 equal 0, so the count is still 1. Block 1 is then
        // entered with a question count of 0 whenever part-one keys exist.
        val numberOfQuestionsPart1Loop1 = (numberOfPart1 - 1) / 10 + 1

        val numberOfQuestionPart1 = quiz.numberOfQuestionPart1
        val numberOfPart2 = quiz.numberOfQuestionPart2
        // Part-two block count, a ceiling division by 8 of the quiz's part-two value. Below, that
        // value divided by 4 gives the question count, and each block holds at most two questions.
        // So 12 gives 11 / 8 + 1 = 2 blocks, and 32 gives 4.
        val numberOfQuestionsPart2Loop1 = (numberOfPart2 - 1) / 8 + 1
        val numberOfQuestionPart2 = quiz.numberOfQuestionPart2

        val numberOfQuestionPart3 = quiz.numberOfQuestionPart3

        val scorePerOnePart1 = quiz.scorePerOnePart1
        // The four part-two scores are packed into a map keyed 1 to 4. The whole map is passed to
        // every processAnswerPartTwoImage call.
        val scorePerOnePart2 = mapOf(
            1 to quiz.scorePerOnePart21,
            2 to quiz.scorePerOnePart22,
            3 to quiz.scorePerOnePart23,
            4 to quiz.scorePerOnePart24
        )
        val scorePerOnePart3 = quiz.scorePerOnePart3

        // correctPart2List gets one "x/4" string for each part-two question that is recorded.
        // resultPart3List gets one resultText for each part-three question. Both are joined into
        // single strings in the returned result.
        val correctPart2List = mutableListOf<String>()
        val resultPart3List = mutableListOf<String>()

        // The points each processor finds are mapped to the full-image frame and appended here in
        // processing order: quiz code, student code, then parts one, two and three. The whole list
        // is drawn on mat in one pass at the end.
        val transformedPointsList: MutableList<CirclePoint> = mutableListOf()
        // Both answer lists are var because each block replaces them with a new, longer list, and
        // the final reordering may replace them again. Until then, entries stay in block order.
        var questionAnswerList: MutableList<Answer> = mutableListOf()
        var questionSelectedAnswerList: MutableList<SelectedAnswer> = mutableListOf()
        // Every transformPointsToLargeImage call in this method receives this same (0, 0) origin.
        val originPoint = Point(0.0, 0.0)

        //--------------------SEPARATE AND PROCESS QUIZ-CODE---------------------
        val resultQuizCodeSSI = separateSubImage.cropQuizCodeImage2025(mat,
            quizCodeTopRight, topRightPoint, stdCodeTopRight, quizCodeBottomRight)

        // The quiz-code crop is bounded by quizCodeTopRight, topRightPoint, stdCodeTopRight and
        // quizCodeBottomRight. The crop returns a warped image and the transform matrix that goes
        // with it, and both are handed to the decoder together.
        val subImgQuizCode = resultQuizCodeSSI.warpedImage
        val quizCodeTransformMatrix = resultQuizCodeSSI.transformMatrix

        gradeUtilsTNMK.matToBitmap(subImgQuizCode)
        val resultQC = processQuizCodeImage.processQuizCodeImage2025(subImgQuizCode,
                                                                quizCodeTransformMatrix)

        // The decoded quiz-code text is returned as quizCodeText. It is also the code used for the
        // answer-key lookup, so every part's grading depends on reading it correctly.
        val resultQuizCode = resultQC.result

        val transformedPointsOfQC = resultQC.transformedPoints

        // Quiz-code points go into the shared list first, ahead of the student-code and answer
        // points.
        val transformedPoints1QC = transformPointsToLargeImage.transformPointsToLargeImage(
            transformedPointsOfQC, originPoint)

        transformedPointsList.addAll(transformedPoints1QC)
        //----------------------END PROCESS AND SAVE QUIZ-CODE---------------------



        //----------------SEPARATE AND PROCESS STUDENT-CODE----------------
        val resultStdCodeSSI = separateSubImage.cropStudentCodeImage2025(mat,
            quizCodeTopLeft, quizCodeTopRight, quizCodeBottomRight, stdCodeTopLeft)

        // The student-code region is cropped on every call, even when the quiz has no student
        // code. In that case only decoding and point collection are skipped.
        val subImgStdCode = resultStdCodeSSI.warpedImage
        val stdCodeTransformMatrix = resultStdCodeSSI.transformMatrix

        // Stays an empty string unless quiz.hasStdCode is exactly 1. Any other value skips
        // decoding and returns "" as studentCodeText.
        var resultStdCode = ""
        if (quiz.hasStdCode == 1) {
            gradeUtilsTNMK.matToBitmap(subImgStdCode)
            val resultSC = processStudentCodeImage.processStudentCodeImage(subImgStdCode,
                stdCodeTransformMatrix)
            resultStdCode = resultSC.result

            val transformedPointsOfSC = resultSC.transformedPoints

            val transformedPoints1SC =  transformPointsToLargeImage.transformPointsToLargeImage(
                transformedPointsOfSC, originPoint)

            // Student-code points are added only inside this branch, so a quiz without a student
            // code draws no marks for that region.
            transformedPointsList.addAll(transformedPoints1SC)
        }
        //----------------END PROCESS AND SAVE STUDENT-CODE----------------

        //-----------------------------QUIZ---------------------------------------

        //-----------FIND CORRECT KEY BASE ON SAVE QUIZ-CODE----------
        val keyCodeDB = KeyCodeDB.getInstance(context)
        // The key is looked up from the quiz id plus the decoded quiz code, so a misread quiz code
        // changes which key, if any, is found. A null or empty result ends grading with null.
        val correctKey = keyCodeDB.getKeyByCode(quizId, resultQuizCode)
        if (correctKey.isNullOrEmpty()) {
            return null
        }
        //-----------END FIND CORRECT KEY BASE ON SAVE QUIZ-CODE----------

        //-------------------------PART ONE-----------------------------
        //Key
        if (correctKey.isNullOrEmpty()) return null

        // Part-one keys are fetched with part number 1 as KeyP1. A null or empty key list skips
        // the whole part: 0 correct, a score of 0.0, and no points or answers from it.
        val keysPart1 = scoreDB.getKey(quizId, correctKey, 1, KeyP1::class.java)
        var correctPart1 = 0
        var scorePart1 = 0.0
        if (!keysPart1.isNullOrEmpty() &&
            1 <= numberOfQuestionsPart1Loop1) {
            // Block i covers questions 10 * (i - 1) + 1 to 10 * i. Only cases 1 to 4 exist, so a
            // block count above 4 matches no branch, and questions after 40 are neither cropped
            // nor graded.
            for (i in 1..numberOfQuestionsPart1Loop1) {
                when(i) {
                    1 -> {
                        val indexStart = 0
                        // number of questions in this block, at most 10
                        val questionCount = minOf(10, numberOfPart1 - 0)
                        // Block 1 is cropped from quizCodeBottomLeft, quizCodeBubble0 and
                        // stdCodeBubble0. The processor gets the full keysPart1 with indexStart 0
                        // and this block's question count. The other blocks pass the same full key
                        // list with their own start index.
                        val resultPartA1_10I =
                            separateSubImage.cropPartOne_1_10Image(mat,
                            quizCodeBottomLeft, quizCodeBubble0, stdCodeBubble0)

                        val subImg_part_a1_10 = resultPartA1_10I.warpedImage
                        val transformMatrix_part_a1_10 = resultPartA1_10I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a1_10)
                        val result1P1 = processAnswerPartOneImage.processAnswerPartOneImage(
                            subImg_part_a1_10, transformMatrix_part_a1_10, keysPart1, indexStart, questionCount, scorePerOnePart1
                        )

                        // Each block's correct count and score are added to the part-one totals.
                        // These totals are later both drawn on the image and returned.
                        val correct09 = result1P1.correct
                        correctPart1 += correct09

                        val score09 = result1P1.score
                        scorePart1 += score09

                        // Concatenating builds a new list each time, with earlier blocks' entries
                        // first. Part-one answers therefore come before part two and part three
                        // until the final reordering.
                        questionAnswerList = (questionAnswerList + result1P1.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result1P1.questionSelectedAnswerList).toMutableList()

                        val transformedPoints09 = result1P1.transformedPoints

                        val transformedPoints1_09 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints09, originPoint)

                        transformedPointsList.addAll(transformedPoints1_09)
                    }
                    2 -> {
                        val indexStart2 = 10
                        // Block 2 is entered only when numberOfPart1 is 11 or more, so the
                        // difference here is at least 1. For 25 questions this gives minOf(10, 15)
                        // = 10.
                        val questionCount2 = minOf(10, numberOfPart1 - 10)
                        // Block 2 uses four Points: quizCodeBubble0, quizCodeBubble1,
                        // stdCodeBubble1 and stdCodeBubble0, the second pair in reverse order.
                        val resultPartA11_20I =
                            separateSubImage.cropPartOne_11_20Image(mat,
                            quizCodeBubble0, quizCodeBubble1, stdCodeBubble1, stdCodeBubble0
                        )

                        val subImg_part_a11_20 = resultPartA11_20I.warpedImage
                        val transformMatrix_part_a11_20 = resultPartA11_20I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a11_20)
                        val result2P1 = processAnswerPartOneImage.processAnswerPartOneImage(
                            subImg_part_a11_20, transformMatrix_part_a11_20, keysPart1, indexStart2, questionCount2, scorePerOnePart1
                        )

                        val correct1P1 = result2P1.correct
                        correctPart1 += correct1P1

                        val score1P1 = result2P1.score
                        scorePart1 += score1P1

                        questionAnswerList = (questionAnswerList + result2P1.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result2P1.questionSelectedAnswerList).toMutableList()

                        val transformedPoints1P1 = result2P1.transformedPoints

                        val transformedPoints1_1P1 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints1P1, originPoint)

                        transformedPointsList.addAll(transformedPoints1_1P1)
                    }
                    3 -> {
                        val indexStart3 = 20
                        // For 25 questions this gives minOf(10, 25 - 20) = 5, so this block grades
                        // only questions 21 to 25.
                        val questionCount3 = minOf(10, numberOfPart1 - 20)
                        val resultPartA21_30I =
                            separateSubImage.cropPartOne_21_30Image(mat,
                            quizCodeBubble1, quizCodeBubble2, stdCodeBubble2, stdCodeBubble1
                        )

                        val subImg_part_a21_30 = resultPartA21_30I.warpedImage
                        val transformMatrix_part_a21_30 = resultPartA21_30I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a21_30)
                        val result3P1 = processAnswerPartOneImage.processAnswerPartOneImage(
                            subImg_part_a21_30, transformMatrix_part_a21_30, keysPart1, indexStart3, questionCount3, scorePerOnePart1
                        )

                        val correct2P1 = result3P1.correct
                        correctPart1 += correct2P1

                        val score2P1 = result3P1.score
                        scorePart1 += score2P1

                        questionAnswerList = (questionAnswerList + result3P1.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result3P1.questionSelectedAnswerList).toMutableList()

                        val transformedPoints2P1 = result3P1.transformedPoints

                        val transformedPoints1_2P1 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints2P1, originPoint)

                        transformedPointsList.addAll(transformedPoints1_2P1)
                    }
                    4 -> {
                        val indexStart4 = 30
                        val questionCount4 = minOf(10, numberOfPart1 - 30)
                        // The last part-one block is cropped from three Points, where blocks 2 and
                        // 3 pass four.
                        val resultPartA31_40I =
                            separateSubImage.cropPartOne_31_40Image(mat,
                            quizCodeBubble2, stdCodeTopRight, stdCodeBubble2
                        )

                        val subImg_part_a31_40 = resultPartA31_40I.warpedImage //Mat
                        val transformMatrix_part_a31_40 = resultPartA31_40I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a31_40)
                        val result4P1 = processAnswerPartOneImage.processAnswerPartOneImage(
                            subImg_part_a31_40, transformMatrix_part_a31_40, keysPart1, indexStart4, questionCount4, scorePerOnePart1
                        )

                        val correct3P1 = result4P1.correct
                        correctPart1 += correct3P1

                        val score3P1 = result4P1.score
                        scorePart1 += score3P1

                        questionAnswerList = (questionAnswerList + result4P1.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result4P1.questionSelectedAnswerList).toMutableList()

                        val transformedPoints3P1 = result4P1.transformedPoints

                        val transformedPoints1_3P1 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints3P1, originPoint)

                        transformedPointsList.addAll(transformedPoints1_3P1)
                    }
                }
                // Reached only on the last iteration of the range, after that block has added its
                // results.
                if (i == numberOfQuestionsPart1Loop1) {
                    break
                }
            }
        }
        //---------------------------END PART ONE----------------------------

        //-------------------------PART TWO-----------------------------
        if (correctKey.isNullOrEmpty()) return null
        //Key
        val keysPart2 = scoreDB.getKey(quizId, correctKey, 2, KeyP2::class.java)

        // Part-two keys come from part number 2 as KeyP2. Unlike parts one and three, part two
        // keeps no numeric correct total. Each question's result is stored as a string in
        // correctPart2List, and its score is added to scorePart2.
        var scorePart2 = 0.0
        if (!keysPart2.isNullOrEmpty() &&
            1 <= numberOfQuestionsPart2Loop1) {
            // Block i starts at question index 2 * (i - 1), that is 0, 2, 4 or 6. As in part one
            // only four cases exist, so a block count above 4 matches no branch.
            for (i in 1..numberOfQuestionsPart2Loop1) { //**********PART TWO
                when(i) {
                    1 -> {
                        val indexStart2 = 0
                        // number of question pairs in this block, at most 2
                        val questionCount2 = minOf(2, numberOfPart2 / 4 - 0)
                        // Block 1 is cropped from three Points: quizCodeBottomLeft,
                        // selectedRowTop_1_10 and selectedRowBottom_11_20.
                        val resultPartA12I =
                            separateSubImage.cropPartTwo_1_2Image(mat,
                            quizCodeBottomLeft, selectedRowTop_1_10, selectedRowBottom_11_20
                        )
                        val subImg_part_a12 = resultPartA12I.warpedImage
                        val transformMatrix_part_a12 = resultPartA12I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a12)

                        val result_part_a12 =
                            processAnswerPartTwoImage.processAnswerPartTwoImage(
                                subImg_part_a12,
                                transformMatrix_part_a12,
                                keysPart2,
                                indexStart2,
                                questionCount2,
                                scorePerOnePart2
                            )
                        // Only a count of exactly 2 records both results. Any other count records
                        // correct1 and score1 alone, including the 0 that a part-two value of 9
                        // gives in block 2 (9 / 4 - 2). Each entry is the processor's correct
                        // value over 4, for example "3/4".
                        if (questionCount2 == 2) {
                            correctPart2List.add("${result_part_a12.correct1}/4")
                            correctPart2List.add("${result_part_a12.correct2}/4")
                            scorePart2 += result_part_a12.score1
                            scorePart2 += result_part_a12.score2
                        } else {
                            correctPart2List.add("${result_part_a12.correct1}/4")
                            scorePart2 += result_part_a12.score1
                        }

                        // Part-two answer entries follow all part-one entries in both lists, in
                        // block order.
                        questionAnswerList = (questionAnswerList + result_part_a12.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a12.questionSelectedAnswerList).toMutableList()

                        val transformedPoints12 = result_part_a12.transformedPoints

                        val transformedPoints1_12 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints12, originPoint)

                        transformedPointsList.addAll(transformedPoints1_12)
                    }
                    2 -> {
                        val indexStart2 = 2
                        // Worked case: a part-two value of 12 gives 12 / 4 = 3 questions. Block 1
                        // takes minOf(2, 3) = 2 questions and this block takes minOf(2, 3 - 2) =
                        // 1, so only correct1 is recorded here.
                        val questionCount2 = minOf(2, numberOfPart2 / 4 - 2)
                        val resultPartA34I =
                            separateSubImage.cropPartTwo_3_4Image(mat,
                            selectedRowTop_1_10, selectedRowTop_11_20, selectedRowBottom_21_30, selectedRowBottom_11_20
                        )

                        val subImg_part_a34 = resultPartA34I.warpedImage
                        val transformMatrix_part_a34 = resultPartA34I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a34)

                        val result_part_a34 =
                            processAnswerPartTwoImage.processAnswerPartTwoImage(
                                subImg_part_a34,
                                transformMatrix_part_a34,
                                keysPart2,
                                indexStart2,
                                questionCount2,
                                scorePerOnePart2
                            )
                        if (questionCount2 == 2) {
                            correctPart2List.add("${result_part_a34.correct1}/4")
                            correctPart2List.add("${result_part_a34.correct2}/4")
                            scorePart2 += result_part_a34.score1
                            scorePart2 += result_part_a34.score2
                        } else {
                            correctPart2List.add("${result_part_a34.correct1}/4")
                            scorePart2 += result_part_a34.score1
                        }

                        questionAnswerList = (questionAnswerList + result_part_a34.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a34.questionSelectedAnswerList).toMutableList()

                        val transformedPoints34 = result_part_a34.transformedPoints

                        val transformedPoints1_34 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints34, originPoint)

                        transformedPointsList.addAll(transformedPoints1_34)
                    }
                    3 -> {
                        val indexStart2 = 4
                        // Block 3 is entered only when the part-two value is 17 or more, since (17
                        // - 1) / 8 + 1 = 3. A value of 20 gives minOf(2, 5 - 4) = 1 here, while 17
                        // gives 0.
                        val questionCount2 = minOf(2, numberOfPart2 / 4 - 4)
                        val resultPartA56I =
                            separateSubImage.cropPartTwo_5_6Image(mat,
                                selectedRowTop_11_20, selectedRowBottom_1_10, selectedRowBottom_31_40, selectedRowBottom_21_30)

                        val subImg_part_a56 = resultPartA56I.warpedImage
                        val transformMatrix_part_a56 = resultPartA56I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a56)

                        val result_part_a56 =
                            processAnswerPartTwoImage.processAnswerPartTwoImage(
                                subImg_part_a56,
                                transformMatrix_part_a56,
                                keysPart2,
                                indexStart2,
                                questionCount2,
                                scorePerOnePart2
                            )
                        if (questionCount2 == 2) {
                            correctPart2List.add("${result_part_a56.correct1}/4")
                            correctPart2List.add("${result_part_a56.correct2}/4")
                            scorePart2 += result_part_a56.score1
                            scorePart2 += result_part_a56.score2
                        } else {
                            correctPart2List.add("${result_part_a56.correct1}/4")
                            scorePart2 += result_part_a56.score1
                        }

                        questionAnswerList =
                            (questionAnswerList + result_part_a56.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a56.questionSelectedAnswerList).toMutableList()

                        val transformedPoints56 = result_part_a56.transformedPoints

                        val transformedPoints1_56 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints56, originPoint)

                        transformedPointsList.addAll(transformedPoints1_56)
                    }
                    4 -> {
                        val indexStart2 = 6
                        // A part-two value of 32 gives minOf(2, 8 - 6) = 2, so this block records
                        // both of its questions.
                        val questionCount2 = minOf(2, numberOfPart2 / 4 - 6)
                        // Like the last part-one block, this crop takes three Points:
                        // selectedRowBottom_1_10, stdCodeTopRight and selectedRowBottom_31_40.
                        val resultPartA78I =
                            separateSubImage.cropPartTwo_7_8Image(mat,
                               selectedRowBottom_1_10, stdCodeTopRight, selectedRowBottom_31_40)
                        val subImg_part_a78 = resultPartA78I.warpedImage
                        val transformMatrix_part_a78 = resultPartA78I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a78)

                        val result_part_a78 =
                            processAnswerPartTwoImage.processAnswerPartTwoImage(
                                subImg_part_a78,
                                transformMatrix_part_a78,
                                keysPart2,
                                indexStart2,
                                questionCount2,
                                scorePerOnePart2
                            )
                        if (questionCount2 == 2) {
                            correctPart2List.add("${result_part_a78.correct1}/4")
                            correctPart2List.add("${result_part_a78.correct2}/4")
                            scorePart2 += result_part_a78.score1
                            scorePart2 += result_part_a78.score2
                        } else {
                            correctPart2List.add("${result_part_a78.correct1}/4")
                            scorePart2 += result_part_a78.score1
                        }

                        questionAnswerList =
                            (questionAnswerList + result_part_a78.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a78.questionSelectedAnswerList).toMutableList()

                        val transformedPoints78 = result_part_a78.transformedPoints

                        val transformedPoints1_78 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints78, originPoint)

                        transformedPointsList.addAll(transformedPoints1_78)
                    }
                }
                if (i == numberOfQuestionsPart2Loop1) {
                    break
                }
            }
        }
        //----------------------END PART TWO-----------------------------

        //-----------------------------PART THREE---------------------------------
        if (correctKey.isNullOrEmpty()) return null

        //Key
        val keysPart3 = scoreDB.getKey(quizId, correctKey, 3, KeyP3::class.java)
        // Part three has no block count. Each question gets its own crop, so numberOfQuestionPart3
        // is used directly as the loop bound, and indexStart3 equals i - 1.
        var correctPart3 = 0
        var scorePart3 = 0.0
        if (!keysPart3.isNullOrEmpty() &&
            1 <= numberOfQuestionPart3) {
            // release starts at 1 and reaches 0 only when i equals numberOfQuestionPart3. The
            // break below therefore fires on the same iteration at which the range ends.
            var release = 1

            // Cases run from 1 to 6, so a part-three count above 6 leaves questions 7 and later
            // unprocessed.
            for (i in 1..numberOfQuestionPart3) { // *******PART THREE
                when(i) {
                    1 -> {
                        val indexStart3 = 0
                        // Question 1 is cropped from partTwo_1_2aBottomLeft, partThree_1BottomLeft
                        // and bottomLeftPoint. Unlike parts one and two, the processor receives no
                        // question count, only the start index, the keys and the per-question
                        // score.
                        val resultPartA1I =
                            separateSubImage.cropPartThree_1Image(mat, partTwo_1_2aBottomLeft,
                                partThree_1BottomLeft, bottomLeftPoint)
                        val subImg_part_a1 = resultPartA1I.warpedImage
                        val transformMatrix_part_a1 = resultPartA1I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a1)

                        val result_part_a1 =
                            processAnswerPartThreeImage.processAnswerPartThreeImage(
                                subImg_part_a1,
                                transformMatrix_part_a1,
                                keysPart3,
                                indexStart3,
                                scorePerOnePart3
                            )

                        // Part three keeps numeric totals like part one: each question's correct
                        // value and score are added to correctPart3 and scorePart3.
                        val correct1 = result_part_a1.correct
                        correctPart3 += correct1

                        val score1 = result_part_a1.score
                        scorePart3 += score1

                        // Each question's resultText is kept in question order and later joined
                        // with "; " into resultTextP3.
                        resultPart3List.add(result_part_a1.resultText)

                        questionAnswerList =
                            (questionAnswerList + result_part_a1.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a1.questionSelectedAnswerList).toMutableList()

                        val transformedPoints1_1 = result_part_a1.transformedPoints

                        val transformedPoints1_part_1 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints1_1, originPoint)

                        transformedPointsList.addAll(transformedPoints1_part_1)
                    }
                    2 -> {
                        val indexStart3 = 1
                        val resultPartA2I =
                            separateSubImage.cropPartThree_2Image(mat,
                            partTwo_1_2aBottomLeft, partTwo_3_4aBottomLeft, partThree_2BottomLeft, partThree_1BottomLeft
                        )
                        val subImg_part_a2 = resultPartA2I.warpedImage
                        val transformMatrix_part_a2 = resultPartA2I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a2)

                        val result_part_a2 =
                            processAnswerPartThreeImage.processAnswerPartThreeImage(
                                subImg_part_a2,
                                transformMatrix_part_a2,
                                keysPart3,
                                indexStart3,
                                scorePerOnePart3
                            )
                        val correct2 = result_part_a2.correct
                        correctPart3 += correct2

                        val score2 = result_part_a2.score
                        scorePart3 += score2

                        resultPart3List.add(result_part_a2.resultText)

                        questionAnswerList =
                            (questionAnswerList + result_part_a2.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a2.questionSelectedAnswerList).toMutableList()

                        val transformedPoints2 = result_part_a2.transformedPoints

                        val transformedPoints1_2 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints2, originPoint)

                        transformedPointsList.addAll(transformedPoints1_2)
                    }
                    3 -> {
                        val indexStart3 = 2
                        // Question 3's crop takes selectedRowBottom_21_30 as one of its corners
                        // rather than a point from the part-two row.
                        val resultPartA3I = separateSubImage.cropPartThree_3Image(mat,
                            partTwo_3_4aBottomLeft, selectedRowBottom_21_30, partThree_3BottomLeft, partThree_2BottomLeft
                        )
                        val subImg_part_a3 = resultPartA3I.warpedImage
                        val transformMatrix_part_a3 = resultPartA3I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a3)

                        val result_part_a3 =
                            processAnswerPartThreeImage.processAnswerPartThreeImage(
                                subImg_part_a3,
                                transformMatrix_part_a3,
                                keysPart3,
                                indexStart3,
                                scorePerOnePart3
                            )
                        val correct3 = result_part_a3.correct
                        correctPart3 += correct3

                        val score3 = result_part_a3.score
                        scorePart3 += score3

                        resultPart3List.add(result_part_a3.resultText)

                        questionAnswerList =
                            (questionAnswerList + result_part_a3.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a3.questionSelectedAnswerList).toMutableList()

                        val transformedPoints3 = result_part_a3.transformedPoints

                        val transformedPoints1_3 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints3, originPoint)

                        transformedPointsList.addAll(transformedPoints1_3)
                    }
                    4 -> {
                        val indexStart3 = 3
                        // Question 4 also takes selectedRowBottom_21_30 as a corner, shared with
                        // question 3's crop.
                        val resultPartA4I =
                            separateSubImage.cropPartThree_4Image(mat,
                            selectedRowBottom_21_30, partTwo_5_6aBottomLeft, partThree_4BottomLeft, partThree_3BottomLeft
                        )
                        val subImg_part_a4 = resultPartA4I.warpedImage
                        val transformMatrix_part_a4 = resultPartA4I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a4)

                        val result_part_a4 =
                            processAnswerPartThreeImage.processAnswerPartThreeImage(
                                subImg_part_a4,
                                transformMatrix_part_a4,
                                keysPart3,
                                indexStart3,
                                scorePerOnePart3
                            )
                        val correct4 = result_part_a4.correct
                        correctPart3 += correct4

                        val score4 = result_part_a4.score
                        scorePart3 += score4

                        resultPart3List.add(result_part_a4.resultText)

                        questionAnswerList =
                            (questionAnswerList + result_part_a4.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a4.questionSelectedAnswerList).toMutableList()

                        val transformedPoints4 = result_part_a4.transformedPoints

                        val transformedPoints1_4 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints4, originPoint)

                        transformedPointsList.addAll(transformedPoints1_4)
                    }
                    5 -> {
                        val indexStart3 = 4
                        val resultPartA5I =
                            separateSubImage.cropPartThree_5Image(mat, partTwo_5_6aBottomLeft,
                            partTwo_7_8aBottomLeft, partThree_5BottomLeft, partThree_4BottomLeft)
                        val subImg_part_a5 = resultPartA5I.warpedImage
                        val transformMatrix_part_a5 = resultPartA5I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a5)

                        val result_part_a5 =
                            processAnswerPartThreeImage.processAnswerPartThreeImage(
                                subImg_part_a5,
                                transformMatrix_part_a5,
                                keysPart3,
                                indexStart3,
                                scorePerOnePart3
                            )
                        val correct5 = result_part_a5.correct
                        correctPart3 += correct5

                        val score5 = result_part_a5.score
                        scorePart3 += score5

                        resultPart3List.add(result_part_a5.resultText)

                        questionAnswerList =
                            (questionAnswerList + result_part_a5.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a5.questionSelectedAnswerList).toMutableList()

                        val transformedPoints5 = result_part_a5.transformedPoints

                        val transformedPoints1_5 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints5, originPoint)

                        transformedPointsList.addAll(transformedPoints1_5)
                    }
                    6 -> {
                        val indexStart3 = 5
                        // The last part-three crop uses three Points and closes on
                        // bottomRightPoint, matching the use of bottomLeftPoint in question 1.
                        val resultPartA6I =
                            separateSubImage.cropPartThree_6Image(mat,
                           partTwo_7_8aBottomLeft, bottomRightPoint, partThree_5BottomLeft)
                        val subImg_part_a6 = resultPartA6I.warpedImage
                        val transformMatrix_part_a6 = resultPartA6I.transformMatrix

                        gradeUtilsTNMK.matToBitmap(subImg_part_a6)

                        val result_part_a6 =
                            processAnswerPartThreeImage.processAnswerPartThreeImage(
                                subImg_part_a6,
                                transformMatrix_part_a6,
                                keysPart3,
                                indexStart3,
                                scorePerOnePart3
                            )
                        val correct6 = result_part_a6.correct
                        correctPart3 += correct6

                        val score6 = result_part_a6.score
                        scorePart3 += score6

                        resultPart3List.add(result_part_a6.resultText)

                        questionAnswerList =
                            (questionAnswerList + result_part_a6.questionAnswerList).toMutableList()
                        questionSelectedAnswerList = (questionSelectedAnswerList +
                                result_part_a6.questionSelectedAnswerList).toMutableList()

                        val transformedPoints6 = result_part_a6.transformedPoints

                        val transformedPoints1_6 = transformPointsToLargeImage.transformPointsToLargeImage(
                            transformedPoints6, originPoint)

                        transformedPointsList.addAll(transformedPoints1_6)
                    }
                }

                // i never goes past numberOfQuestionPart3, so this decrement happens at most once.
                if (i == numberOfQuestionPart3) {
                    release--
                }
                if (release == 0) {
                    break
                }
            }
        }
        //------------------------------END PART THREE---------------------------------
        //-----------------------------END QUIZ---------------------------------------

        //----------------------DRAW POINT ON TRANSFORMED IMAGE---------------------------
        val resultPointImage = drawPointOnLargeImage.drawPointOnLargeImage(mat, transformedPointsList,
            correctPart1, scorePart1, numberOfQuestionPart1, correctPart2List, scorePart2,
            numberOfQuestionPart2, correctPart3, scorePart3, numberOfQuestionPart3
        )

        // Drawing runs once, after all parts are graded, on the original mat with every collected
        // point and the per-part totals. The returned Mat becomes the Bitmap stored as
        // processedImage.
        val resultPointImageBitmap = gradeUtilsTNMK.matToBitmap(resultPointImage)

        //-------------------Arrange Question----------------------
        val checkForm = CheckForm()
        // checkFormInfo works out per-part question counts from quiz.form and the three raw
        // counts. Those counts, not the raw quiz values, are what the reordering uses.
        val result = checkForm.checkFormInfo(quiz.form, numberOfQuestionPart1,
            numberOfQuestionPart2, numberOfQuestionPart3)
        val part1Number = result.questionP1s
        val part2Number = result.questionP2s
        val part3Number = result.questionP3s

        // Reordering runs only when the form reports at least one part-two question; otherwise
        // both lists keep block order, part one first. Each list is copied into an ArrayList
        // before its arrange call, and the list returned replaces the old one.
        if (part2Number > 0) {
            val arrangeQuestionAnswer = ArrangeQuestionAnswer()
            questionAnswerList = arrangeQuestionAnswer.arrangeQuestionAnswerAsc(
                ArrayList(questionAnswerList), part1Number, part2Number, part3Number)
            questionSelectedAnswerList = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(
                ArrayList(questionSelectedAnswerList), part1Number, part2Number, part3Number)
        }

        // correctP2 joins the per-question strings with commas, for example "4/4,2/4,3/4". Parts
        // one and three each report one total as text.
        return AnswerSheetResult(
            quizCodeText = resultQuizCode,
            studentCodeText = resultStdCode,
            processedImage = resultPointImageBitmap,
            correctP1 = correctPart1.toString(),
            scoreP1 = scorePart1,
            correctP2 = correctPart2List.joinToString(","),
            scoreP2 = scorePart2,
            correctP3 = correctPart3.toString(),
            scoreP3 = scorePart3,
            resultTextP3 = resultPart3List.joinToString("; "),
            quizQuestionAnswerList = questionAnswerList,
            quizQuestionSelectedAnswerList = questionSelectedAnswerList
        )
    }
}
