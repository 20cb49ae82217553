/*
 * Grades one scanned answer sheet, given as an OpenCV Mat, against a Quiz and returns the marked
 * image with scores and per-question answers. The single method first locates anchor points on the
 * sheet. It then crops and warps each region in a fixed order: quiz code, optional student code,
 * part one in blocks of eight, part two in blocks, and part three one question at a time. The quiz
 * code read from the image selects the answer keys in KeyCodeDB and ScoreDB, so it must be read
 * before any part is scored. Circle points, counts and scores from every region build up in local
 * lists and totals, which feed the drawing step and the final AnswerSheetResult.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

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

import kotlin.math.min

/**
 * The context is used only to reach the KeyCodeDB and ScoreDB singletons. The Quiz supplies the
 * question counts, per-question scores, form and student-code flag that decide how many regions
 * are read and how they are scored.
 */
class MatHandler2025KHTN10(private val context: Context, private val quiz: Quiz) {
    /**
     * Returns null only when no key code matches the quiz code read from the image. If a part key
     * is missing, a result is still returned; that part's counts and scores stay zero and its text
     * list stays empty. The same Mat is cropped for every region and is passed again to the
     * drawing step at the end.
     */
    fun matProcess(mat: Mat): AnswerSheetResult? {
        // Xu li hinh anh tong the
        GradeUtils2025KHTN10.matToBitmap(mat)

        // Each AnchorPoint carries an id and two coordinates, with x from 0 to 2193 and y from 0
        // to 3093. Neighbouring crop regions below share these points as common corners, so moving
        // one anchor changes every region that uses it.
        val positionPointsData = PositionPointsData()
        // The y=3093 row gives one edge of part three questions 7 to 12; anchors 1 to 5 split it
        // into columns at x 1828, 1462, 1097, 731 and 365.
        val diem1 = positionPointsData.getCenter(mat,AnchorPoint(1,1828.0,3093.0))
        val diem2 = positionPointsData.getCenter(mat,AnchorPoint(2,1462.0,3093.0))
        val diem3 = positionPointsData.getCenter(mat,AnchorPoint(3,1097.0,3093.0))
        val diem4 = positionPointsData.getCenter(mat,AnchorPoint(4,731.0,3093.0))
        val diem5 = positionPointsData.getCenter(mat,AnchorPoint(5,365.0,3093.0))
        // Anchors 6, 7 and 31 go through convertCoordinateOfPoint instead of getCenter. They sit
        // at the extreme coordinates (2193,3093), (0,3093) and (2193,0), and each is used by
        // exactly one crop.
        val diem6 = positionPointsData.convertCoordinateOfPoint(mat,AnchorPoint(6,2193.0,3093.0))
        val diem7 = positionPointsData.convertCoordinateOfPoint(mat,AnchorPoint(7,0.0,3093.0))
        // The y=2160 row is shared by both rows of part three cells: it closes questions 1 to 6
        // and opens questions 7 to 12.
        val diem8 = positionPointsData.getCenter(mat,AnchorPoint(8,2193.0,2160.0))
        val diem9 = positionPointsData.getCenter(mat,AnchorPoint(9,1828.0,2160.0))
        val diem10 = positionPointsData.getCenter(mat,AnchorPoint(10,1462.0,2160.0))
        val diem11 = positionPointsData.getCenter(mat,AnchorPoint(11,1097.0,2160.0))
        val diem12 = positionPointsData.getCenter(mat,AnchorPoint(12,731.0,2160.0))
        val diem13 = positionPointsData.getCenter(mat,AnchorPoint(13,365.0,2160.0))
        val diem14 = positionPointsData.getCenter(mat,AnchorPoint(14,0.0,2160.0))
        // The y=1226 row separates part one and part two from part three, so its anchors appear in
        // crops on both sides of it.
        val diem15 = positionPointsData.getCenter(mat,AnchorPoint(15,2193.0,1226.0))
        val diem16 = positionPointsData.getCenter(mat,AnchorPoint(16,1828.0,1226.0))
        val diem17 = positionPointsData.getCenter(mat,AnchorPoint(17,1462.0,1226.0))
        val diem18 = positionPointsData.getCenter(mat,AnchorPoint(18,1097.0,1226.0))
        val diem19 = positionPointsData.getCenter(mat,AnchorPoint(19,731.0,1226.0))
        // Anchor 20 at x=548 appears only on this row and splits part one into its two blocks;
        // anchor 21 at x=365 gives part three questions 1 and 2 their shared edge.
        val diem20 = positionPointsData.getCenter(mat,AnchorPoint(20,548.0,1226.0))
        val diem21 = positionPointsData.getCenter(mat,AnchorPoint(21,365.0,1226.0))
        val diem22 = positionPointsData.getCenter(mat,AnchorPoint(22,0.0,1226.0))
        // Anchors 23 to 25 at y=748 form the edge between the code areas and part two. Anchors 26
        // to 28 at y=602 bound part one and the first part-two block, so that block takes corners
        // from both rows.
        val diem23 = positionPointsData.getCenter(mat,AnchorPoint(23,2193.0,748.0))
        val diem24 = positionPointsData.getCenter(mat,AnchorPoint(24,1911.0,748.0))
        val diem25 = positionPointsData.getCenter(mat,AnchorPoint(25,1462.0,748.0))
        val diem26 = positionPointsData.getCenter(mat,AnchorPoint(26,1097.0,602.0))
        val diem27 = positionPointsData.getCenter(mat,AnchorPoint(27,548.0,602.0))
        val diem28 = positionPointsData.getCenter(mat,AnchorPoint(28,0.0,602.0))
        // Anchors 29 and 30 at y=43, with 31 at y=0, bound the quiz code and student code regions
        // on their small-y side.
        val diem29 = positionPointsData.getCenter(mat,AnchorPoint(29,1911.0,43.0))
        val diem30 = positionPointsData.getCenter(mat,AnchorPoint(30,1475.0,43.0))
        val diem31 = positionPointsData.convertCoordinateOfPoint(mat,AnchorPoint(31,2193.0,0.0))
        positionPointsData.convertCoordinateOfPoint(mat,AnchorPoint(32,142.0,142.0))

        // Separate vung anh nho
        val separateSubImages = SeparateSubImage2025KHTN10()
        //Vung anh ma de
        val processQuizCodeImage = ProcessQuizCodeImage2025KHTN10()

        //Vung anh ma sinh vien
        val processStudentCodeImage = ProcessStudentCodeImage2025KHTN10()

        //Xu ly phan mot
        val processAnswerPartOneImage = ProcessAnswerPartOneImage2025KHTN10()

        //Xu ly phan hai
        val processAnswerPartTwoImage = ProcessAnswerPartTwoImage2025KHTN10()

        //Xu ly phan ba
        val processAnswerPartThreeImage = ProcessAnswerPartThreeImage2025KHTN10()

        val transformPointsToLargeImage = TransformPointsToLargeImage2025KHTN10()
        // Ve cac diem tren anh goc
        val drawPointOnLargeImage = DrawPointOnLargeImage2025KHTN10()
        // Shared ScoreDB instance used for all three part-key lookups below.
        val scoreDB = ScoreDB.getInstance(context)

        val dataID = quiz.id
        // Number of eight-question blocks for part one, rounded up. For example, 8 questions give
        // 7/8+1 = 1 and 9 give 8/8+1 = 2. With 0 questions, Kotlin's truncating division still
        // gives (-1)/8+1 = 1.
        val quiz_code_number = (quiz.numberOfQuestionPart1 - 1) / 8 + 1
        val numberOfQuestionPart1 = quiz.numberOfQuestionPart1
        // Whole groups of four part-two items; any remainder is dropped, so 10 items give 2.
        val quiz_4_number = quiz.numberOfQuestionPart2 / 4
        val numberOfQuestionPart2 = quiz.numberOfQuestionPart2
        val numberOfQuestionPart3 = quiz.numberOfQuestionPart3
        val scorePerOnePart1 = quiz.scorePerOnePart1
        val scorePerOnePart21 = quiz.scorePerOnePart21
        val scorePerOnePart22 = quiz.scorePerOnePart22
        val scorePerOnePart23 = quiz.scorePerOnePart23
        val scorePerOnePart24 = quiz.scorePerOnePart24
        // Keys 1 to 4 map to scorePerOnePart21 through scorePerOnePart24, and the whole map is
        // passed unchanged to every part-two call.
        val scorePerOnePart2 = mapOf(
            1 to scorePerOnePart21,
            2 to scorePerOnePart22,
            3 to scorePerOnePart23,
            4 to scorePerOnePart24
        )
        val scorePerOnePart3 = quiz.scorePerOnePart3

        // Collects circle points from every region, in processing order, for the drawing step.
        // Each batch is first passed through transformPointsToLargeImage with the zero point
        // pointV.
        val points = mutableListOf<CirclePoint>() // Khai báo danh sách mau toa do diem
        // One "x/4" entry per part-two block, joined with commas in the result.
        val answerText2 = mutableListOf<String>()
        // One resultText entry per part-three question, joined with "; " in the result.
        val answerText3 = mutableListOf<String>()

        // xu ly vung ma de
        val pointV = Point(0.0,0.0)
        // Every crop call passes its four anchors in this order of AnchorPoint coordinates:
        // smaller x/smaller y, larger x/smaller y, larger x/larger y, smaller x/larger y. Here
        // they are 29 (1911,43), 31 (2193,0), 23 (2193,748) and 24 (1911,748).
        val quizCodeSeparatedImage = separateSubImages.cropQuizCodeImage2025(mat, diem29, diem31, diem23, diem24)
        val warpedQuizCodeImg = quizCodeSeparatedImage.warpedImage
        val transformMatrixQuizCode =  quizCodeSeparatedImage.transformMatrix
        GradeUtils2025KHTN10.matToBitmap(warpedQuizCodeImg)
        // The quiz code is always read, whatever the quiz settings, because it is the lookup key
        // for every answer key below. Only the code and its circle points are kept from the
        // result.
        val (_, quizCode, quizCode_points) = processQuizCodeImage.processQuizCodeImage2025(warpedQuizCodeImg, transformMatrixQuizCode)
        val newQuizCode_points = transformPointsToLargeImage.transformPointsToLargeImage(quizCode_points, pointV)
        points.addAll(newQuizCode_points)

        // xu ly vung ma sinh vien
        var studentCode = ""
        // The student code area is cropped even when hasStdCode is not 1. It is only read, and its
        // points collected, when the flag is 1; otherwise studentCode stays an empty string in the
        // result.
        val studentCodeSeparatedImage = separateSubImages.cropStudentCodeImage2025(mat, diem30, diem29, diem24, diem25)
        val warpedStudentCodeImg = studentCodeSeparatedImage.warpedImage
        val transformMatrixStudentCode = studentCodeSeparatedImage.transformMatrix
        if(quiz.hasStdCode == 1) {
            GradeUtils2025KHTN10.matToBitmap(warpedStudentCodeImg)
            val (_, studentCodeT, studentCode_points) = processStudentCodeImage.processStudentCodeImage(warpedStudentCodeImg, transformMatrixStudentCode)
            studentCode = studentCodeT
            val newStudentCode_points = transformPointsToLargeImage.transformPointsToLargeImage(studentCode_points, pointV)
            points.addAll(newStudentCode_points)
        }
        // Xu ly vung part1
        //Tra cuu toa do cau tra loi dung
        val questionAnswerList :MutableList<Answer> = mutableListOf()
        val questionSelectedAnswerList :MutableList<SelectedAnswer> = mutableListOf()
        // Maps the quiz id and the scanned code to the key id used by ScoreDB. A code with no
        // stored key gives null or empty here and ends grading with null before any part is
        // cropped.
        val quizCode_dataID =KeyCodeDB.getInstance(context).getKeyByCode(dataID, quizCode)
        if (quizCode_dataID.isNullOrEmpty()) {
            return null
        }
        // Part number 1 with KeyP1 fetches the part-one key. A null or empty key skips part one
        // entirely, leaving correctAnswer and quizCodeScore1 at zero and adding no part-one
        // answers.
        val dataID_quiz_code = scoreDB.getKey(dataID, quizCode_dataID, 1, KeyP1::class.java)
        //So cau dung
        var correctAnswer = 0
        var quizCodeScore1 = 0.0
        if(!(dataID_quiz_code.isNullOrEmpty())) {
            // With 12 part-one questions, quiz_code_number is 2. Block 1 reads 8 questions from
            // offset 0, and block 2 reads min(8, 12 - 8) = 4 from offset 8. Indices above 2 match
            // no branch and add nothing.
            for (index in 1..quiz_code_number) {
                when (index) {
                    1 -> {
                        // The offset (index-1)*8 and this count tell the processor which slice of
                        // the key to compare; for block 1 of a 5-question part, the count is
                        // min(8, 5) = 5.
                        val iQuestionPerImage = min(8, numberOfQuestionPart1 - (index-1) * 8)
                        // Block 1 spans x 0 to 548 between rows y=602 and y=1226 (anchors 28, 27,
                        // 20 and 22).
                        val part1_1_8separatedImage = separateSubImages.cropPartOne_1_8Image(mat, diem28, diem27, diem20, diem22)
                        val warped_part1_1_8Img = part1_1_8separatedImage.warpedImage
                        val transformMatrix_part1_1_8 = part1_1_8separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part1_1_8Img)
                        val tem = processAnswerPartOneImage.processAnswerPartOneImage(
                            warped_part1_1_8Img,
                            transformMatrix_part1_1_8, dataID_quiz_code, (index-1) * 8, iQuestionPerImage, scorePerOnePart1)
                        // Each block adds its correct count and score to the part-one totals. Its
                        // answer and selected-answer lists are appended in block order, and that
                        // order is kept when no rearranging happens at the end.
                        correctAnswer += tem.correct
                        quizCodeScore1 += tem.score
                        questionAnswerList.addAll(tem.questionAnswerList)
                        val tQuestionSelectedAnswerPart1 = tem.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart1)
                        val points1 = tem.transformedPoints
                        val newPoints1 = transformPointsToLargeImage.transformPointsToLargeImage(points1, pointV)
                        points.addAll(newPoints1)
                    }

                    2 -> {
                        val iQuestionPerImage = min(8, numberOfQuestionPart1 - (index-1) * 8) // min(y,z) lay gia tri nho hon giua y va z..
                        // Block 2 reuses anchors 27 and 20 as its left edge and extends to x=1097
                        // through anchors 26 and 18.
                        val part1_2_9séparatedImage = separateSubImages.cropPartOne_09_16Image(mat, diem27, diem26, diem18, diem20)
                        val warped_part1_2_9Img = part1_2_9séparatedImage.warpedImage
                        val transformMatrix_part1_2_9 = part1_2_9séparatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part1_2_9Img)
                        // Same call as block 1 but with offset 8, so the processor starts at the
                        // ninth entry of the part-one key.
                        val tem = processAnswerPartOneImage.processAnswerPartOneImage(
                            warped_part1_2_9Img,
                            transformMatrix_part1_2_9, dataID_quiz_code, (index-1) * 8, iQuestionPerImage, scorePerOnePart1)
                        correctAnswer += tem.correct
                        quizCodeScore1 += tem.score
                        questionAnswerList.addAll(tem.questionAnswerList)
                        val tQuestionSelectedAnswerPart1 = tem.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart1)
                        val points1 = tem.transformedPoints
                        val newPoints1 = transformPointsToLargeImage.transformPointsToLargeImage(points1, pointV)
                        points.addAll(newPoints1)
                    }
                }
            }
        }

        // Xu ly vung part2
        //Tra cuu toa do dung
        if (quizCode_dataID.isNullOrEmpty()) {
            return null
        }
        // Part number 2 with KeyP2 fetches the part-two key. When it is null or empty, the loop is
        // skipped and answerText2 stays empty, so the result carries an empty string for it.
        val dataID_quiz_code_4 = scoreDB.getKey(dataID, quizCode_dataID, 2, KeyP2::class.java )
        var scoreDungSai_4 = 0.0 // tong diem dung sai
        if(!(dataID_quiz_code_4.isNullOrEmpty())) {
            // Only blocks 1 to 3 have crop regions, so a quiz_4_number above 3 adds nothing beyond
            // the third block.
            for (index in 1..quiz_4_number) {
                when (index) {
                    1 -> {
                        // Block 1 is a four-sided region with corners (1097,602), (1462,748),
                        // (1462,1226) and (1097,1226). Its small-y edge is not level because
                        // anchors 26 and 25 lie on different rows.
                        val part2_1separatedImage = separateSubImages.cropPartTwo_1Image(mat, diem26, diem25, diem17,diem18)
                        val warped_part2_1Img = part2_1separatedImage.warpedImage
                        val transformMatrix_part2_1 = part2_1separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part2_1Img)
                        // index - 1 selects the block within the part-two key; the constant 1 and
                        // the whole scorePerOnePart2 map are passed the same way for every block.
                        val tem_4 = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            warped_part2_1Img,
                            transformMatrix_part2_1,
                            dataID_quiz_code_4,
                            index - 1,
                            1,
                            scorePerOnePart2)
                        // correct1 is written over a fixed 4, giving text such as "3/4", and
                        // score1 is added to the part-two total.
                        answerText2.add("${tem_4.correct1}/4")
                        scoreDungSai_4 += tem_4.score1
                        questionAnswerList.addAll(tem_4.questionAnswerList)
                        val tQuestionSelectedAnswerPart2 = tem_4.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart2)
                        val points2 = tem_4.transformedPoints
                        val newPoints2 = transformPointsToLargeImage.transformPointsToLargeImage(points2, pointV)
                        points.addAll(newPoints2)
                    }

                    2 -> {
                        // Block 2 corners are (1462,748), (1911,748), (1828,1226) and (1462,1226).
                        // Its edge with block 3 is slanted because anchors 24 and 16 have
                        // different x values.
                        val part2_2separatedImage = separateSubImages.cropPartTwo_2Image(mat, diem25, diem24, diem16,diem17)
                        val warped_part2_2Img = part2_2separatedImage.warpedImage
                        val transformMatrix_part2_2 = part2_2separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part2_2Img)
                        val tem_4 = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            warped_part2_2Img,
                            transformMatrix_part2_2,
                            dataID_quiz_code_4,
                            index - 1,
                            1,
                            scorePerOnePart2)
                        answerText2.add("${tem_4.correct1}/4")
                        scoreDungSai_4 += tem_4.score1
                        questionAnswerList.addAll(tem_4.questionAnswerList)
                        val tQuestionSelectedAnswerPart2 = tem_4.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart2)
                        val points2 = tem_4.transformedPoints
                        val newPoints2 = transformPointsToLargeImage.transformPointsToLargeImage(points2, pointV)
                        points.addAll(newPoints2)
                    }

                    3 -> {
                        // Block 3 closes part two at x=2193 through anchors 23 and 15, sharing
                        // anchors 24 and 16 with block 2.
                        val part2_3separatedImage = separateSubImages.cropPartTwo_3Image(mat, diem24, diem23, diem15,diem16)
                        val warped_part2_3Img = part2_3separatedImage.warpedImage
                        val transformMatrix_part2_3 = part2_3separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part2_3Img)
                        val tem_4 = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            warped_part2_3Img,
                            transformMatrix_part2_3,
                            dataID_quiz_code_4,
                            index - 1,
                            1,
                            scorePerOnePart2)
                        answerText2.add("${tem_4.correct1}/4")
                        scoreDungSai_4 += tem_4.score1
                        questionAnswerList.addAll(tem_4.questionAnswerList)
                        val tQuestionSelectedAnswerPart2 = tem_4.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart2)
                        val points2 = tem_4.transformedPoints
                        val newPoints2 = transformPointsToLargeImage.transformPointsToLargeImage(points2, pointV)
                        points.addAll(newPoints2)
                    }
                }
            }
        }
        // Xu ly vung part3
        //Tra cuu toa do dung
        if (quizCode_dataID.isNullOrEmpty()) {
            return null
        }
        // Part number 3 with KeyP3 fetches the part-three key. Unlike parts one and two, the loop
        // below runs once per question rather than per block.
        val dataID_quiz_code_2 =scoreDB.getKey(dataID, quizCode_dataID, 3, KeyP3::class.java)
        // countCorrect_2 and score3 sum each question's correct count and score for the part-three
        // totals.
        var countCorrect_2 = 0
        var score3 = 0.0
        if(!(dataID_quiz_code_2.isNullOrEmpty())) {
            // Questions map to a grid of two rows of six cells. Questions 1 to 6 run left to right
            // between y=1226 and y=2160, and questions 7 to 12 between y=2160 and y=3093. Columns
            // break at x 0, 365, 731, 1097, 1462, 1828 and 2193, and question numbers above 12
            // match no branch.
            for (index in 1..numberOfQuestionPart3) {
                when (index) {
                    1 -> {
                        // Question 1 cell: (0,1226), (365,1226), (365,2160), (0,2160).
                        val part3_1separatedImage = separateSubImages.cropPartThree_1Image(mat, diem22, diem21, diem13, diem14)
                        val warped_part3_1Img = part3_1separatedImage.warpedImage
                        val transformMatrix_part3_1 = part3_1separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_1Img)
                        // index - 1 is the zero-based position of this question in the part-three
                        // key.
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_1Img,
                            transformMatrix_part3_1,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        // resultText is kept per question, so answerText3 gets one entry for each
                        // question read.
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }

                    2 -> {
                        // Question 2 shares anchors 21 and 13 with question 1 and extends to
                        // x=731.
                        val part3_2separatedImage = separateSubImages.cropPartThree_2Image(mat, diem21, diem19, diem12, diem13)
                        val warped_part3_2Img = part3_2separatedImage.warpedImage
                        val transformMatrix_part3_2 = part3_2separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_2Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_2Img,
                            transformMatrix_part3_2,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                    3 -> {
                        // Question 3 spans x 731 to 1097, sharing anchors 19 and 12 with question
                        // 2.
                        val part3_3separatedImage = separateSubImages.cropPartThree_3Image(mat, diem19, diem18, diem11, diem12)
                        val warped_part3_3Img = part3_3separatedImage.warpedImage
                        val transformMatrix_part3_3 = part3_3separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_3Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_3Img,
                            transformMatrix_part3_3,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                    4 -> {
                        // Question 4 spans x 1097 to 1462, reusing anchors 18 and 17 that also
                        // bound part one block 2 and part two block 1.
                        val part3_4separatedImage = separateSubImages.cropPartThree_4Image(mat, diem18, diem17, diem10, diem11)
                        val warped_part3_4Img = part3_4separatedImage.warpedImage
                        val transformMatrix_part3_4 = part3_4separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_4Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_4Img,
                            transformMatrix_part3_4,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                    5 -> {
                        // Question 5 spans x 1462 to 1828.
                        val part3_5separatedImage = separateSubImages.cropPartThree_5Image(mat, diem17, diem16, diem9, diem10)
                        val warped_part3_5Img = part3_5separatedImage.warpedImage
                        val transformMatrix_part3_5 = part3_5separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_5Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_5Img,
                            transformMatrix_part3_5,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                    6 -> {
                        // Question 6 closes the first row at x=2193 through anchors 15 and 8.
                        val part3_6separatedImage = separateSubImages.cropPartThree_6Image(mat, diem16, diem15, diem8, diem9)
                        val warped_part3_6Img = part3_6separatedImage.warpedImage
                        val transformMatrix_part3_6 = part3_6separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_6Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_6Img,
                            transformMatrix_part3_6,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                    7 -> {
                        // Question 7 starts the second row and uses anchor 7, one of the
                        // convertCoordinateOfPoint points, as its (0,3093) corner.
                        val part3_7separatedImage = separateSubImages.cropPartThree_7Image(mat, diem14, diem13, diem5, diem7)
                        val warped_part3_7Img = part3_7separatedImage.warpedImage
                        val transformMatrix_part3_7 = part3_7separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_7Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_7Img,
                            transformMatrix_part3_7,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                    8 -> {
                        // Question 8 spans x 365 to 731 in the second row.
                        val part3_8separatedImage = separateSubImages.cropPartThree_8Image(mat, diem13, diem12, diem4, diem5)
                        val warped_part3_8Img = part3_8separatedImage.warpedImage
                        val transformMatrix_part3_8 = part3_8separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_8Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_8Img,
                            transformMatrix_part3_8,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                    9 -> {
                        // Question 9 spans x 731 to 1097 in the second row.
                        val part3_9separatedImage = separateSubImages.cropPartThree_9Image(mat, diem12, diem11, diem3, diem4)
                        val warped_part3_9Img = part3_9separatedImage.warpedImage
                        val transformMatrix_part3_9 = part3_9separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_9Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_9Img,
                            transformMatrix_part3_9,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }

                    10 -> {
                        // Question 10 spans x 1097 to 1462 in the second row.
                        val part3_10separatedImage = separateSubImages.cropPartThree_10Image(mat, diem11, diem10, diem2, diem3)
                        val warped_part3_10Img = part3_10separatedImage.warpedImage
                        val transformMatrix_part3_10 = part3_10separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_10Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_10Img,
                            transformMatrix_part3_10,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }

                    11 -> {
                        // Question 11 spans x 1462 to 1828 in the second row.
                        val part3_11separatedImage = separateSubImages.cropPartThree_11Image(mat, diem10, diem9, diem1, diem2)
                        val warped_part3_11Img = part3_11separatedImage.warpedImage
                        val transformMatrix_part3_11 = part3_11separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_11Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_11Img,
                            transformMatrix_part3_11,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                    12 -> {
                        // Question 12 uses anchor 6 at (2193,3093), the other
                        // convertCoordinateOfPoint corner, together with anchor 1, which it shares
                        // with question 11.
                        val part3_12separatedImage = separateSubImages.cropPartThree_12Image(mat, diem9, diem8, diem6, diem1)
                        val warped_part3_12Img = part3_12separatedImage.warpedImage
                        val transformMatrix_part3_12 = part3_12separatedImage.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(warped_part3_12Img)
                        val tem_2 = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            warped_part3_12Img,
                            transformMatrix_part3_12,
                            dataID_quiz_code_2,
                            index - 1,
                            scorePerOnePart3)
                        countCorrect_2 += tem_2.correct
                        score3 += tem_2.score
                        answerText3.add(tem_2.resultText)
                        questionAnswerList.addAll(tem_2.questionAnswerList)
                        val tQuestionSelectedAnswerPart3 = tem_2.questionSelectedAnswerList
                        questionSelectedAnswerList.addAll(tQuestionSelectedAnswerPart3)

                        val points3 = tem_2.transformedPoints
                        val newPoints3 = transformPointsToLargeImage.transformPointsToLargeImage(points3, pointV)
                        points.addAll(newPoints3)
                    }
                }
            }
        }

        //vê các điểm vào anh
        val imageResult = drawPointOnLargeImage.drawPointOnLargeImage(mat, points,
            correctAnswer, quizCodeScore1, numberOfQuestionPart1,
            answerText2, scoreDungSai_4, numberOfQuestionPart2,
            countCorrect_2, score3,numberOfQuestionPart3
            )
        // The drawing step receives the original mat, every collected point and the three parts'
        // totals and question counts. The image it returns is converted to the bitmap stored in
        // the result.
        val result_bitmap = GradeUtils2025KHTN10.matToBitmap(imageResult)

        // Sap xep lai cau hoi ton tai

        val formInfo = CheckForm().checkFormInfo(quiz.form,
            numberOfQuestionPart1,
            numberOfQuestionPart2,
            numberOfQuestionPart3)
        // Each is assigned exactly once in the branch below, which lets them be vals.
        val resultQuestionAnswer: MutableList<Answer>
        val resultQuestionSelectedAnswer: MutableList<SelectedAnswer>

        val questionP1s = formInfo.questionP1s
        val questionP2s = formInfo.questionP2s
        val questionP3s = formInfo.questionP3s

        // Rearranging happens only when the form reports part-two questions. Otherwise the lists
        // keep collection order: part one blocks, then part two blocks, then part three questions.
        if (formInfo.questionP2s > 0) {
            // The lists are copied into new ArrayLists and passed along with the per-part counts
            // from checkFormInfo, not the raw quiz counts.
            resultQuestionAnswer = ArrangeQuestionAnswer()
                .arrangeQuestionAnswerAsc(
                    ArrayList(questionAnswerList),
                    questionP1s,
                    questionP2s,
                    questionP3s,
                )
            resultQuestionSelectedAnswer = ArrangeQuestionAnswer()
                .arrangeQuestionSelectedAnswerAsc(
                    ArrayList(questionSelectedAnswerList),
                    questionP1s,
                    questionP2s,
                    questionP3s,
                )
        }else {
            // Here the result holds the same mutable list objects that were built above.
            resultQuestionAnswer = questionAnswerList
            resultQuestionSelectedAnswer = questionSelectedAnswerList
        }

        // Part one and part three counts go in as strings, part two as the comma-joined "x/4"
        // texts, and part three texts joined with "; "; all scores stay doubles.
        return AnswerSheetResult(
            quizCode,
            studentCode,
            result_bitmap,
            correctAnswer.toString(),
            quizCodeScore1,
            answerText2.joinToString(separator = ","),
            scoreDungSai_4,
            countCorrect_2.toString(),
            score3,
            answerText3.joinToString(separator = "; "),
            resultQuestionAnswer,
            resultQuestionSelectedAnswer
        )
    }
}
