package com.example.chamtn2025cs.utils_azota2025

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

class MatHandlerWriteAzota2025(
    private val context: Context,
    private val quiz: Quiz
) {
    fun matProcess(mat: Mat): AnswerSheetResult? {
        // Tọa độ của 28 điểm mỏ neo
        val points = PositionPointsDataWriteAzota2025()
        // Số thứ tự / Tên điểm neo, Tọa độ x, y
        points.getCenter(mat, AnchorPoint(1, 61.0, 207.0))
        val point2 = points.getCenter(mat, AnchorPoint(2, 1029.0, 207.0))
        val point3 = points.getCenter(mat, AnchorPoint(3, 1331.0, 207.0))

        points.getCenter(mat, AnchorPoint(4, 61.0, 573.0))
        val point5 = points.getCenter(mat, AnchorPoint(5, 1029.0, 573.0))
        val point6 = points.getCenter(mat, AnchorPoint(6, 1331.0, 573.0))

        val point7 = points.getCenter(mat, AnchorPoint(7, 61.0, 728.0))
        val point8 = points.getCenter(mat, AnchorPoint(8, 290.0, 728.0))
        val point9 = points.getCenter(mat, AnchorPoint(9, 457.0, 728.0))
        val point10 = points.getCenter(mat, AnchorPoint(10, 623.0, 728.0))
        val point11 = points.getCenter(mat, AnchorPoint(11, 851.0, 728.0))
        val point12 = points.getCenter(mat, AnchorPoint(12, 1081.0, 728.0))
        val point13 = points.getCenter(mat, AnchorPoint(13, 1310.0, 728.0))

        val point14 = points.getCenter(mat, AnchorPoint(14, 290.0, 894.0))
        val point15 = points.getCenter(mat, AnchorPoint(15, 457.0, 894.0))
        val point16 = points.getCenter(mat, AnchorPoint(16, 623.0, 894.0))

        val point17 = points.getCenter(mat, AnchorPoint(17, 290.0, 994.0))
        val point18 = points.getCenter(mat, AnchorPoint(18, 457.0, 994.0))
        val point19 = points.getCenter(mat, AnchorPoint(19, 623.0, 994.0))

        val point20 = points.getCenter(mat, AnchorPoint(20, 61.0, 1160.0))
        val point21 = points.getCenter(mat, AnchorPoint(21, 290.0, 1160.0))
        val point22 = points.getCenter(mat, AnchorPoint(22, 457.0, 1160.0))
        val point23 = points.getCenter(mat, AnchorPoint(23, 623.0, 1160.0))
        val point24 = points.getCenter(mat, AnchorPoint(24, 851.0, 1160.0))
        val point25 = points.getCenter(mat, AnchorPoint(25, 1081.0, 1160.0))
        val point26 = points.getCenter(mat, AnchorPoint(26, 1310.0, 1160.0))

        val point27 = points.getCenter(mat, AnchorPoint(27, 61.0, 1593.0))
        val point28 = points.getCenter(mat, AnchorPoint(28, 61.0, 2027.0))

        // Lớp phân tách ảnh thành các ảnh nhỏ
        val separateSubImage = SeparateSubImageWriteAzota2025()

        // Lớp xử lý mã đề
        val processQuizCodeImage = ProcessQuizCodeImageWriteAzota2025()

        // Lớp xử lý mã số sinh viên
        val processStudentCodeImage = ProcessStudentCodeImageWriteAzota2025()

        // Lớp xử lý phần 1
        val processAnswerPartOneImage = ProcessAnswerPartOneImageWriteAzota2025()

        // Lớp xử lý phần 2
        val processAnswerPartTwoImage = ProcessAnswerPartTwoImageWriteAzota2025()

        // Lớp xử lý phần 3
        val processAnswerPartThreeImage = ProcessAnswerPartThreeImageWriteAzota2025()

        // Lớp tính toán tọa độ trên ảnh lớn
        val transformPointsToLargeImage = TransformPointsToLargeImageAzota2025()

        // Lớp vẽ điểm lên ảnh lớn
        val drawPointOnLargeImage = DrawPointOnLargeImageAzota2025()

        // Khởi tạo cơ sở dữ liệu đáp án
        val scoreDB = ScoreDB.getInstance(context)

        // Khởi tạo các biến
        // ID đề thi
        val quizId = quiz.id

        // Chuyển Mat thành ảnh Bitmap
        GradeUtilsAzota2025.matToBitmap(mat)

        // Số câu phần 1
        val numberOfQuestionPartOne = quiz.numberOfQuestionPart1

        // Số vòng lặp
        val rangeQuestionPartOne = ((numberOfQuestionPartOne - 1) / 10) + 1

        // Số câu phần 2
        val numberOfQuestionPartTwo = quiz.numberOfQuestionPart2

        // Số vòng lặp
        val rangeQuestionPartTwo = ((numberOfQuestionPartTwo) / 4)

        // Số câu phần 3
        val numberOfQuestionPartThree = quiz.numberOfQuestionPart3

        // Điểm mỗi câu phần 1
        val perPointQuestionPartOne = quiz.scorePerOnePart1

        // Điểm mỗi câu phần 2
        val perPointQuestionPartTwo: Map<Int, Double> = mapOf(
            1 to quiz.scorePerOnePart21,
            2 to quiz.scorePerOnePart22,
            3 to quiz.scorePerOnePart23,
            4 to quiz.scorePerOnePart24)

        // Điểm mỗi câu phần 3
        val perPointQuestionPartThree = quiz.scorePerOnePart3

        // Mã đề
        val quizCode: String
        // Mã số sinh viên
        var studentCode = ""

        // Số câu đúng phần 1
        var correctAnswerNumberPartOne = 0
        // Điểm của phần 1
        var overallScorePartOne = 0.0

        // Đáp án phần 2
        val answerPartTwo: MutableList<String> = mutableListOf()
        // Điểm của phần 2
        var overallScorePartTwo = 0.0

        // Đáp án phần 3
        val answerPartThree: MutableList<String> = mutableListOf()
        // Điểm của phần 3
        var overallScorePartThree = 0.0
        // Tổng số câu đúng phần 3
        var overallCorrectAnswerNumberPartThree = 0

        // Marked points from every region are collected here in sheet coordinates, and they are
        // drawn onto the full image in a single pass at the end. Each region adds its points
        // exactly once, when it is processed.
        val circlePoints = mutableListOf<CirclePoint>()

        // Each graded region appends its question and answer entries here. The list is var because
        // it is replaced by the sorted copy near the end.
        var questionAnswerList: MutableList<Answer> = mutableListOf()
        // This list receives the selected answers in the same append order as the question and
        // answer list. It is replaced by the sorted copy when part 2 exists.
        var questionSelectedAnswerList: MutableList<SelectedAnswer> = mutableListOf()

        // Gốc tọa độ
        val originPoint = Point(0.0, 0.0)

        /**
         * Cắt và hiệu chỉnh phối cảnh phần mã đề
         */
        val quizCodeCropResult = separateSubImage.cropQuizCodeImage2025(mat, point3, point6)
        // Ảnh mã đề
        val quizCodeImage = quizCodeCropResult.warpedImage
        // Ma trận biến đổi
        val quizCodeTransformMatrix = quizCodeCropResult.transformMatrix
        // Chuyển Mat thành ảnh Bitmap
        val bitmap = GradeUtilsAzota2025.matToBitmap(quizCodeImage)

        /**
         * Xử lý mã đề
         */
        // Mã đề
        val quizCodeProcessResult = processQuizCodeImage.processQuizCodeImage2025(quizCodeImage, quizCodeTransformMatrix)
        // The quiz code read from the sheet selects which stored key is used. That lookup can end
        // grading with null.
        quizCode = quizCodeProcessResult.result
        // Vẽ điểm trong phần mã đề, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
        circlePoints.addAll(
            transformPointsToLargeImage.transformPointsToLargeImage(
                transformedPoints = quizCodeProcessResult.transformedPoints,
                topLefPoint = originPoint
            )
        )

        /**
         * Xử lý mã sinh viên nếu tồn tại
         */
        // Hứng kết quả đã cắt trước
        val studentCodeCropResult = separateSubImage.cropStudentCodeImage2025(
            image = mat,
            point2 = point2,
            point3 = point3,
            point6 = point6,
            point5 = point5
        )
        // Ảnh mã sinh viên
        val studentCodeImage = studentCodeCropResult.warpedImage
        // Ma trận biến đổi
        val studentCodeTransformMatrix = studentCodeCropResult.transformMatrix
        // The student code region is cropped on every sheet, but it is read only when the quiz
        // enables student codes. Otherwise the student code stays an empty string, and no points
        // from that region are drawn.
        if (quiz.hasStdCode == 1) {
            // Chuyển Mat thành ảnh Bitmap
            val bitmap = GradeUtilsAzota2025.matToBitmap(studentCodeImage)

            // Mã số sinh viên
            val studentCodeProcessResult = processStudentCodeImage.processStudentCodeImage(studentCodeImage, studentCodeTransformMatrix)
            studentCode = studentCodeProcessResult.result
            // Vẽ điểm trong phần mã sinh viên, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
            circlePoints.addAll(
                transformPointsToLargeImage.transformPointsToLargeImage(
                    transformedPoints = studentCodeProcessResult.transformedPoints,
                    topLefPoint = originPoint
                )
            )
        }

        // The key is looked up by quiz id together with the quiz code read from the sheet. The
        // result is then used to fetch each part's key.
        val answerByOneQuiz: String? = KeyCodeDB.getInstance(context).getKeyByCode(quizId, quizCode)
        // A missing or empty key for this quiz and the code read from the sheet ends the whole
        // grading with null. That covers a misread quiz code too. The quiz code, and the student
        // code when enabled, are read before this check, so their points are never drawn or
        // returned in that case.
        if (answerByOneQuiz == null || answerByOneQuiz.isEmpty()) {
            return null
        }

        /**
         * Xử lý phần 1
         */
        // Lấy đáp án đề trước rồi chấm phần 1
        val keyPartOne = scoreDB.getKey(quizId, answerByOneQuiz, 1, KeyP1::class.java)
        // Part 1 is graded only when a key exists for it. Otherwise its count and score stay 0,
        // while the image and summary are still produced.
        if (!keyPartOne.isNullOrEmpty()) {
            // This offset tells the part 1 processor where this block starts in the key and in
            // question numbering. It is 0, 12 and 24 for blocks 1, 2 and 3. Each branch adds 12 to
            // the previous value, so the branches must run in order from 1.
            var numberClimb = 0
            // Each pass covers one printed block of up to 12 questions, and only passes 1 to 3
            // have a branch. The pass count comes from the number of part 1 questions. For
            // example, 28 questions give ((28 - 1) / 10) + 1 = 3 passes, with question counts 12,
            // 12 and 4.
            for (i in 1..rangeQuestionPartOne) {
                when (i) {
                    1 -> {
                        numberClimb = 0
                        // This is the number of questions graded in this block, capped at the 12
                        // the block holds. With 28 questions the three blocks get min(12, 28) =
                        // 12, min(12, 16) = 12 and min(12, 4) = 4.
                        val totalNumber = min(12, numberOfQuestionPartOne - numberClimb)
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 1 câu 1-12 (Ảnh phần 1.1)
                         */
                        val answerPartOneCropResult = separateSubImage.cropPartOne_1_12Image(
                            image = mat,
                            point7 = point7,
                            point8 = point8,
                            point21 = point21,
                            point20 = point20
                        )
                        // Ảnh phần 1.1
                        val answerPartOneImage = answerPartOneCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartOneTransformMatrix = answerPartOneCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartOneImage)

                        /**
                         * Xử lý phần 1, câu 1-12
                         */
                        val answerPartOneProcessResult = processAnswerPartOneImage.processAnswerPartOneImage(
                            image = answerPartOneImage,
                            m = answerPartOneTransformMatrix,
                            keyP1s = keyPartOne,
                            startQuestion = numberClimb,
                            numOfQuestions = totalNumber,
                            scorePerOneP1 = perPointQuestionPartOne
                        )

                        // The counts and scores from every block add up to the part 1 totals shown
                        // on the image and returned.
                        correctAnswerNumberPartOne += answerPartOneProcessResult.correct
                        overallScorePartOne += answerPartOneProcessResult.score
                        questionAnswerList.addAll(answerPartOneProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartOneProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 1, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartOneProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                    2 -> {
                        // Block 2 starts 12 questions after block 1. With 28 questions the offset
                        // becomes 12 and the block grades min(12, 28 - 12) = 12 questions.
                        numberClimb = numberClimb + 12
                        val totalNumber = min(12, numberOfQuestionPartOne - numberClimb)
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 1 câu 13-24 (Ảnh phần 1.2)
                         */
                        val answerPartOneCropResult = separateSubImage.cropPartOne_13_24Image(
                            mat,
                            point20,
                            point21,
                            point27
                        )
                        // Ảnh phần 1.2
                        val answerPartOneImage = answerPartOneCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartOneTransformMatrix = answerPartOneCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartOneImage)

                        /**
                         * Xử lý phần 1, câu 13-24
                         */
                        val answerPartOneProcessResult = processAnswerPartOneImage.processAnswerPartOneImage(
                            image = answerPartOneImage,
                            m = answerPartOneTransformMatrix,
                            keyP1s = keyPartOne,
                            startQuestion = numberClimb,
                            numOfQuestions = totalNumber,
                            scorePerOneP1 = perPointQuestionPartOne
                        )

                        // Block 2 adds to the same running totals as block 1.
                        correctAnswerNumberPartOne += answerPartOneProcessResult.correct
                        overallScorePartOne += answerPartOneProcessResult.score
                        questionAnswerList.addAll(answerPartOneProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartOneProcessResult.questionSelectedAnswerList)
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartOneProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                    3 -> {
                        // Block 3 starts at offset 24. With 28 questions it grades min(12, 28 -
                        // 24) = 4 questions, so only part of the block is read.
                        numberClimb = numberClimb + 12
                        val totalNumber = min(12, numberOfQuestionPartOne - numberClimb)
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 1 câu 25-36 (Ảnh phần 1.3)
                         */
                        val answerPartOneCropResult = separateSubImage.cropPartOne_25_36Image(
                            image = mat,
                            point27 = point27,
                            point21 = point21,
                            point28 = point28
                        )
                        // Ảnh phần 1.3
                        val answerPartOneImage = answerPartOneCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartOneTransformMatrix = answerPartOneCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartOneImage)

                        /**
                         * Xử lý phần 1, câu 25-36
                         */
                        val answerPartOneProcessResult = processAnswerPartOneImage.processAnswerPartOneImage(
                            image = answerPartOneImage,
                            m = answerPartOneTransformMatrix,
                            keyP1s = keyPartOne,
                            startQuestion = numberClimb,
                            numOfQuestions = totalNumber,
                            scorePerOneP1 = perPointQuestionPartOne
                        )

                        // Block 3 adds to the same running totals as blocks 1 and 2.
                        correctAnswerNumberPartOne += answerPartOneProcessResult.correct
                        overallScorePartOne += answerPartOneProcessResult.score
                        questionAnswerList.addAll(answerPartOneProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartOneProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 1 lên ảnh lớn
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartOneProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                }
            }
        }

        /**
         * Xử lý phần 2
         */
        // Lấy đáp án đề trước rồi chấm phần 2
        val keyPartTwo = scoreDB.getKey(quizId, answerByOneQuiz, 2, KeyP2::class.java)
        // Part 2 is graded only when a key exists for it. Otherwise no "x/4" entries are added,
        // and its score stays 0.
        if (!keyPartTwo.isNullOrEmpty()) {
            // This offset selects the part 2 question for the current pass: 0 for the first
            // question up to 5 for the sixth. It grows by one per branch, so the branches rely on
            // the loop visiting them in order starting at 1.
            var numberClimb = 0
            // Each pass grades one whole part 2 question, and every question holds four
            // statements. That is why the count is divided by 4 and each result is written as
            // "x/4". Only passes 1 to 6 have a branch, so at most six questions are graded.
            for (i in 1..rangeQuestionPartTwo) {
                when (i) {
                    1 -> {
                        numberClimb = 0
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 2, câu 1 (Ảnh phần 2.1)
                         */
                        val answerPartTwoCropResult = separateSubImage.cropPartTwo_1Image(
                            image = mat,
                            point8 = point8,
                            point9 = point9,
                            point15 = point15,
                            point14 = point14
                        )
                        // Ảnh phần 2.1
                        val answerPartTwoImage = answerPartTwoCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartTwoTransformMatrix = answerPartTwoCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        /**
                         * Xử lý phần 2, câu 1
                         */
                        val answerPartTwoProcessResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            answerPartTwoImage,
                            answerPartTwoTransformMatrix,
                            keyPartTwo,
                            numberClimb,
                            1,
                            perPointQuestionPartTwo
                        )
                        // Each part 2 question adds one "correct/4" entry in pass order. These
                        // entries are later joined with commas for the result.
                        answerPartTwo.add("${answerPartTwoProcessResult.correct1}/4")

                        // Only the score for the first question in this result is added, because
                        // each call grades one question.
                        overallScorePartTwo += answerPartTwoProcessResult.score1
                        questionAnswerList.addAll(answerPartTwoProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartTwoProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 2, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartTwoProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                    2 -> {
                        numberClimb = numberClimb + 1
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 2, câu 2 (Ảnh phần 2.2)
                         */
                        val answerPartTwoCropResult = separateSubImage.cropPartTwo_2Image(
                            image = mat,
                            point9 = point9,
                            point10 = point10,
                            point16 = point16,
                            point15 = point15
                        )
                        // Ảnh phần 2.2
                        val answerPartTwoImage = answerPartTwoCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartTwoTransformMatrix = answerPartTwoCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        /**
                         * Xử lý phần 2, câu 2
                         */
                        val answerPartTwoProcessResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            answerPartTwoImage,
                            answerPartTwoTransformMatrix,
                            keyPartTwo,
                            numberClimb,
                            1,
                            perPointQuestionPartTwo
                        )
                        // Entries are added in question order, so the joined text lists the
                        // questions in order.
                        answerPartTwo.add("${answerPartTwoProcessResult.correct1}/4")

                        overallScorePartTwo += answerPartTwoProcessResult.score1
                        questionAnswerList.addAll(answerPartTwoProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartTwoProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 2, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartTwoProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                    3 -> {
                        numberClimb = numberClimb + 1
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 2, câu 3 (Ảnh phần 2.3)
                         */
                        val answerPartTwoCropResult = separateSubImage.cropPartTwo_3Image(
                            mat,
                            point10,
                            point11,
                            point16
                        )
                        // Ảnh phần 2.3
                        val answerPartTwoImage = answerPartTwoCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartTwoTransformMatrix = answerPartTwoCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        /**
                         * Xử lý phần 2, câu 3
                         */
                        val answerPartTwoProcessResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            answerPartTwoImage,
                            answerPartTwoTransformMatrix,
                            keyPartTwo,
                            numberClimb,
                            1,
                            perPointQuestionPartTwo
                        )
                        // This is the third part 2 entry, and its crop uses three anchors instead
                        // of four.
                        answerPartTwo.add("${answerPartTwoProcessResult.correct1}/4")

                        overallScorePartTwo += answerPartTwoProcessResult.score1
                        questionAnswerList.addAll(answerPartTwoProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartTwoProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 2, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartTwoProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                    4 -> {
                        numberClimb = numberClimb + 1
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 2, câu 4 (Ảnh phần 2.4)
                         */
                        val answerPartTwoCropResult = separateSubImage.cropPartTwo_4Image(
                            image = mat,
                            point17 = point17,
                            point18 = point18,
                            point22 = point22,
                            point21 = point21
                        )
                        // Ảnh phần 2.4
                        val answerPartTwoImage = answerPartTwoCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartTwoTransformMatrix = answerPartTwoCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        /**
                         * Xử lý phần 2, câu 4
                         */
                        val answerPartTwoProcessResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            answerPartTwoImage,
                            answerPartTwoTransformMatrix,
                            keyPartTwo,
                            numberClimb,
                            1,
                            perPointQuestionPartTwo
                        )
                        // The fourth question is cut from the lower row of anchors, 17, 18, 22 and
                        // 21.
                        answerPartTwo.add("${answerPartTwoProcessResult.correct1}/4")

                        overallScorePartTwo += answerPartTwoProcessResult.score1
                        questionAnswerList.addAll(answerPartTwoProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartTwoProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 2, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartTwoProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                    5 -> {
                        numberClimb = numberClimb + 1
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 2, câu 5 (Ảnh phần 2.5)
                         */
                        val answerPartTwoCropResult = separateSubImage.cropPartTwo_5Image(
                            image = mat,
                            point18 = point18,
                            point19 = point19,
                            point23 = point23,
                            point22 = point22
                        )
                        // Ảnh phần 2.5
                        val answerPartTwoImage = answerPartTwoCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartTwoTransformMatrix = answerPartTwoCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        /**
                         * Xử lý phần 2, câu 5
                         */
                        val answerPartTwoProcessResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            answerPartTwoImage,
                            answerPartTwoTransformMatrix,
                            keyPartTwo,
                            numberClimb,
                            1,
                            perPointQuestionPartTwo
                        )
                        // The fifth question uses the lower row of anchors between 18 and 23.
                        answerPartTwo.add("${answerPartTwoProcessResult.correct1}/4")

                        overallScorePartTwo += answerPartTwoProcessResult.score1
                        questionAnswerList.addAll(answerPartTwoProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartTwoProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 2, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartTwoProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                    6 -> {
                        numberClimb = numberClimb + 1
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 2, câu 6 (Ảnh phần 2.6)
                         */
                        val answerPartTwoCropResult = separateSubImage.cropPartTwo_6Image(
                            mat,
                            point19,
                            point24,
                            point23
                        )
                        // Ảnh phần 2.6
                        val answerPartTwoImage = answerPartTwoCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartTwoTransformMatrix = answerPartTwoCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        /**
                         * Xử lý phần 2, câu 6
                         */
                        val answerPartTwoProcessResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            answerPartTwoImage,
                            answerPartTwoTransformMatrix,
                            keyPartTwo,
                            numberClimb,
                            1,
                            perPointQuestionPartTwo
                        )
                        // The sixth question crop uses three anchors: 19, 24 and 23.
                        answerPartTwo.add("${answerPartTwoProcessResult.correct1}/4")

                        overallScorePartTwo += answerPartTwoProcessResult.score1
                        questionAnswerList.addAll(answerPartTwoProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartTwoProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 2, chỉ vẽ 1 lần cho đến khi tất cả phần khác hoàn thành
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartTwoProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }
                }
            }
        }

        /**
         * Xử lý phần 3
         */
        // Lấy đáp án đề trước rồi chấm phần 3
        val keyPartThree = scoreDB.getKey(quizId, answerByOneQuiz, 3, KeyP3::class.java)
        // Part 3 is graded only when a key exists for it. Otherwise its text list stays empty, and
        // its count and score stay 0.
        if (!keyPartThree.isNullOrEmpty()) {
            // This offset selects the part 3 question for the current pass: 0, 1 or 2. It is
            // increased in each later branch, so passes must run in order from 1.
            var numberClimb = 0
            // This loop runs once per part 3 question, but only passes 1 to 3 have a branch. Each
            // pass is one question box with its own crop. Any count above 3 adds passes that do
            // nothing, and a count of 0 runs no pass.
            for (i in 1..numberOfQuestionPartThree) {
                when (i) {
                    1 -> {
                        numberClimb = 0
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 3, câu 1 (Ảnh phần 3.1)
                         */
                        val answerPartThreeCropResult = separateSubImage.cropPartThree_1Image(
                            image = mat,
                            point11 = point11,
                            point12 = point12,
                            point25 = point25,
                            point24 = point24
                        )
                        // Ảnh phần 3.1
                        val answerPartThreeImage = answerPartThreeCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartThreeTransformMatrix = answerPartThreeCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        /**
                         * Xử lý phần 3, câu 1
                         */
                        val answerPartThreeProcessResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            image = answerPartThreeImage,
                            m = answerPartThreeTransformMatrix,
                            keyP3s = keyPartThree,
                            startQuestion = numberClimb,
                            scorePerOneP3 = perPointQuestionPartThree
                        )
                        // Correct counts and scores add up over the part 3 questions that are
                        // graded.
                        overallCorrectAnswerNumberPartThree += answerPartThreeProcessResult.correct
                        overallScorePartThree += answerPartThreeProcessResult.score
                        // Each part 3 question adds its result text in order. The texts are joined
                        // with "; " in the returned result.
                        answerPartThree.add(answerPartThreeProcessResult.resultText)
                        questionAnswerList.addAll(answerPartThreeProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartThreeProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 3 lên ảnh lớn
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartThreeProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }

                    2 -> {
                        numberClimb = numberClimb + 1
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 3, câu 2 (Ảnh phần 3.2)
                         */
                        val answerPartThreeCropResult = separateSubImage.cropPartThree_2Image(
                            image = mat,
                            point12 = point12,
                            point13 = point13,
                            point26 = point26,
                            point25 = point25
                        )
                        // Ảnh phần 3.2
                        val answerPartThreeImage = answerPartThreeCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartThreeTransformMatrix = answerPartThreeCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        /**
                         * Xử lý phần 3, câu 2
                         */
                        val answerPartThreeProcessResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            image = answerPartThreeImage,
                            m = answerPartThreeTransformMatrix,
                            keyP3s = keyPartThree,
                            startQuestion = numberClimb,
                            scorePerOneP3 = perPointQuestionPartThree
                        )
                        // The second part 3 question adds to the same running totals.
                        overallCorrectAnswerNumberPartThree += answerPartThreeProcessResult.correct
                        overallScorePartThree += answerPartThreeProcessResult.score
                        answerPartThree.add(answerPartThreeProcessResult.resultText)
                        questionAnswerList.addAll(answerPartThreeProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartThreeProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 3 lên ảnh lớn
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartThreeProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }

                    3 -> {
                        numberClimb = numberClimb + 1
                        /**
                         * Cắt và hiệu chỉnh phối cảnh phần 3, câu 3 (Ảnh phần 3.3)
                         */
                        val answerPartThreeCropResult = separateSubImage.cropPartThree_3Image(
                            mat,
                            point13,
                            point26
                        )
                        // Ảnh phần 3.3
                        val answerPartThreeImage = answerPartThreeCropResult.warpedImage
                        // Ma trận biến đổi
                        val answerPartThreeTransformMatrix = answerPartThreeCropResult.transformMatrix
                        // Chuyển Mat thành ảnh Bitmap
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        /**
                         * Xử lý phần 3, câu 3
                         */
                        val answerPartThreeProcessResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            image = answerPartThreeImage,
                            m = answerPartThreeTransformMatrix,
                            keyP3s = keyPartThree,
                            startQuestion = numberClimb,
                            scorePerOneP3 = perPointQuestionPartThree
                        )
                        // The third part 3 question uses a crop with only two anchors, 13 and 26.
                        overallCorrectAnswerNumberPartThree += answerPartThreeProcessResult.correct
                        overallScorePartThree += answerPartThreeProcessResult.score
                        answerPartThree.add(answerPartThreeProcessResult.resultText)
                        questionAnswerList.addAll(answerPartThreeProcessResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerPartThreeProcessResult.questionSelectedAnswerList)
                        // Vẽ điểm trong phần 3 lên ảnh lớn
                        circlePoints.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                transformedPoints = answerPartThreeProcessResult.transformedPoints,
                                topLefPoint = originPoint
                            )
                        )
                    }

                }
            }
        }

        // Vẽ điểm lên ảnh lớn
        val largeImage = GradeUtilsAzota2025.matToBitmap(
            drawPointOnLargeImage.drawPointOnLargeImage(
                image = mat,
                transformedPoints = circlePoints,

                correctP1 = correctAnswerNumberPartOne, // Số câu đúng
                scoreP1 = overallScorePartOne, // Tổng số điểm
                totalQuestion1 = numberOfQuestionPartOne, // Tổng số câu

                correctP2 = answerPartTwo, // Danh sách đáp án
                scoreP2 = overallScorePartTwo,
                totalQuestion2 = numberOfQuestionPartTwo,

                correctP3 = overallCorrectAnswerNumberPartThree,
                scoreP3 = overallScorePartThree,
                totalQuestion3 = numberOfQuestionPartThree
            )
        )

        /**
         * Kiểm tra form
         */
        val formInfo = CheckForm().checkFormInfo(
            form = quiz.form,
            numberOfQuestionP1 = numberOfQuestionPartOne,
            numberOfQuestionP2 = numberOfQuestionPartTwo,
            numberOfQuestionP3 = numberOfQuestionPartThree
        )
        // These per-part counts come from the form check rather than the quiz fields. They are
        // used only to order the result lists.
        val q1Number = formInfo.questionP1s
        val q2Number = formInfo.questionP2s
        val q3Number = formInfo.questionP3s
        // Sắp xếp câu hỏi - đáp án theo thứ tự tăng dần
        if (q2Number > 0) {
            // The list is copied into a new ArrayList before it is passed in. The sorted result
            // then replaces the accumulated list.
            questionAnswerList = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(
                answers = ArrayList(questionAnswerList),
                questionP1s = q1Number,
                questionP2s = q2Number,
                questionP3s = q3Number
            )
            // The selected answers are sorted with the same form counts as the question and answer
            // list, so the two lists stay aligned by question.
            questionSelectedAnswerList = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(
                answers = ArrayList(questionSelectedAnswerList),
                questionP1s = q1Number,
                questionP2s = q2Number,
                questionP3s = q3Number
            )
        }

        // Counts are returned as strings, and part 2 and part 3 answers are flattened into single
        // delimited strings. The image carries every point collected above.
        return AnswerSheetResult(
            quizCodeText = quizCode,
            studentCodeText = studentCode,

            processedImage = largeImage,

            correctP1 = correctAnswerNumberPartOne.toString(),
            scoreP1 = overallScorePartOne,

            correctP2 = answerPartTwo.joinToString(","),
            scoreP2 = overallScorePartTwo,

            correctP3 = overallCorrectAnswerNumberPartThree.toString(),
            scoreP3 = overallScorePartThree,
            resultTextP3 = answerPartThree.joinToString("; "),

            quizQuestionAnswerList = questionAnswerList,
            quizQuestionSelectedAnswerList = questionSelectedAnswerList
        )
    }
}
