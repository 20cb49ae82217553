/*
 * Grades one photo of an answer sheet in landscape orientation. It works out seventeen anchor
 * points, then crops and straightens the quiz-code block, the student-code block and the answer
 * regions of parts 1, 2 and 3, and scores each region against keys loaded from the databases. The
 * single method runs in a fixed order: anchors first, then the quiz code, which selects the key
 * set, then the three parts. Each part appends to shared lists of answers, selected answers and
 * circle points mapped onto the full image. Those points are drawn on the full image together with
 * the per-part totals, and that drawing becomes the returned bitmap. A null return means no key
 * was found for the quiz code that was read.
 */
package com.example.chamtn2025cs.unt2025_paper

import android.content.Context
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.FormInfo
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.other_utils.ArrangeQuestionAnswer
import com.example.chamtn2025cs.other_utils.CheckForm
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUntHor2025.createThresh
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUntHor2025.matToBitmap
import org.opencv.core.Mat
import org.opencv.core.Point
import kotlin.math.min

/**
 * Holds the context used to reach both database singletons, and the quiz whose id, question
 * counts, scores, form and student-code flag decide which regions are read and how they are
 * scored.
 */
class MatHandlerUntHor2025(
    private val context: Context,
    private val quiz: Quiz) {

    /**
     * Returns null only when the key lookup for the quiz code read from the image gives nothing.
     * Otherwise the result carries both codes, the per-part totals, the annotated bitmap and the
     * collected answer lists.
     */
    fun matProcess(mat: Mat): AnswerSheetResult? {
        // mat là ảnh ngang
        var bitmap = matToBitmap(mat)
        //Lấy threshold của ảnh
        val matThresh: Mat = createThresh(mat)
        // The thresholded copy is only turned into a bitmap. Every crop below reads from mat
        // itself, and bitmap is overwritten after each crop, so only the last assignment, the
        // drawing with all points, reaches the result.
        bitmap = matToBitmap(matThresh)

        // Anchors are given in a fixed layout frame where x runs from 0 to 2546 and y from 0 to
        // 1813. The four corner anchors (1, 2, 16, 17) go through convertCoordinateOfPoint, and
        // all the inner anchors go through getCenter on the image.
        val objPositionPoints = PositionPointsDataUntHor2025()

        //Với điểm quy chiếu thứ 1 ở góc dưới bên phải, lấy y
        val cp1 = objPositionPoints.convertCoordinateOfPoint(mat, AnchorPoint(1, 2546.0, 1813.0))
        //Với điểm quy chiếu thứ 2 ở góc dưới bên trái, lấy y
        val cp2 = objPositionPoints.convertCoordinateOfPoint(mat, AnchorPoint(2, 0.0, 1813.0))
        //Lấy điểm quy chiếu thứ 3
        val cp3 = objPositionPoints.getCenter(mat, AnchorPoint(3, 2133.0, 979.0))
        // Anchors 3 to 8 share layout row y = 979 and step from right to left, 400 apart up to
        // anchor 7. Adjacent pairs of them bound the six part 3 columns below.
        val cp4 = objPositionPoints.getCenter(mat, AnchorPoint(4, 1733.0, 979.0))
        val cp5 = objPositionPoints.getCenter(mat, AnchorPoint(5, 1333.0, 979.0))
        val cp6 = objPositionPoints.getCenter(mat, AnchorPoint(6, 933.0, 979.0))
        val cp7 = objPositionPoints.getCenter(mat, AnchorPoint(7, 533.0, 979.0))
        //Lấy toa độ của điểm điểm quy chiếu thứ 8
        val cp8 = objPositionPoints.getCenter(mat, AnchorPoint(8, 129.0, 979.0))
        //Lấy điểm quy chiếu thứ 9
        val cp9 = objPositionPoints.getCenter(mat, AnchorPoint(9, 2058.0, 492.0))
        //Lấy điểm quy chiếu thứ 10
        val cp10 = objPositionPoints.getCenter(mat, AnchorPoint(10, 1683.0, 358.0))
        // Anchors 10 to 12 share row y = 358, 375 apart. Together with anchor 9 they give the left
        // and right edges of the three part 1 blocks.
        val cp11 = objPositionPoints.getCenter(mat, AnchorPoint(11, 1308.0, 358.0))
        val cp12 = objPositionPoints.getCenter(mat, AnchorPoint(12, 933.0, 358.0))
        // Anchors 13 to 15 sit near the top of the layout, at y 96 or 92. Anchors 14 and 15 bound
        // the student-code block, and anchor 13 starts the first part 2 crop.
        val cp13 = objPositionPoints.getCenter(mat, AnchorPoint(13, 2058.0, 96.0))
        val cp14 = objPositionPoints.getCenter(mat, AnchorPoint(14, 625.0, 92.0))
        val cp15 = objPositionPoints.getCenter(mat, AnchorPoint(15, 117.0, 92.0))
        // Anchor 16 is the top-right corner and is used by both part 2 crops.
        val cp16 = objPositionPoints.convertCoordinateOfPoint(mat, AnchorPoint(16, 2546.0, 0.0))
        val cp17 = objPositionPoints.convertCoordinateOfPoint(mat, AnchorPoint(17, 0.0, 0.0))
        // One helper per stage. Each process result exposes transformedPoints, which go through
        // transformPointsToLargeImage before being collected, so every stored point is in
        // full-image terms.
        val objSep = SeparateSubImageUntHor2025()
        val objProcessQuizCodeImageUntHor2025 = ProcessQuizCodeImageUntHor2025()
        val objProcessStudentCodeImageUntHor2025 = ProcessStudentCodeImageUntHor2025()
        val objProcessAnswerPartOneImageUntHor2025 = ProcessAnswerPartOneImageUntHor2025()
        val objProcessAnswerPartTwoImageUntHor2025 = ProcessAnswerPartTwoImageUntHor2025()
        val objProcessAnswerPartThreeImageUntHor2025 = ProcessAnswerPartThreeImageUntHor2025()
        val objTransformPointsToLargeImageUntHor2025 = TransformPointsToLargeImageUntHor2025()
        val objDrawPointOnLargeImageUntHor2025 = DrawPointOnLargeImageUntHor2025()
        // Both ScoreDB here and KeyCodeDB below are reached through getInstance with the same
        // context.
        val scoreDB = ScoreDB.getInstance(context)
        val quizId = quiz.id
        val numberQuestionPart1 = quiz.numberOfQuestionPart1
        // Part 1 is read in blocks of six, so this rounds up. For example, 14 questions gives 13 /
        // 6 + 1 = 3 blocks, holding 6, 6 and 2 questions. Kotlin integer division truncates, so a
        // count of 0 still gives 1 block, which then reads min(6, 0) = 0 questions.
        val numberSubQuestionPart1 = (numberQuestionPart1 - 1) / 6 + 1
        val numberQuestionPart2 = quiz.numberOfQuestionPart2
        // Part 2 is counted in statements, four per question, and each crop holds two questions,
        // so the blocks are of eight. For example, 12 gives 11 / 8 + 1 = 2 crops: the first reads
        // min(2, 3) = 2 questions and the second reads min(2, 3 - 2) = 1.
        val numberSubQuestionPart2 = (numberQuestionPart2 - 1) / 8 + 1
        val numberQuestionPart3 = quiz.numberOfQuestionPart3
        val scorePerAnswer1 = quiz.scorePerOnePart1
        val scoreMap21 = quiz.scorePerOnePart21
        val scoreMap22 = quiz.scorePerOnePart22
        val scoreMap23 = quiz.scorePerOnePart23
        val scoreMap24 = quiz.scorePerOnePart24
        // The four part 2 score values are handed to every part 2 call as one map keyed 1 to 4.
        val scoreMap2 = mapOf(1 to scoreMap21, 2 to scoreMap22, 3 to scoreMap23, 4 to scoreMap24)
        val scorePerAnswer3 = quiz.scorePerOnePart3
        // These two lists are var because they may be replaced by sorted copies near the end. The
        // other lists only grow.
        var questionAnswerList = ArrayList<Answer>()
        var questionSelectedAnswerList = ArrayList<SelectedAnswer>()
        val correctStrParts2 = ArrayList<String>()
        val resultText3 = ArrayList<String>()
        // Gathers the marked points from every region, already mapped to the full image, for the
        // single drawing pass at the end.
        val transformedPoints = ArrayList<CirclePoint>()
        // Every transformPointsToLargeImage call below passes this same zero origin.
        val orgPoint = Point(0.0, 0.0)

        //--------------------------------------------------------------------------------------------------------
        val resultQuizCode = objSep.cropQuizCodeImage2025(mat, cp14, cp12, cp6)
        var img = resultQuizCode.warpedImage
        val transformMatrixCode = resultQuizCode.transformMatrix
        bitmap = matToBitmap(img)
        val resultCodeImage = objProcessQuizCodeImageUntHor2025
            .processQuizCodeImage2025(img, transformMatrixCode)
        val quizCode = resultCodeImage.result
        transformedPoints.addAll(
            objTransformPointsToLargeImageUntHor2025.transformPointsToLargeImage(
                resultCodeImage.transformedPoints, orgPoint
            )
        )
        //--------------------------------------------------------------------------------------------------------

        //--------------------------------------------------------------------------------------------------------
        var studentCode: String
        // The student-code crop is made whatever hasStdCode is. It is decoded only when hasStdCode
        // equals 1; any other value leaves studentCode empty and adds no points.
        val resultStudentCode = objSep.cropStudentCodeImage2025(mat, cp15, cp14, cp8)
        img = resultStudentCode.warpedImage
        val transformMatrixStdCode = resultStudentCode.transformMatrix
        if (quiz.hasStdCode == 1) {
            bitmap = matToBitmap(img)
            val resultStudentCodeImage =
                objProcessStudentCodeImageUntHor2025.processStudentCodeImage(
                    img, transformMatrixStdCode
                )

            studentCode = resultStudentCodeImage.result
            transformedPoints.addAll(
                objTransformPointsToLargeImageUntHor2025.transformPointsToLargeImage(
                    resultStudentCodeImage.transformedPoints, orgPoint
                )
            )
        } else {
            studentCode = ""
        }
        //--------------------------------------------------------------------------------------------------------


        val keyCodeDB = KeyCodeDB.getInstance(context)
        //Lấy key của quizCode
        val questionKeyList = keyCodeDB.getKeyByCode(quizId, quizCode)
        // With no keys for this quiz id and code, the method stops here with null. No answer
        // region has been read yet, and the quiz-code points gathered so far are dropped.
        if (questionKeyList.isNullOrEmpty()) {
            return null
        }

        //--------------------------------------------------------------------------------------------------------
        var totalCorrectPart1 = 0
        var totalScorePart1 = 0.0
        if (questionKeyList.isNullOrEmpty()) {
            return null
        }
        // getKey is called with the part number (1, 2 or 3) and that part's key class. A null or
        // empty key list for a part skips the whole part, leaving its totals at zero and adding
        // nothing to the lists.
        val keyListPart1 = scoreDB.getKey(quizId, questionKeyList, 1, KeyP1::class.java)
        if (!(keyListPart1.isNullOrEmpty())) {
            //Tách ảnh đáp án phần 1
            var i = 1
            // Block i picks its crop by number. Values above 3 match no branch, so at most 18 part
            // 1 questions are read.
            while (i <= numberSubQuestionPart1) {
                //Đọc đáp án phần 1: 6 câu 1 lần
                when (i) {
                    // Block 1 covers the first six questions. The fourth argument to
                    // processAnswerPartOneImage is 0, 6 or 12 for the three blocks, equal to the
                    // number of questions already covered by earlier blocks.
                    1 -> {
                        //Tinh toan so cau cua lan tach anh nay (toi da 6 cau)
                        val numberQuestion = min(6, numberQuestionPart1)
                        val resultCropOne_1_6 = objSep.cropPartOne_1_6Image(mat, cp12, cp11, cp6)
                        img = resultCropOne_1_6.warpedImage
                        val transformMatrixOne_1_6 = resultCropOne_1_6.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartOne = objProcessAnswerPartOneImageUntHor2025
                            .processAnswerPartOneImage(
                                img,
                                transformMatrixOne_1_6,
                                keyListPart1,
                                0,
                                numberQuestion,
                                scorePerAnswer1
                            )
                        // Each block adds its correct count and score to the part 1 totals and
                        // appends its answers, selections and mapped points. The order in which
                        // blocks run therefore sets the order of the lists.
                        totalCorrectPart1 += resultAnswerPartOne.correct
                        totalScorePart1 += resultAnswerPartOne.score
                        questionAnswerList.addAll(resultAnswerPartOne.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartOne.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartOne.transformedPoints,
                                    orgPoint
                                )
                        )
                    }

                    2 -> {
                        // Block 2 runs only when numberQuestionPart1 is at least 7, so this count
                        // is positive. For 14 questions it is min(6, 8) = 6.
                        val numberQuestion = min(6, numberQuestionPart1 - 6)
                        val resultCropOne_7_12 = objSep.cropPartOne_7_12Image(mat, cp11, cp10, cp5)
                        img = resultCropOne_7_12.warpedImage
                        val transformMatrixOne_7_12 = resultCropOne_7_12.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartOne = objProcessAnswerPartOneImageUntHor2025
                            .processAnswerPartOneImage(
                                img,
                                transformMatrixOne_7_12,
                                keyListPart1,
                                6,
                                numberQuestion,
                                scorePerAnswer1
                            )
                        totalCorrectPart1 += resultAnswerPartOne.correct
                        totalScorePart1 += resultAnswerPartOne.score
                        questionAnswerList.addAll(resultAnswerPartOne.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartOne.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartOne.transformedPoints,
                                    orgPoint
                                )
                        )
                    }

                    3 -> {
                        // For 14 questions this block reads min(6, 14 - 12) = 2.
                        val numberQuestion = min(6, numberQuestionPart1 - 12)
                        // The three part 1 crops share edges: the second anchor of one crop (12,
                        // 11, 10) is the first anchor of the next, with anchors 6, 5 and 4 as the
                        // lower points.
                        val resultCropOne_13_18 = objSep.cropPartOne_13_18Image(mat, cp10, cp9, cp4)
                        img = resultCropOne_13_18.warpedImage
                        val transformMatrixOne_13_18 = resultCropOne_13_18.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartOne = objProcessAnswerPartOneImageUntHor2025
                            .processAnswerPartOneImage(
                                img,
                                transformMatrixOne_13_18,
                                keyListPart1,
                                12,
                                numberQuestion,
                                scorePerAnswer1
                            )
                        totalCorrectPart1 += resultAnswerPartOne.correct
                        totalScorePart1 += resultAnswerPartOne.score
                        questionAnswerList.addAll(resultAnswerPartOne.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartOne.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartOne.transformedPoints,
                                    orgPoint
                                )
                        )
                    }
                }
                i++
            }
        }
        //--------------------------------------------------------------------------------------------------------

        //--------------------------------------------------------------------------------------------------------
        if (questionKeyList.isNullOrEmpty()) {
            return null
        }
        // Part 2 keeps no numeric correct total. Its per-question counts go into correctStrParts2
        // instead.
        var totalScorePart2 = 0.0
        val keyListPart2 = scoreDB.getKey(quizId, questionKeyList, 2, KeyP2::class.java)
        if (!(keyListPart2.isNullOrEmpty())) {
            var i = 1
            // As with part 1, iterations past 2 match no branch, so at most four part 2 questions
            // are read.
            while (i <= numberSubQuestionPart2) {
                //Tach anh danh cho phan 2
                //Doc dap an phan 2: toi da 2 cau 1 lan, moi cau gom 4 y
                when (i) {
                    1 -> {
                        // numberQuestionPart2 / 4 turns the statement count into questions. For
                        // example, 16 gives min(2, 4) = 2 and 4 gives min(2, 1) = 1.
                        val numberQuestion = min(2, numberQuestionPart2 / 4)
                        val resultCropTwo_1_2 = objSep.cropPartTwo_1_2Image(
                            mat,
                            cp13,
                            cp16, cp9
                        )
                        img = resultCropTwo_1_2.warpedImage
                        val transformMatrixTwo_1_2 = resultCropTwo_1_2.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartTwo =
                            objProcessAnswerPartTwoImageUntHor2025.processAnswerPartTwoImage(
                                img,
                                transformMatrixTwo_1_2!!,
                                keyListPart2,
                                0,
                                numberQuestion,
                                scoreMap2
                            )

                        // Each question read adds one "x/4" string, so correctStrParts2 gets one
                        // entry per question, for example "3/4" then "4/4". score2 is added only
                        // when the crop held a second question.
                        if (numberQuestion == 2) {
                            //Lưu số câu đúng của thí sinh ở câu 1 và 2
                            correctStrParts2.add("${resultAnswerPartTwo.correct1}/4")
                            correctStrParts2.add("${resultAnswerPartTwo.correct2}/4")

                            //Lưu điểm của thí sinh ở câu 1 và 2
                            totalScorePart2 += resultAnswerPartTwo.score1
                            totalScorePart2 += resultAnswerPartTwo.score2
                        } else {
                            //Lưu số câu đúng và điểm của thí sinh ở câu đầu tiên
                            correctStrParts2.add("${resultAnswerPartTwo.correct1}/4")

                            //Lưu điểm của thí sinh câu đầu tiên
                            totalScorePart2 += resultAnswerPartTwo.score1
                        }
                        questionAnswerList.addAll(resultAnswerPartTwo.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartTwo.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartTwo.transformedPoints,
                                    orgPoint
                                )
                        )
                    }

                    2 -> {
                        // Crop 2 runs only when numberQuestionPart2 is at least 9. For example, 12
                        // gives min(2, 3 - 2) = 1 and 16 gives min(2, 4 - 2) = 2.
                        val numberQuestion = min(2, numberQuestionPart2 / 4 - 2)
                        // This crop uses anchors 9 and 16 in the reverse order from crop 1, with
                        // anchor 3 as the third point. Crop 1 used 13, 16 and 9.
                        val resultCropTwo_3_4 = objSep.cropPartTwo_3_4Image(
                            mat,
                            cp9, cp16,
                            cp3
                        )
                        img = resultCropTwo_3_4.warpedImage
                        val transformMatrixTwo_3_4 = resultCropTwo_3_4.transformMatrix

                        bitmap = matToBitmap(img)

                        // An offset of 2 here follows the two questions covered by the first part
                        // 2 crop.
                        val resultAnswerPartTwo =
                            objProcessAnswerPartTwoImageUntHor2025.processAnswerPartTwoImage(
                                img,
                                transformMatrixTwo_3_4!!,
                                keyListPart2,
                                2,
                                numberQuestion,
                                scoreMap2
                            )

                        if (numberQuestion == 2) {
                            //Lưu số câu đúng và điểm của thí sinh ở câu 3 và 4
                            correctStrParts2.add("${resultAnswerPartTwo.correct1}/4")
                            correctStrParts2.add("${resultAnswerPartTwo.correct2}/4")

                            totalScorePart2 += resultAnswerPartTwo.score1
                            totalScorePart2 += resultAnswerPartTwo.score2
                        } else {
                            //Lưu số câu đúng và điểm của thí sinh ở câu 3
                            correctStrParts2.add("${resultAnswerPartTwo.correct1}/4")
                            totalScorePart2 += resultAnswerPartTwo.score1
                        }
                        questionAnswerList.addAll(resultAnswerPartTwo.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartTwo.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartTwo.transformedPoints,
                                    orgPoint
                                )
                        )
                    }
                }
                i++
            }
        }


        //--------------------------------------------------------------------------------------------------------

        //--------------------------------------------------------------------------------------------------------
        var totalCorrectPart3 = 0
        var totalScorePart3 = 0.0
        if (questionKeyList.isNullOrEmpty()) {
            return null
        }
        val keyListPart3 = scoreDB.getKey(quizId, questionKeyList, 3, KeyP3::class.java)

        if (!(keyListPart3.isNullOrEmpty())) {
            //Xử lý phần 3
            var i = 1
            // Part 3 uses one crop per question, so the loop runs numberQuestionPart3 times. Only
            // questions 1 to 6 have a branch; any later value matches none.
            while (i <= numberQuestionPart3) {
                //Doc dap an phan 3
                // lấy 1 câu
                when (i) {
                    1 -> {
                        // The columns for questions 1 to 6 are bounded by consecutive anchors from
                        // 8 down to 3 on row 979. Questions 1 to 3 use anchor 2 as the third
                        // point, and questions 4 to 6 use anchor 1.
                        val resultCropThree = objSep.cropPartThree_1Image(mat, cp8, cp7, cp2)
                        img = resultCropThree.warpedImage
                        val transformMatrixThree = resultCropThree.transformMatrix
                        bitmap = matToBitmap(img)
                        // i - 1 is the zero-based question index, from 0 for question 1 up to 5
                        // for question 6.
                        val resultAnswerPartThree =
                            objProcessAnswerPartThreeImageUntHor2025.processAnswerPartThreeImage(
                                img,
                                transformMatrixThree,
                                keyListPart3,
                                i - 1,
                                scorePerAnswer3
                            )
                        totalCorrectPart3 += resultAnswerPartThree.correct
                        totalScorePart3 += resultAnswerPartThree.score
                        // Each question adds one resultText entry. These entries are later joined
                        // with "; " in the returned result.
                        resultText3.add(resultAnswerPartThree.resultText)
                        questionAnswerList.addAll(resultAnswerPartThree.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartThree.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartThree.transformedPoints,
                                    orgPoint
                                )
                        )
                    }

                    2 -> {
                        val resultCropThree = objSep.cropPartThree_2Image(mat, cp7, cp6, cp2)
                        img = resultCropThree.warpedImage
                        val transformMatrixThree = resultCropThree.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartThree =
                            objProcessAnswerPartThreeImageUntHor2025.processAnswerPartThreeImage(
                                img,
                                transformMatrixThree,
                                keyListPart3,
                                i - 1,
                                scorePerAnswer3
                            )
                        totalCorrectPart3 += resultAnswerPartThree.correct
                        totalScorePart3 += resultAnswerPartThree.score
                        resultText3.add(resultAnswerPartThree.resultText)
                        questionAnswerList.addAll(resultAnswerPartThree.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartThree.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartThree.transformedPoints,
                                    orgPoint
                                )
                        )
                    }

                    3 -> {
                        val resultCropThree = objSep.cropPartThree_3Image(mat, cp6, cp5, cp2)
                        img = resultCropThree.warpedImage
                        val transformMatrixThree = resultCropThree.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartThree =
                            objProcessAnswerPartThreeImageUntHor2025.processAnswerPartThreeImage(
                                img,
                                transformMatrixThree,
                                keyListPart3,
                                i - 1,
                                scorePerAnswer3
                            )
                        totalCorrectPart3 += resultAnswerPartThree.correct
                        totalScorePart3 += resultAnswerPartThree.score
                        resultText3.add(resultAnswerPartThree.resultText)
                        questionAnswerList.addAll(resultAnswerPartThree.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartThree.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartThree.transformedPoints,
                                    orgPoint
                                )
                        )
                    }

                    4 -> {
                        val resultCropThree = objSep.cropPartThree_4Image(mat, cp5, cp4, cp1)
                        img = resultCropThree.warpedImage
                        val transformMatrixThree = resultCropThree.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartThree =
                            objProcessAnswerPartThreeImageUntHor2025.processAnswerPartThreeImage(
                                img,
                                transformMatrixThree,
                                keyListPart3,
                                i - 1,
                                scorePerAnswer3
                            )
                        totalCorrectPart3 += resultAnswerPartThree.correct
                        totalScorePart3 += resultAnswerPartThree.score
                        resultText3.add(resultAnswerPartThree.resultText)
                        questionAnswerList.addAll(resultAnswerPartThree.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartThree.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartThree.transformedPoints,
                                    orgPoint
                                )
                        )
                    }

                    5 -> {
                        val resultCropThree = objSep.cropPartThree_5Image(mat, cp4, cp3, cp1)
                        img = resultCropThree.warpedImage
                        val transformMatrixThree = resultCropThree.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartThree =
                            objProcessAnswerPartThreeImageUntHor2025.processAnswerPartThreeImage(
                                img,
                                transformMatrixThree,
                                keyListPart3,
                                i - 1,
                                scorePerAnswer3
                            )
                        totalCorrectPart3 += resultAnswerPartThree.correct
                        totalScorePart3 += resultAnswerPartThree.score
                        resultText3.add(resultAnswerPartThree.resultText)
                        questionAnswerList.addAll(resultAnswerPartThree.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartThree.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartThree.transformedPoints,
                                    orgPoint
                                )
                        )
                    }

                    6 -> {
                        // The last column is cut from only two anchors, 3 and 1, unlike the other
                        // five columns, which each take three.
                        val resultCropThree = objSep.cropPartThree_6Image(mat, cp3, cp1)
                        img = resultCropThree.warpedImage
                        val transformMatrixThree = resultCropThree.transformMatrix
                        bitmap = matToBitmap(img)
                        val resultAnswerPartThree =
                            objProcessAnswerPartThreeImageUntHor2025.processAnswerPartThreeImage(
                                img,
                                transformMatrixThree,
                                keyListPart3,
                                i - 1,
                                scorePerAnswer3
                            )
                        totalCorrectPart3 += resultAnswerPartThree.correct
                        totalScorePart3 += resultAnswerPartThree.score
                        resultText3.add(resultAnswerPartThree.resultText)
                        questionAnswerList.addAll(resultAnswerPartThree.questionAnswerList)
                        questionSelectedAnswerList.addAll(
                            resultAnswerPartThree.questionSelectedAnswerList
                        )
                        transformedPoints.addAll(
                            objTransformPointsToLargeImageUntHor2025
                                .transformPointsToLargeImage(
                                    resultAnswerPartThree.transformedPoints,
                                    orgPoint
                                )
                        )
                    }
                }
                i++
            }
        }
        //--------------------------------------------------------------------------------------------------------
        bitmap = matToBitmap(
            objDrawPointOnLargeImageUntHor2025.drawPointOnLargeImage(
                mat, transformedPoints
                , totalCorrectPart1
                , totalScorePart1
                , numberQuestionPart1
                , correctStrParts2
                , totalScorePart2
                , numberQuestionPart2
                , totalCorrectPart3
                , totalScorePart3
                , numberQuestionPart3
            )
        )
        // CheckForm derives questionP1s, questionP2s and questionP3s from quiz.form and the three
        // question counts. The lists are reordered only when questionP2s is above zero.
        val objCheckForm = CheckForm()
        val formInfo: FormInfo = objCheckForm.checkFormInfo(
            quiz.form,
            numberQuestionPart1,
            numberQuestionPart2,
            numberQuestionPart3
        )
        val questionP1s = formInfo.questionP1s
        val questionP2s = formInfo.questionP2s
        val questionP3s = formInfo.questionP3s
        //Biến quesionP2s biến câu map trong db
        if (questionP2s > 0) {
            // Until this point the lists are in reading order: part 1 blocks, then part 2 crops,
            // then part 3 columns. ArrayList(...) passes fresh copies, and the sorted results
            // replace the originals.
            questionAnswerList = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(
                ArrayList(questionAnswerList), questionP1s, questionP2s, questionP3s
            )
            questionSelectedAnswerList = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(
                ArrayList(questionSelectedAnswerList), questionP1s, questionP2s, questionP3s
            )
        }

        // The part 1 and part 3 correct counts are returned as strings. Part 2 is returned as its
        // per-question strings joined with commas, such as "3/4,4/4", and the part 3 texts are
        // joined with "; ".
        return AnswerSheetResult(
            quizCode, studentCode, bitmap, "$totalCorrectPart1"
            , totalScorePart1, correctStrParts2.joinToString(",")
            , totalScorePart2, "$totalCorrectPart3", totalScorePart3
            , resultText3.joinToString("; "), questionAnswerList, questionSelectedAnswerList
        )
    }
}
