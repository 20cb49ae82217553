/*
 * Grades one photographed answer sheet held in an OpenCV Mat against a fixed template. Anchor
 * points are located from template coordinates, and each region between neighbouring anchors is
 * cropped and warped: first the quiz code, then the blocks of parts I, II and III. The quiz code
 * read from its crop selects a key code in KeyCodeDB, and ScoreDB then supplies the answer key for
 * each part. Every block adds to running counts, scores, answer lists and overlay points. All
 * points are drawn once on the full image, and the totals are packed into an AnswerSheetResult.
 */
package com.example.chamtn2025cs.unt2025_paper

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
 * Holds the Context used to open KeyCodeDB and ScoreDB and the Quiz whose id, question counts,
 * per-question scores and form drive each step. matProcess is the only method, and it keeps
 * nothing between calls: every helper, counter and list is created inside it.
 */
class MatHandlerUntNoSBD2025(private val context: Context, private val quiz: Quiz)
{
    /**
     * Returns null only when the key code found for the read quiz code is null or empty. Otherwise
     * it returns a result even if some part has no key; such a part keeps zero counts, a 0.0 score
     * and empty lists. The input mat is read by every crop and is also the image passed to the
     * drawing step.
     */
    fun matProcess(mat: Mat): AnswerSheetResult?
    {
        // ==================== (1) PHÂN ĐOẠN VÀ KHỬ MÉO ẢNH ====================
        val positionPointsDataUntNoSBD2025 = PositionPointsDataUntNoSBD2025()
        // Anchors 1 and 23 come from convertCoordinateOfPoint rather than getCenter. Both sit at x
        // 2254, the largest x used here, with y 2762 and 0. They close the far side of the last
        // crops: part one block 4, part two block 4 and part three block 6.
        val anchor1 = positionPointsDataUntNoSBD2025.convertCoordinateOfPoint(mat, AnchorPoint(1, 2254.0, 2762.0))
        // Each AnchorPoint carries an index and template coordinates. The getCenter anchors lie on
        // rows at y 2745, 1829, 1324 and 441. Crops below are built from anchors that surround a
        // region; for example, part three block 2 uses 12 and 11 at y 1829 and 5 and 6 at y 2745.
        val anchor2 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(2, 1924.0, 2745.0))
        val anchor3 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(3, 1549.0, 2745.0))
        val anchor4 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(4, 1174.0, 2745.0))
        val anchor5 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(5, 799.0, 2745.0))
        val anchor6 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(6, 424.0, 2745.0))
        positionPointsDataUntNoSBD2025.convertCoordinateOfPoint(mat, AnchorPoint(7, 0.0, 2762.0))
        val anchor8 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(8, 1924.0, 1829.0))
        val anchor9 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(9, 1549.0, 1829.0))
        val anchor10 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(10, 1174.0, 1829.0))
        val anchor11 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(11, 799.0, 1829.0))
        val anchor12 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(12, 424.0, 1829.0))
        val anchor13 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(13, 49.0, 1829.0))
        val anchor14 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(14, 1770.0, 1324.0))
        val anchor15 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(15, 1195.0, 1324.0))
        val anchor16 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(16, 624.0, 1324.0))
        val anchor17 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(17, 49.0, 1324.0))
        val anchor18 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(18, 1816.0, 441.0))
        val anchor19 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(19, 1333.0, 441.0))
        val anchor20 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(20, 849.0, 441.0))
        val anchor21 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(21, 366.0, 441.0))
        val anchor22 = positionPointsDataUntNoSBD2025.getCenter(mat, AnchorPoint(22, 53.0, 441.0))
        val anchor23 = positionPointsDataUntNoSBD2025.convertCoordinateOfPoint(mat, AnchorPoint(23, 2254.0, 0.0))
        positionPointsDataUntNoSBD2025.convertCoordinateOfPoint(mat, AnchorPoint(24, 0.0, 0.0))

        // *** (1) TIỀN XỬ LÝ ẢNH - PHÂN ĐOẠN ẢNH ***
        // ==================== (1b) PHÂN ĐOẠN ẢNH Ở TOẠ ĐỘ ĐÚNG ====================
        val separateSubImageUntNoSBD2025 = SeparateSubImageUntNoSBD2025()

        // ==================== (2) XỬ LÝ VÙNG MÃ ĐỀ ====================
        val processQuizCodeImageUntNoSBD2025 = ProcessQuizCodeImageUntNoSBD2025()

        // ==================== (3) XỬ LÝ VÙNG CÂU TRẢ LỜI PHẦN I ====================
        val processAnswerPartOneImageUntNoSBD2025 = ProcessAnswerPartOneImageUntNoSBD2025()

        // ==================== (4) XỬ LÍ VÙNG ĐÁP ÁN CÂU TRẢ LỜI PHẦN II ====================
        val processAnswerPartTwoImageUntNoSBD2025 = ProcessAnswerPartTwoImageUntNoSBD2025()

        // ==================== (5) XỬ LÝ VÙNG ĐÁP ÁN CÂU TRẢ LỜI PHẦN III ====================
        val processAnswerPartThreeImageUntNoSBD2025 = ProcessAnswerPartThreeImageUntNoSBD2025()

        // ==================== (6) TRẢ VỀ TOẠ ĐỘ TRÊN BIẾN MATLARGEIMAGE ====================
        val transformPointsToLargeImageUntNoSBD2025 = TransformPointsToLargeImageUnt2025()

        // ==================== (7) VẼ TOẠ ĐỘ LÊN ẢNH GỐC =====================
        val drawPointOnLargeImageUntNoSBD2025 = DrawPointOnLargeImageUnt2025()

        // ==================== (8) UTIL ====================
        val gradeUtils = GradeUtilsUnt2025

        // ==================== KẾT QUẢ CUỐI ====================
        val db = ScoreDB.getInstance(context)

        // The quiz id scopes both the key-code lookup and each part's key fetch, so codes from
        // another quiz are never matched.
        val quizId = quiz.id
        gradeUtils.matToBitmap(mat)
        val approxAnswerPartOne = quiz.numberOfQuestionPart1 // Ví dụ: 40
        // Ceiling of the part-one count over 10, one block per 10 questions. 40 gives 39/10+1 = 4,
        // 35 gives 4 and 10 gives 1. With 0, Kotlin truncates -1/10 to 0, so this still gives 1
        // block, whose size later becomes min(10, 0) = 0. Only blocks 1 to 4 have a branch below,
        // so questions past 40 are never read.
        val numberPartOneQuestionBlock = (approxAnswerPartOne - 1) / 10 + 1

        val approxAnswerPartTwo = quiz.numberOfQuestionPart2
        // Blocks are counted per 8 units here, while each block's size below is min(2,
        // approxAnswerPartTwo/4 - start). The count therefore works as 4 units per question, with
        // 2 questions per block. 16 gives 15/8+1 = 2 blocks of 2, 32 gives 4 blocks of 2, and 12
        // gives 2 blocks sized 2 and min(2, 3-2) = 1.
        val numberPartTwoQuestionBlock = (approxAnswerPartTwo - 1) / 8 + 1

        // Part three is not grouped: the loop below runs once per question, and each question has
        // its own crop. Branches exist only for questions 1 to 6.
        val approxAnswerPartThree = quiz.numberOfQuestionPart3

        val scorePerOnePart1 = quiz.scorePerOnePart1
        // Phần II: chấm theo 4 lựa chọn a,b,c,d (có scorePerOnePart21..24)
        val q21 = quiz.scorePerOnePart21
        val q22 = quiz.scorePerOnePart22
        val q23 = quiz.scorePerOnePart23
        val q24 = quiz.scorePerOnePart24
        // Keys 1 to 4 hold the four part-two score fields. The whole map is passed to every
        // part-two block call, which alone decides how the values are applied.
        val scorePerOnePart2 = mutableMapOf(
            1 to q21,
            2 to q22,
            3 to q23,
            4 to q24
        )
        // The same per-question score is passed to each part-three question.
        val scorePerOnePart3 = quiz.scorePerOnePart3


        // Khởi tạo dữ liệu

        // Phần 1
        var correctPartOne = 0
        // These totals start at zero and grow by addition in every read block. A part whose key is
        // missing leaves them at zero, and they are still drawn and returned.
        var scorePartOne = 0.0
        // Assigned inside each branch before use, so no initial value is needed; Kotlin's
        // definite-assignment check enforces this.
        var startIndexPartOne: Int
        var blockSizePartOne: Int
        // Declared as read-only List vars, so each += builds a new list with the block's items
        // appended and reassigns it. This keeps questions in block order.
        var questionAnswerListPartOne: List<Answer> = mutableListOf()
        var questionSelectedAnswerListPartOne: List<SelectedAnswer> = mutableListOf()


        // Phần 2
        val resultPartTwo = mutableListOf<String>()
        var scorePartTwo = 0.0
        var startIndexPartTwo: Int
        var blockSizePartTwo: Int
        var questionAnswerListPartTwo: List<Answer> = mutableListOf()
        var questionSelectedAnswerListPartTwo: List<SelectedAnswer> = mutableListOf()

        // Phần 3
        val resultPartThree = mutableListOf<String>()
        var correctPartThree = 0
        var scorePartThree = 0.0
        var blockNumberPartThree: Int
        var questionAnswerListPartThree: List<Answer> = mutableListOf()
        var questionSelectedAnswerListPartThree: List<SelectedAnswer> = mutableListOf()

        // Danh sách toạ độ khoanh tròn trên ảnh lớn
        val allOverlayPoints = mutableListOf<CirclePoint>()
        // ==================== CÙNG TRỪ 1 GỐC TOẠ ĐỘ ====================
        val relativePoint = Point(0.0, 0.0)


        // --------------------------------------------------
        // 1) PHÂN ĐOẠN VÙNG MÃ ĐỀ
        // --------------------------------------------------
        val subQuizCode = separateSubImageUntNoSBD2025.cropQuizCodeImage2025(mat, anchor22, anchor21, anchor17)
        val croppedQuizCode     = subQuizCode.warpedImage
        val transformMatQuizCode = subQuizCode.transformMatrix

        gradeUtils.matToBitmap(croppedQuizCode)

        // The quiz code must be read before any key is fetched, because it chooses which key
        // applies. Its overlay points are added now; if the lookup below fails, the method returns
        // null and these points are never drawn.
        val quizCodeProcessed = processQuizCodeImageUntNoSBD2025.processQuizCodeImage2025(croppedQuizCode, transformMatQuizCode)
        val quizCode       = quizCodeProcessed.result
        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(quizCodeProcessed.transformedPoints, relativePoint))


        // ------------------------------
        // 3) LẤY ĐÁP ÁN ĐÚNG
        // ------------------------------
        var answerKeyP1: List<KeyP1>? = null
        var answerKeyP2: List<KeyP2>? = null
        var answerKeyP3: List<KeyP3>? = null

        val answerKeyCode : String?

        val keyCodeDb = KeyCodeDB.getInstance(context)
        // Maps this quiz's id and the quiz code read from the sheet to the key code that names the
        // answer keys to use.
        answerKeyCode = keyCodeDb.getKeyByCode(quizId, quizCode)

        // A null or empty key code ends grading here. No part is read, nothing is drawn and the
        // caller receives null.
        if (answerKeyCode.isNullOrEmpty()) {
            return null // Trả về null nếu không có mã hợp lệ
        }
        val codes = answerKeyCode

        if (codes.isNullOrEmpty()) {
            return null // Trả về null nếu không có mã hợp lệ
        }

        // The same key code fetches each part's key by part number 1, 2 or 3, along with the row
        // class to build. A part whose list comes back null or empty is skipped entirely below.
        answerKeyP1 = db.getKey(quizId, answerKeyCode, 1, KeyP1::class.java)

        answerKeyP2 = db.getKey(quizId, answerKeyCode, 2, KeyP2::class.java)

        answerKeyP3 = db.getKey(quizId, answerKeyCode, 3, KeyP3::class.java)

        // --------------------------------------------------
        // 4) VÙNG TRẢ LỜI PHẦN I
        // --------------------------------------------------

        if (!answerKeyP1.isNullOrEmpty()) {
            // Each branch fixes the block's first question index (0, 10, 20 or 30), a size capped
            // at 10 by the questions left, and a crop bounded by its own anchors. For 35
            // questions, block 4 gets min(10, 35-30) = 5.
            for (blockIndex in 1..numberPartOneQuestionBlock) {
                when (blockIndex) {
                    1 -> {
                        startIndexPartOne = 0
                        blockSizePartOne = min(10, approxAnswerPartOne - startIndexPartOne)
                        // Block 1 is bounded by anchors 21 (366, 441), 20 (849, 441) and 16 (624,
                        // 1324).
                        val subQAnswer1 = separateSubImageUntNoSBD2025.cropPartOne_1_10Image(mat, anchor21, anchor20, anchor16)
                        val subAnswerPartOne1 = subQAnswer1.warpedImage
                        val transformMatAnswerPOne = subQAnswer1.transformMatrix

                        gradeUtils.matToBitmap(subAnswerPartOne1)


                        // The whole part-one key is passed with startIndex and blockSize so the
                        // call can pick this block's slice. It returns the block's correct count,
                        // score, answer lists and transformedPoints, which are then mapped to the
                        // full image.
                        val finalResultOne = processAnswerPartOneImageUntNoSBD2025.processAnswerPartOneImage(subAnswerPartOne1, transformMatAnswerPOne, answerKeyP1, startIndexPartOne, blockSizePartOne, scorePerOnePart1)

                        // Counts and scores are summed across blocks, so the totals drawn and
                        // returned cover every part-one block read.
                        correctPartOne += finalResultOne.correct
                        scorePartOne += finalResultOne.score

                        questionAnswerListPartOne += finalResultOne.questionAnswerList
                        questionSelectedAnswerListPartOne += finalResultOne.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResultOne.transformedPoints, relativePoint))
                    }
                    2 -> {
                        startIndexPartOne = 10
                        blockSizePartOne = min(10, approxAnswerPartOne - startIndexPartOne)
                        // Block 2 starts at question index 10. It shares anchor 20 with block 1
                        // and adds 19 (1333, 441) and 15 (1195, 1324).
                        val subQAnswer2 = separateSubImageUntNoSBD2025.cropPartOne_11_20Image(mat, anchor20, anchor19, anchor15)
                        val subAnswerPartOne2 = subQAnswer2.warpedImage
                        val transformMatAnswerPOne = subQAnswer2.transformMatrix

                        gradeUtils.matToBitmap(subAnswerPartOne2)


                        val finalResultOne = processAnswerPartOneImageUntNoSBD2025.processAnswerPartOneImage(subAnswerPartOne2, transformMatAnswerPOne, answerKeyP1, startIndexPartOne, blockSizePartOne, scorePerOnePart1)

                        correctPartOne += finalResultOne.correct
                        scorePartOne += finalResultOne.score

                        questionAnswerListPartOne += finalResultOne.questionAnswerList
                        questionSelectedAnswerListPartOne += finalResultOne.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResultOne.transformedPoints, relativePoint))
                    }
                    3 -> {
                        startIndexPartOne = 20
                        blockSizePartOne = min(10, approxAnswerPartOne - startIndexPartOne)
                        // Block 3 starts at index 20 and is bounded by 19 (1333, 441), 18 (1816,
                        // 441) and 14 (1770, 1324).
                        val subQAnswer3 = separateSubImageUntNoSBD2025.cropPartOne_21_30Image(mat, anchor19, anchor18, anchor14)
                        val subAnswerPartOne3 = subQAnswer3.warpedImage
                        val transformMatAnswerPOne = subQAnswer3.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartOne3)


                        val finalResultOne = processAnswerPartOneImageUntNoSBD2025.processAnswerPartOneImage(subAnswerPartOne3, transformMatAnswerPOne, answerKeyP1, startIndexPartOne, blockSizePartOne, scorePerOnePart1)

                        correctPartOne += finalResultOne.correct
                        scorePartOne += finalResultOne.score

                        questionAnswerListPartOne += finalResultOne.questionAnswerList
                        questionSelectedAnswerListPartOne += finalResultOne.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResultOne.transformedPoints, relativePoint))
                    }
                    4 -> {
                        startIndexPartOne = 30
                        blockSizePartOne = min(10, approxAnswerPartOne - startIndexPartOne)
                        // Block 4 starts at index 30. It uses anchor 23 (2254, 0) in place of a
                        // row anchor, together with 18 (1816, 441) and 14 (1770, 1324).
                        val subQAnswer4 = separateSubImageUntNoSBD2025.cropPartOne_31_40Image(mat, anchor18, anchor23, anchor14)
                        val subAnswerPartOne4 = subQAnswer4.warpedImage
                        val transformMatAnswerPOne = subQAnswer4.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartOne4)


                        val finalResultOne = processAnswerPartOneImageUntNoSBD2025.processAnswerPartOneImage(subAnswerPartOne4, transformMatAnswerPOne, answerKeyP1, startIndexPartOne, blockSizePartOne, scorePerOnePart1)

                        correctPartOne += finalResultOne.correct
                        scorePartOne += finalResultOne.score

                        questionAnswerListPartOne += finalResultOne.questionAnswerList
                        questionSelectedAnswerListPartOne += finalResultOne.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResultOne.transformedPoints, relativePoint))
                    }
                }
            }
        }

        // --------------------------------------------------
        // 5) VÙNG TRẢ LỜI PHẦN II
        // --------------------------------------------------

        if (!answerKeyP2.isNullOrEmpty())
        {
            // The start values 0, 2, 4 and 6 in the branches are question indices, two per block,
            // not units of approxAnswerPartTwo.
            for (blockIndex in 1..numberPartTwoQuestionBlock) {
                when (blockIndex) {
                    1 -> {
                        startIndexPartTwo = 0
                        // With approxAnswerPartTwo 16, this gives min(2, 16/4 - 0) = 2; with 4, it
                        // gives min(2, 1) = 1.
                        blockSizePartTwo = min(2, approxAnswerPartTwo/4 - startIndexPartTwo)
                        // Block 1 of part two is bounded by 17 (49, 1324), 16 (624, 1324) and 13
                        // (49, 1829).
                        val subQAnswer5 = separateSubImageUntNoSBD2025.cropPartTwo_1_2Image(mat, anchor17, anchor16, anchor13)
                        val subAnswerPartTwo5 = subQAnswer5.warpedImage
                        val transformMatAnswerPTwo = subQAnswer5.transformMatrix




                        gradeUtils.matToBitmap(subAnswerPartTwo5)

                        // Each call gets the block's crop, its transform matrix, the whole
                        // part-two key, the starting question index, the block size and the score
                        // map. It returns separate correct counts and scores for the block's first
                        // and second question.
                        val finalResultTwo = processAnswerPartTwoImageUntNoSBD2025.processAnswerPartTwoImage(subAnswerPartTwo5, transformMatAnswerPTwo, answerKeyP2, startIndexPartTwo, blockSizePartTwo, scorePerOnePart2)

                        // Gộp hoặc xử lý theo từng câu
                        // Ví dụ hiển thị: "2/4" => 2 đúng trên 4
                        if (blockSizePartTwo == 2) {
                            resultPartTwo.add("${finalResultTwo.correct1}/4")
                            resultPartTwo.add("${finalResultTwo.correct2}/4")
                            scorePartTwo += finalResultTwo.score1
                            scorePartTwo += finalResultTwo.score2
                        } else {
                            resultPartTwo.add("${finalResultTwo.correct1}/4")

                            scorePartTwo += finalResultTwo.score1
                        }

                        // The block's answer lists are appended after earlier blocks, so part two
                        // stays in block order until the rearrangement near the end.
                        questionAnswerListPartTwo += finalResultTwo.questionAnswerList
                        questionSelectedAnswerListPartTwo += finalResultTwo.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResultTwo.transformedPoints, relativePoint))
                    }
                    2 -> {
                        startIndexPartTwo = 2
                        blockSizePartTwo = min(2, approxAnswerPartTwo/4 - startIndexPartTwo)
                        // Block 2 starts at question index 2 and is bounded by 16 (624, 1324), 15
                        // (1195, 1324) and 11 (799, 1829).
                        val subQAnswer6 = separateSubImageUntNoSBD2025.cropPartTwo_3_4Image(mat, anchor16, anchor15, anchor11)
                        val subAnswerPartTwo6 = subQAnswer6.warpedImage
                        val transformMatAnswerPTwo = subQAnswer6.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartTwo6)
                        val finalResultTwo = processAnswerPartTwoImageUntNoSBD2025.processAnswerPartTwoImage(subAnswerPartTwo6, transformMatAnswerPTwo, answerKeyP2, startIndexPartTwo, blockSizePartTwo, scorePerOnePart2)

                        // Gộp hoặc xử lý theo từng câu
                        // Ví dụ hiển thị: "2/4" => 2 đúng trên 4
                        if (blockSizePartTwo == 2) {
                            resultPartTwo.add("${finalResultTwo.correct1}/4")
                            resultPartTwo.add("${finalResultTwo.correct2}/4")
                            scorePartTwo += finalResultTwo.score1
                            scorePartTwo += finalResultTwo.score2
                        } else {
                            resultPartTwo.add("${finalResultTwo.correct1}/4")

                            scorePartTwo += finalResultTwo.score1
                        }

                        questionAnswerListPartTwo += finalResultTwo.questionAnswerList
                        questionSelectedAnswerListPartTwo += finalResultTwo.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResultTwo.transformedPoints, relativePoint))
                    }
                    3 -> {
                        startIndexPartTwo = 4
                        blockSizePartTwo = min(2, approxAnswerPartTwo/4 - startIndexPartTwo)
                        // Block 3 starts at question index 4 and is bounded by 15 (1195, 1324), 14
                        // (1770, 1324) and 9 (1549, 1829).
                        val subQAnswer7 = separateSubImageUntNoSBD2025.cropPartTwo_5_6Image(mat, anchor15, anchor14, anchor9)
                        val subAnswerPartTwo7 = subQAnswer7.warpedImage
                        val transformMatAnswerPTwo = subQAnswer7.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartTwo7)
                        val finalResultTwo = processAnswerPartTwoImageUntNoSBD2025.processAnswerPartTwoImage(subAnswerPartTwo7, transformMatAnswerPTwo, answerKeyP2, startIndexPartTwo, blockSizePartTwo, scorePerOnePart2)

                        // Gộp hoặc xử lý theo từng câu
                        // Ví dụ hiển thị: "2/4" => 2 đúng trên 4
                        if (blockSizePartTwo == 2) {
                            resultPartTwo.add("${finalResultTwo.correct1}/4")
                            resultPartTwo.add("${finalResultTwo.correct2}/4")
                            scorePartTwo += finalResultTwo.score1
                            scorePartTwo += finalResultTwo.score2
                        } else {
                            resultPartTwo.add("${finalResultTwo.correct1}/4")

                            scorePartTwo += finalResultTwo.score1
                        }

                        questionAnswerListPartTwo += finalResultTwo.questionAnswerList
                        questionSelectedAnswerListPartTwo += finalResultTwo.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResultTwo.transformedPoints, relativePoint))
                    }
                    4 -> {
                        startIndexPartTwo = 6
                        blockSizePartTwo = min(2, approxAnswerPartTwo/4 - startIndexPartTwo)
                        // Block 4 starts at question index 6. It uses corner anchor 1 (2254, 2762)
                        // with 14 (1770, 1324) and 8 (1924, 1829).
                        val subQAnswer8 = separateSubImageUntNoSBD2025.cropPartTwo_7_8Image(mat, anchor14, anchor1, anchor8)
                        val subAnswerPartTwo8 = subQAnswer8.warpedImage
                        val transformMatAnswerPTwo = subQAnswer8.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartTwo8)
                        val finalResultTwo = processAnswerPartTwoImageUntNoSBD2025.processAnswerPartTwoImage(subAnswerPartTwo8, transformMatAnswerPTwo, answerKeyP2, startIndexPartTwo, blockSizePartTwo, scorePerOnePart2)

                        // Gộp hoặc xử lý theo từng câu
                        // Ví dụ hiển thị: "2/4" => 2 đúng trên 4
                        if (blockSizePartTwo == 2) {
                            resultPartTwo.add("${finalResultTwo.correct1}/4")
                            resultPartTwo.add("${finalResultTwo.correct2}/4")
                            scorePartTwo += finalResultTwo.score1
                            scorePartTwo += finalResultTwo.score2
                        } else {
                            resultPartTwo.add("${finalResultTwo.correct1}/4")

                            scorePartTwo += finalResultTwo.score1
                        }

                        questionAnswerListPartTwo += finalResultTwo.questionAnswerList
                        questionSelectedAnswerListPartTwo += finalResultTwo.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResultTwo.transformedPoints, relativePoint))
                    }
                }
            }
        }



        // --------------------------------------------------
        // 6) VÙNG TRẢ LỜI PHẦN III
        // --------------------------------------------------

        if (!answerKeyP3.isNullOrEmpty())
        {
            // Runs once per part-three question. Question k takes branch k and passes k-1 as its
            // zero-based index into the key. With a count above 6, iterations after the sixth
            // match no branch and read nothing.
            for (blockIndex in 1..approxAnswerPartThree) {
                when (blockIndex) {
                    1 -> {
                        blockNumberPartThree = 1
                        // Question 1 uses three anchors: 13 (49, 1829), 12 (424, 1829) and 6 (424,
                        // 2745).
                        val subQAnswer9 = separateSubImageUntNoSBD2025.cropPartThree_1Image(mat, anchor13, anchor12, anchor6)
                        val subAnswerPartThree9 = subQAnswer9.warpedImage
                        val transformMatAnswerPThree = subQAnswer9.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartThree9)

                        // Each call returns the question's resultText, correct count, score,
                        // answer lists and transformedPoints. These are added to the part-three
                        // totals and lists below.
                        val finalResult = processAnswerPartThreeImageUntNoSBD2025.processAnswerPartThreeImage(subAnswerPartThree9, transformMatAnswerPThree, answerKeyP3, blockNumberPartThree-1, scorePerOnePart3)
                        resultPartThree.add(finalResult.resultText)

                        correctPartThree += finalResult.correct
                        scorePartThree += finalResult.score

                        questionAnswerListPartThree += finalResult.questionAnswerList
                        questionSelectedAnswerListPartThree += finalResult.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResult.transformedPoints, relativePoint))

                    }
                    2 -> {
                        blockNumberPartThree = 2
                        // Questions 2 to 5 pass four anchors that go around the region. Here 12 (x
                        // 424) then 11 (x 799) lie on y 1829, and 5 (x 799) then 6 (x 424) lie on
                        // y 2745.
                        val subQAnswer10 = separateSubImageUntNoSBD2025.cropPartThree_2Image(mat,anchor12, anchor11, anchor5, anchor6)
                        val subAnswerPartThree10 = subQAnswer10.warpedImage
                        val transformMatAnswerPThree = subQAnswer10.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartThree10)

                        val finalResult = processAnswerPartThreeImageUntNoSBD2025.processAnswerPartThreeImage(subAnswerPartThree10, transformMatAnswerPThree, answerKeyP3, blockNumberPartThree-1, scorePerOnePart3)
                        resultPartThree.add(finalResult.resultText)

                        correctPartThree += finalResult.correct
                        scorePartThree += finalResult.score

                        questionAnswerListPartThree += finalResult.questionAnswerList
                        questionSelectedAnswerListPartThree += finalResult.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResult.transformedPoints, relativePoint))
                    }
                    3 -> {
                        blockNumberPartThree = 3
                        // Question 3 follows the same order, one column to the right: 11, 10 on y
                        // 1829, then 4, 5 on y 2745.
                        val subQAnswer11 = separateSubImageUntNoSBD2025.cropPartThree_3Image(mat,anchor11, anchor10, anchor4, anchor5)
                        val subAnswerPartThree11 = subQAnswer11.warpedImage
                        val transformMatAnswerPThree = subQAnswer11.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartThree11)

                        val finalResult = processAnswerPartThreeImageUntNoSBD2025.processAnswerPartThreeImage(subAnswerPartThree11, transformMatAnswerPThree, answerKeyP3, blockNumberPartThree-1, scorePerOnePart3)
                        resultPartThree.add(finalResult.resultText)

                        correctPartThree += finalResult.correct
                        scorePartThree += finalResult.score

                        questionAnswerListPartThree += finalResult.questionAnswerList
                        questionSelectedAnswerListPartThree += finalResult.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResult.transformedPoints, relativePoint))
                    }
                    4 -> {
                        blockNumberPartThree = 4
                        // Question 4 uses 10, 9 on y 1829, then 3, 4 on y 2745.
                        val subQAnswer12 = separateSubImageUntNoSBD2025.cropPartThree_4Image(mat,anchor10, anchor9, anchor3, anchor4)
                        val subAnswerPartThree12 = subQAnswer12.warpedImage
                        val transformMatAnswerPThree = subQAnswer12.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartThree12)

                        val finalResult = processAnswerPartThreeImageUntNoSBD2025.processAnswerPartThreeImage(subAnswerPartThree12, transformMatAnswerPThree, answerKeyP3, blockNumberPartThree-1, scorePerOnePart3)
                        resultPartThree.add(finalResult.resultText)

                        correctPartThree += finalResult.correct
                        scorePartThree += finalResult.score

                        questionAnswerListPartThree += finalResult.questionAnswerList
                        questionSelectedAnswerListPartThree += finalResult.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResult.transformedPoints, relativePoint))
                    }
                    5 -> {
                        blockNumberPartThree = 5
                        // Question 5 uses 9, 8 on y 1829, then 2, 3 on y 2745.
                        val subQAnswer13 = separateSubImageUntNoSBD2025.cropPartThree_5Image(mat,anchor9, anchor8, anchor2, anchor3)
                        val subAnswerPartThree13 = subQAnswer13.warpedImage
                        val transformMatAnswerPThree = subQAnswer13.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartThree13)

                        val finalResult = processAnswerPartThreeImageUntNoSBD2025.processAnswerPartThreeImage(subAnswerPartThree13, transformMatAnswerPThree, answerKeyP3, blockNumberPartThree-1, scorePerOnePart3)
                        resultPartThree.add(finalResult.resultText)

                        correctPartThree += finalResult.correct
                        scorePartThree += finalResult.score

                        questionAnswerListPartThree += finalResult.questionAnswerList
                        questionSelectedAnswerListPartThree += finalResult.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResult.transformedPoints, relativePoint))
                    }
                    6 -> {
                        blockNumberPartThree = 6
                        // Question 6 uses three anchors again: 8 (1924, 1829), corner anchor 1
                        // (2254, 2762) and 2 (1924, 2745).
                        val subQAnswer14 = separateSubImageUntNoSBD2025.cropPartThree_6Image(mat,anchor8, anchor1, anchor2)
                        val subAnswerPartThree14 = subQAnswer14.warpedImage
                        val transformMatAnswerPThree = subQAnswer14.transformMatrix


                        gradeUtils.matToBitmap(subAnswerPartThree14)

                        val finalResult = processAnswerPartThreeImageUntNoSBD2025.processAnswerPartThreeImage(subAnswerPartThree14, transformMatAnswerPThree, answerKeyP3, blockNumberPartThree-1, scorePerOnePart3)
                        resultPartThree.add(finalResult.resultText)

                        correctPartThree += finalResult.correct
                        scorePartThree += finalResult.score

                        questionAnswerListPartThree += finalResult.questionAnswerList
                        questionSelectedAnswerListPartThree += finalResult.questionSelectedAnswerList

                        allOverlayPoints.addAll(transformPointsToLargeImageUntNoSBD2025.transformPointsToLargeImage(finalResult.transformedPoints, relativePoint))
                    }
                }
            }
        }


        // --------------------------------------------------
        // 7) VẼ TOẠ ĐỘ LÊN ẢNH GỐC
        // --------------------------------------------------

        val largeImageResult = drawPointOnLargeImageUntNoSBD2025.drawPointOnLargeImage(mat, allOverlayPoints, correctPartOne, scorePartOne, approxAnswerPartOne, resultPartTwo, scorePartTwo, approxAnswerPartTwo, correctPartThree, scorePartThree, approxAnswerPartThree)

        // --------------------------------------------------
        // 7) HIỆN BITMAP HIỆN ẢNH GỐC ĐÃ ĐƯỢC VẼ TOẠ ĐỘ
        // --------------------------------------------------
        val bitmap = gradeUtils.matToBitmap(largeImageResult)

        // CheckForm derives sl1, sl2 and sl3 from the quiz form and the three counts. These
        // values, not the raw counts, drive the rearrangement below.
        val formInfo = CheckForm().checkFormInfo(quiz.form, approxAnswerPartOne, approxAnswerPartTwo, approxAnswerPartThree)
        val sl1 = formInfo.questionP1s
        val sl2 = formInfo.questionP2s
        val sl3 = formInfo.questionP3s

        // Gộp danh sách câu trả lời của cả ba phần theo thứ tự phần I, II, III
        var questionAnswerList = questionAnswerListPartOne + questionAnswerListPartTwo + questionAnswerListPartThree
        // Both merged lists are built in the same part order, so their entries stay aligned before
        // any rearrangement.
        var questionSelectedAnswerList = questionSelectedAnswerListPartOne + questionSelectedAnswerListPartTwo + questionSelectedAnswerListPartThree

        // ----- HOÁN ĐỔI CÁC CÂU THEO ĐÚNG VỊ TRÍ CHẲNG HẠN TN2-4-3-1 THÀNH TN1-2-3-4 NGOẠI TRỪ TN1 =====
        if (sl2 > 0) {
            questionAnswerList = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(ArrayList(questionAnswerList), sl1, sl2, sl3)
            questionSelectedAnswerList = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(ArrayList(questionSelectedAnswerList), sl1, sl2, sl3)
        }

        // The fields, in order, are the quiz code, an empty string, the drawn bitmap, part one's
        // correct count as text and its score, part two's strings joined with "," and its score,
        // part three's correct count as text and its score, part three's texts joined with "; ",
        // and the two merged lists. For example, two part-two questions with 3 and 4 correct give
        // "3/4,4/4".
        val scoreResult = AnswerSheetResult(
            quizCode,
            "",
            bitmap,

            correctPartOne.toString(),
            scorePartOne,

            resultPartTwo.joinToString(","),
            scorePartTwo,

            correctPartThree.toString(),
            scorePartThree,

            resultPartThree.joinToString("; "),
            questionAnswerList,
            questionSelectedAnswerList
        )
        return scoreResult

    }
}
