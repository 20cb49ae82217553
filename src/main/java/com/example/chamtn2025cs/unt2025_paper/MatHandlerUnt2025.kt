/*
 * Grades one photographed answer sheet held in an OpenCV Mat and returns its codes, scores,
 * per-question answers and an annotated bitmap, or null when no answer key matches. matProcess
 * locates 25 anchor points on the sheet. For each region it crops a warped sub-image between
 * neighbouring anchors with SeparateSubImageUnt2025 and hands that image and its transform matrix
 * to the matching processor for the quiz code, the student code or one of the three answer parts.
 * The quiz code must be read first, because it selects the key history in KeyCodeDB that every
 * part's key is fetched with. Each processor's counts and scores are summed into running totals,
 * and its points and answer lists are appended to lists shared by all regions, which are drawn
 * onto the full image and packed into an AnswerSheetResult at the end.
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
 * Holds the Android context used to open the key and score databases, and the quiz whose question
 * counts, per-question scores, form and student-code flag drive the grading. The class keeps no
 * other state, so each matProcess call starts from fresh lists and totals.
 */
class MatHandlerUnt2025(private val context: Context, private val quiz: Quiz) {

    /**
     * Runs the whole grading pipeline on one sheet image. It returns null only when the quiz code
     * read from the sheet gives a null or empty key history. Otherwise it returns an
     * AnswerSheetResult even if some part has no key; that part's totals then stay zero and it
     * adds nothing to the lists.
     */
    fun matProcess(mat: Mat): AnswerSheetResult? {
        
        // Anchors are given as (id, x, y) in a fixed sheet frame about 2254 wide and 3437 tall.
        // Rows sit at y 3420/3437 (bottom), 2512, 1991, 1091, 224 and 0 (top), and x falls toward
        // 0 as the ids rise within a row. Corner anchors 1, 7, 24 and 25 go through
        // convertCoordinateOfPoint, the rest through getCenter.
        val positionPoints = PositionPointsDataUnt2025()
        // Các điểm mốc phía dưới phiếu
        val aPink_Bl = positionPoints.convertCoordinateOfPoint(mat, AnchorPoint(1, 2254.0, 3437.0))
        val aPink_Br = positionPoints.getCenter(mat, AnchorPoint(2, 1925.0, 3420.0))
        val aPink_Hr = positionPoints.getCenter(mat, AnchorPoint(3, 1550.0, 3420.0))
        val aPink_Hl = positionPoints.getCenter(mat, AnchorPoint(4, 1175.0, 3420.0))
        val aPink_Ml = positionPoints.getCenter(mat, AnchorPoint(5, 800.0, 3420.0))
        val aPink_Mr = positionPoints.getCenter(mat, AnchorPoint(6, 425.0, 3420.0))
        positionPoints.convertCoordinateOfPoint(mat, AnchorPoint(7, 0.0, 3437.0))

        // Các điểm mốc phần đáp án của phiếu
        val aRed_Bl = positionPoints.getCenter(mat, AnchorPoint(8, 1925.0, 2512.0))
        // The red row at y 2512 reuses the pink row's x values (1925, 1550, 1175, 800, 425) plus
        // 50, so a red anchor and the pink anchor below it bound the same column. The part 3 crops
        // further down pair them that way.
        val aRed_Bm = positionPoints.getCenter(mat, AnchorPoint(9, 1550.0, 2512.0))
        val aRed_Br = positionPoints.getCenter(mat, AnchorPoint(10, 1175.0, 2512.0))
        val aRed_Hl = positionPoints.getCenter(mat, AnchorPoint(11, 800.0, 2512.0))
        val aRed_Hm = positionPoints.getCenter(mat, AnchorPoint(12, 425.0, 2512.0))
        val aRed_Hr = positionPoints.getCenter(mat, AnchorPoint(13, 50.0, 2512.0))

        // Orange anchors at y 1991 and green anchors at y 1091 share the same four x values (1771,
        // 1196, 625, 50). Each of the first three part 1 blocks is the quadrilateral between two
        // adjacent green anchors and the two orange anchors below them.
        val aOrange_Al = positionPoints.getCenter(mat, AnchorPoint(14, 1771.0, 1991.0))
        val aOrange_Bl = positionPoints.getCenter(mat, AnchorPoint(15, 1196.0, 1991.0))
        val aOrange_Cl = positionPoints.getCenter(mat, AnchorPoint(16, 625.0, 1991.0))
        val aOrange_Dl = positionPoints.getCenter(mat, AnchorPoint(17, 50.0, 1991.0))

        val aGreen_Al = positionPoints.getCenter(mat, AnchorPoint(18, 1771.0, 1091.0))
        val aGreen_Bl = positionPoints.getCenter(mat, AnchorPoint(19, 1196.0, 1091.0))
        val aGreen_Cl = positionPoints.getCenter(mat, AnchorPoint(20, 625.0, 1091.0))
        val aGreen_Dl = positionPoints.getCenter(mat, AnchorPoint(21, 50.0, 1091.0))

        // Anchors 22 and 23 at y 224 bound the code areas: the quiz-code crop spans 22 to 24, the
        // student-code crop spans 23 to 22, and both reach down to green anchor A.
        val anchor22 = positionPoints.getCenter(mat, AnchorPoint(22, 1992.0, 224.0))
        val anchor23 = positionPoints.getCenter(mat, AnchorPoint(23, 1483.0, 224.0))

        // Các điểm mốc phía trên phiếu (mã đề)
        val anchor24 = positionPoints.convertCoordinateOfPoint(mat, AnchorPoint(24, 2254.0, 0.0))

        positionPoints.convertCoordinateOfPoint(mat, AnchorPoint(25, 0.0, 0.0))

        val separateSubImage = SeparateSubImageUnt2025()
        val processQuizCodeImage = ProcessQuizCodeImageUnt2025()
        val processStudentCodeImage = ProcessStudentCodeImageUnt2025()
        val processAnswerPartOneImage = ProcessAnswerPartOneImageUnt2025()
        val processAnswerPartTwoImage = ProcessAnswerPartTwoImageUnt2025()
        val processAnswerPartThreeImage = ProcessAnswerPartThreeImageUnt2025()
        val transformPointsToLargeImage = TransformPointsToLargeImageUnt2025()
        val drawPointOnLargeImage = DrawPointOnLargeImageUnt2025()
        // GradeUtilsUnt2025 is used as an object, not instantiated; its matToBitmap is called
        // after each crop and once more on the annotated image.
        val gradeUtils = GradeUtilsUnt2025
        val scoreDB = ScoreDB.getInstance(context)

        // quizId together with the quiz code read from the sheet selects the key history, and
        // quizId is passed again to every getKey call.
        val quizId = quiz.id
        gradeUtils.matToBitmap(mat)

        // Cấu trúc nhiều phần
        val part1N = quiz.numberOfQuestionPart1 // Số câu trắc nghiệm
        // Part 1 is read in blocks of 10 questions, and this integer division rounds the block
        // count up: 25 questions give (24/10)+1 = 3 blocks, and 40 give 4. With 0 questions,
        // Kotlin's truncating division gives (-1/10)+1 = 1, so one block still runs with a count
        // of 0.
        val part1PartN = ((part1N - 1) / 10) + 1 // Số lần chạy cần chạy trong phần 1

        val part2N = quiz.numberOfQuestionPart2 // Số câu True/False
        // Blocks here are counted per 8 units of part2N, while each block branch below takes
        // part2N / 4 as its item count, capped at 2. For example, part2N = 16 gives (15/8)+1 = 2
        // blocks of 2 items each, and part2N = 12 gives 2 blocks with 2 and 1 items.
        val part2PartN = ((part2N - 1) / 8) + 1

        // Part 3 has no block count. The loop further down runs once per question, each question
        // has its own crop, and values above 6 match no branch.
        val part3N = quiz.numberOfQuestionPart3 // Số câu trả lời ngắn

        // These per-question and per-item scores are passed unchanged to the processors, which
        // return the scores that are summed here.
        val scorePerOnePart1 = quiz.scorePerOnePart1 // Điểm mỗi câu trắc nghiệm
        val scorePerOnePart21 = quiz.scorePerOnePart21 // Điểm câu True/False khi đúng 1 ý
        val scorePerOnePart22 = quiz.scorePerOnePart22 // Điểm câu True/False khi đúng 2 ý
        val scorePerOnePart23 = quiz.scorePerOnePart23 // Điểm câu True/False khi đúng 3 ý
        val scorePerOnePart24 = quiz.scorePerOnePart24 // Điểm câu True/False khi đúng 4 ý
        // Maps a count of 1 to 4 correct statements in one true/false item to that item's score;
        // every part 2 block receives the whole map.
        val scorePerPart2 = mapOf(
            1 to scorePerOnePart21,
            2 to scorePerOnePart22,
            3 to scorePerOnePart23,
            4 to scorePerOnePart24
        )
        val scorePerOnePart3 = quiz.scorePerOnePart3 // Điểm mỗi câu trả lời ngắn

        // Cấu trúc các cục dữ liệu cần lấy của 1 phiếu
        var correctPart2 = mutableListOf<String>()
        // correctPart2 gets one "n/4" string per item read, and imgPart3Result gets one result
        // text per short-answer question; both are joined into single strings for the result.
        var imgPart3Result = mutableListOf<String>()
        // transformPoints collects every point returned by the processors, in reading order, and
        // is drawn on the full image at the end. The two answer lists are appended in the same
        // order and may be rearranged before returning.
        var transformPoints = mutableListOf<CirclePoint>()
        var questionAnswerList = mutableListOf<Answer>()
        var questionSelectedAnswerList = mutableListOf<SelectedAnswer>()

        // Every transformPointsToLargeImage call below passes this same zero offset, whatever
        // region its points came from.
        val point0 = Point(0.0, 0.0)

        // Đọc mã đề
        val extractCoordinateQuizCode = separateSubImage.cropQuizCodeImage2025(mat, anchor22, anchor24, aGreen_Al)
        // The quiz code is read before anything that needs a key, because its value is the lookup
        // code for the key history below.
        val warpQuizCode = extractCoordinateQuizCode.warpedImage
        val transformMatrixQuizCode = extractCoordinateQuizCode.transformMatrix
        gradeUtils.matToBitmap(warpQuizCode)
        // The processor receives the warped crop together with the transform matrix produced when
        // cropping, and returns both the decoded code and the points it found.
        val quizCodeResult = processQuizCodeImage.processQuizCodeImage2025(warpQuizCode, transformMatrixQuizCode)
        val quizCode = quizCodeResult.result
        // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
        val transformPointsQuizCode = transformPointsToLargeImage.transformPointsToLargeImage(quizCodeResult.transformedPoints, point0)
        transformPoints.addAll(transformPointsQuizCode)

        // Đọc mã sinh viên
        val extractCoordinateStudentCode = separateSubImage.cropStudentCodeImage2025(mat, anchor23, anchor22, aGreen_Al)
        // The student-code crop is made on every call, whatever the quiz's student-code flag says.
        val warpStudentCode = extractCoordinateStudentCode.warpedImage
        val transformMatrixStudentCode = extractCoordinateStudentCode.transformMatrix
        // Only a hasStdCode of exactly 1 reads the code and adds its points. Any other value
        // leaves studentCode as an empty string and adds no points.
        val studentCode = if(quiz.hasStdCode == 1){
            gradeUtils.matToBitmap(warpStudentCode)
            val processStudentCodeImage = processStudentCodeImage.processStudentCodeImage(warpStudentCode, transformMatrixStudentCode)
            // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
            val transformPointsStudentCode = transformPointsToLargeImage.transformPointsToLargeImage(processStudentCodeImage.transformedPoints, point0)
            transformPoints.addAll(transformPointsStudentCode)
            processStudentCodeImage.result
        } else ""

        // Truy vấn lịch sử key
        val keyFullHistory = KeyCodeDB.getInstance(context).getKeyByCode(quizId, quizCode)
        // A quiz code with no stored key history stops grading here with null, before any answer
        // region is cropped, so a misread code yields no partial result.
        if(keyFullHistory.isNullOrEmpty()){
            return null
        }

        // PHẦN 1
        if(keyFullHistory.isNullOrEmpty()){
            return null
        } else{
            // Fetches the part 1 key from the key history for part number 1 as KeyP1. If that key
            // is null or empty, the block loop is skipped and correct1 and score1 stay 0, but the
            // sheet is still drawn and returned.
            val keyAnswer = scoreDB.getKey(quizId, keyFullHistory, 1, KeyP1::class.java)
            var correct1 = 0
            var score1 = 0.0
            if (!keyAnswer.isNullOrEmpty()){
                // Each block number selects a fixed crop region. Numbers above 4, reached when
                // part1N exceeds 40 (41 gives (40/10)+1 = 5), match no branch and read nothing.
                for (part in 1..part1PartN) {
                    when (part) {
                        1 -> {
                            var k = 0
                            var index0 = k
                            // Inside each branch, a local part1N shadows the quiz total with this
                            // block's question count, and index0 is the position of its first
                            // question. For example, with 25 questions block 1 reads min(10, 25 +
                            // 0) = 10 questions from index 0.
                            var part1N = min(10, part1N + index0)
                            val extractCoordinatePart1 = separateSubImage.cropPartOne_1_10Image(mat, aGreen_Dl, aGreen_Cl, aOrange_Cl, aOrange_Dl)
                            val warpPart1 = extractCoordinatePart1.warpedImage
                            val transformMatrix = extractCoordinatePart1.transformMatrix
                            gradeUtils.matToBitmap(warpPart1)
                            // The processor gets the key, the first-question index, the block's
                            // count and the per-question score. It returns a correct count, a
                            // score, answer lists and points, which are folded into the running
                            // totals and shared lists.
                            val processPart1 = processAnswerPartOneImage.processAnswerPartOneImage(warpPart1, transformMatrix, keyAnswer, index0, part1N, scorePerOnePart1)
                            // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                            correct1 += processPart1.correct
                            score1 += processPart1.score
                            questionAnswerList.addAll(processPart1.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPart1.questionSelectedAnswerList)
                            // Mapped points are appended after the block's answers, so
                            // transformPoints keeps the same block order as the answer lists.
                            val transformPart1 = transformPointsToLargeImage.transformPointsToLargeImage(processPart1.transformedPoints, point0)
                            transformPoints.addAll(transformPart1)
                        }
                        2 -> {
                            var k = 10
                            var index0 = k
                            // Block 2 covers questions from index 10; with 25 questions it reads
                            // min(10, 25 - 10) = 10.
                            var part1N = min(10, part1N - k)
                            val extractCoordinatePart2 = separateSubImage.cropPartOne_11_20Image(mat, aGreen_Cl, aGreen_Bl, aOrange_Bl, aOrange_Cl)
                            val warpPart2 = extractCoordinatePart2.warpedImage
                            val transformMatrix = extractCoordinatePart2.transformMatrix
                            gradeUtils.matToBitmap(warpPart2)
                            // The same key and per-question score go to every block; only the
                            // crop, index0 and count differ.
                            val processPart2 = processAnswerPartOneImage.processAnswerPartOneImage(warpPart2, transformMatrix, keyAnswer, index0, part1N, scorePerOnePart1)
                            // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                            correct1 += processPart2.correct
                            score1 += processPart2.score
                            questionAnswerList.addAll(processPart2.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPart2.questionSelectedAnswerList)
                            val transformPart2 = transformPointsToLargeImage.transformPointsToLargeImage(processPart2.transformedPoints, point0)
                            transformPoints.addAll(transformPart2)
                        }
                        3 -> {
                            var k = 20
                            var index0 = k
                            // Block 3 covers questions from index 20; with 25 questions it reads
                            // min(10, 25 - 20) = 5, so only 5 of its rows are graded.
                            var part1N = min(10, part1N - k)
                            val extractCoordinatePart3 = separateSubImage.cropPartOne_21_30Image(mat, aGreen_Bl, aGreen_Al, aOrange_Al, aOrange_Bl)
                            val warpPart3 = extractCoordinatePart3.warpedImage
                            val transformMatrix = extractCoordinatePart3.transformMatrix
                            gradeUtils.matToBitmap(warpPart3)
                            val processPart3 = processAnswerPartOneImage.processAnswerPartOneImage(warpPart3, transformMatrix, keyAnswer, index0, part1N, scorePerOnePart1)
                            // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                            correct1 += processPart3.correct
                            score1 += processPart3.score
                            questionAnswerList.addAll(processPart3.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPart3.questionSelectedAnswerList)
                            val transformPart3 = transformPointsToLargeImage.transformPointsToLargeImage(processPart3.transformedPoints, point0)
                            transformPoints.addAll(transformPart3)
                        }
                        4 -> {
                            var k = 30
                            var index0 = k
                            var part1N = min(10, part1N - k)
                            // Block 4, from index 30, is cropped from three anchors: green A, top
                            // corner 24 and orange A. It lies beyond the last green/orange pair,
                            // so no fourth anchor is available.
                            val extractCoordinatePart4 = separateSubImage.cropPartOne_31_40Image(mat, aGreen_Al, anchor24, aOrange_Al)
                            val warpPart4 = extractCoordinatePart4.warpedImage
                            val transformMatrix = extractCoordinatePart4.transformMatrix
                            gradeUtils.matToBitmap(warpPart4)
                            val processPart4 = processAnswerPartOneImage.processAnswerPartOneImage(warpPart4, transformMatrix, keyAnswer, index0, part1N, scorePerOnePart1)
                            // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                            correct1 += processPart4.correct
                            score1 += processPart4.score
                            questionAnswerList.addAll(processPart4.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPart4.questionSelectedAnswerList)
                            val transformPart4 = transformPointsToLargeImage.transformPointsToLargeImage(processPart4.transformedPoints, point0)
                            transformPoints.addAll(transformPart4)
                        }
                    }
                }
            }

            // PHẦN 2
            if(keyFullHistory.isNullOrEmpty()){
                return null
            } else{
                // The part 2 key is fetched as KeyP2 under part number 2. An empty key skips every
                // block, so score2 stays 0 and correctPart2 stays empty.
                val keyAnswer = scoreDB.getKey(quizId, keyFullHistory, 2, KeyP2::class.java)
                var score2 = 0.0
                if (!keyAnswer.isNullOrEmpty()){
                    // As in part 1, block numbers above 4 have no branch; here that happens only
                    // when part2N exceeds 32.
                    for (part in 1..part2PartN) {
                        when (part) {
                            1 -> {
                                var k = 0
                                var index0 = k
                                // Block 1 reads from item index 0 with at most 2 items; for
                                // example, part2N = 16 gives min(2, 16/4 - 0) = 2.
                                var part2N = min(2, (part2N/4) - k)
                                val extractCoordinatePart1 = separateSubImage.cropPartTwo_1_2Image(mat, aOrange_Dl, aOrange_Cl, aRed_Hr)
                                val warpPart1 = extractCoordinatePart1.warpedImage
                                val transformMatrix = extractCoordinatePart1.transformMatrix
                                gradeUtils.matToBitmap(warpPart1)
                                // The whole scorePerPart2 map goes with each block, so the
                                // processor can score every item by its number of correct
                                // statements.
                                val processPart1 = processAnswerPartTwoImage.processAnswerPartTwoImage(warpPart1, transformMatrix, keyAnswer, index0, part2N, scorePerPart2)
                                // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                if(part2N == 2){
                                    correctPart2.add("${processPart1.correct1}/4")
                                    correctPart2.add("${processPart1.correct2}/4")
                                    score2 += processPart1.score1
                                    score2 += processPart1.score2
                                } else{
                                    correctPart2.add("${processPart1.correct1}/4")
                                    score2 += processPart1.score1
                                }
                                questionAnswerList.addAll(processPart1.questionAnswerList)
                                questionSelectedAnswerList.addAll(processPart1.questionSelectedAnswerList)
                                val transformPart1 = transformPointsToLargeImage.transformPointsToLargeImage(processPart1.transformedPoints, point0)
                                transformPoints.addAll(transformPart1)
                            }
                            2 -> {
                                var k = 2
                                var index0 = k
                                // Block 2 starts at item index 2 and subtracts it before capping:
                                // part2N = 12 gives min(2, 3 - 2) = 1, so only correct1 and score1
                                // are used below.
                                var part2N = min(2, (part2N / 4) - k)
                                val extractCoordinatePart2 = separateSubImage.cropPartTwo_3_4Image(mat, aOrange_Cl, aOrange_Bl, aRed_Hl)
                                val warpPart2 = extractCoordinatePart2.warpedImage
                                val transformMatrix = extractCoordinatePart2.transformMatrix
                                gradeUtils.matToBitmap(warpPart2)
                                val processPart2 = processAnswerPartTwoImage.processAnswerPartTwoImage(warpPart2, transformMatrix, keyAnswer, index0, part2N, scorePerPart2)
                                // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                if(part2N == 2){
                                    correctPart2.add("${processPart2.correct1}/4")
                                    correctPart2.add("${processPart2.correct2}/4")
                                    score2 += processPart2.score1
                                    score2 += processPart2.score2
                                } else{
                                    correctPart2.add("${processPart2.correct1}/4")
                                    score2 += processPart2.score1
                                }
                                questionAnswerList.addAll(processPart2.questionAnswerList)
                                questionSelectedAnswerList.addAll(processPart2.questionSelectedAnswerList)
                                val transformPart2 = transformPointsToLargeImage.transformPointsToLargeImage(processPart2.transformedPoints, point0)
                                transformPoints.addAll(transformPart2)
                            }
                            3 -> {
                                var k = 4
                                var index0 = k
                                // Block 3 starts at item index 4 and runs only when part2N is at
                                // least 17; for example, part2N = 20 gives min(2, 5 - 4) = 1.
                                var part2N = min(2, (part2N / 4) - k)
                                val extractCoordinatePart3 = separateSubImage.cropPartTwo_5_6Image(mat, aOrange_Bl, aOrange_Al, aRed_Bm)
                                val warpPart3 = extractCoordinatePart3.warpedImage
                                val transformMatrix = extractCoordinatePart3.transformMatrix
                                gradeUtils.matToBitmap(warpPart3)
                                val processPart3 = processAnswerPartTwoImage.processAnswerPartTwoImage(warpPart3, transformMatrix, keyAnswer, index0, part2N, scorePerPart2)
                                // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                if(part2N == 2){
                                    correctPart2.add("${processPart3.correct1}/4")
                                    correctPart2.add("${processPart3.correct2}/4")
                                    score2 += processPart3.score1
                                    score2 += processPart3.score2
                                } else{
                                    correctPart2.add("${processPart3.correct1}/4")
                                    score2 += processPart3.score1
                                }
                                questionAnswerList.addAll(processPart3.questionAnswerList)
                                questionSelectedAnswerList.addAll(processPart3.questionSelectedAnswerList)
                                val transformPart3 = transformPointsToLargeImage.transformPointsToLargeImage(processPart3.transformedPoints, point0)
                                transformPoints.addAll(transformPart3)
                            }
                            4 -> {
                                var k = 6
                                var index0 = k
                                // Block 4 starts at item index 6 and is bounded by orange A, pink
                                // corner anchor 1 and red anchor Bl.
                                var part2N = min(2, (part2N / 4) - k)
                                val extractCoordinatePart4 = separateSubImage.cropPartTwo_7_8Image(mat, aOrange_Al, aPink_Bl, aRed_Bl)
                                val warpPart4 = extractCoordinatePart4.warpedImage
                                val transformMatrix = extractCoordinatePart4.transformMatrix
                                gradeUtils.matToBitmap(warpPart4)
                                val processPart4 = processAnswerPartTwoImage.processAnswerPartTwoImage(warpPart4, transformMatrix, keyAnswer, index0, part2N, scorePerPart2)
                                // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                if(part2N == 2){
                                    correctPart2.add("${processPart4.correct1}/4")
                                    correctPart2.add("${processPart4.correct2}/4")
                                    score2 += processPart4.score1
                                    score2 += processPart4.score2
                                } else{
                                    correctPart2.add("${processPart4.correct1}/4")
                                    score2 += processPart4.score1
                                }
                                questionAnswerList.addAll(processPart4.questionAnswerList)
                                questionSelectedAnswerList.addAll(processPart4.questionSelectedAnswerList)
                                val transformPart4 = transformPointsToLargeImage.transformPointsToLargeImage(processPart4.transformedPoints, point0)
                                transformPoints.addAll(transformPart4)
                            }
                        }
                    }
                }
                // PHẦN 3
                if(keyFullHistory.isNullOrEmpty()){
                    return null
                } else{
                    // The part 3 key is fetched as KeyP3 under part number 3. Each short-answer
                    // question then gets its own crop, and its index0 is its position minus one.
                    val keyAnswer = scoreDB.getKey(quizId, keyFullHistory, 3, KeyP3::class.java)
                    var correct3 = 0
                    var score3 = 0.0
                    if (!keyAnswer.isNullOrEmpty()){
                        // The loop bound is the question count itself. A count of 0 or less runs
                        // nothing, and counts above 6 match no branch.
                        for (part in 1..part3N) {
                            when (part) {
                                1 -> {
                                    var k = 0
                                    var index0 = k
                                    // Question 1 is cropped from three anchors, red Hr, red Hm and
                                    // pink Mr, since no pink anchor shares red Hr's column.
                                    // Questions 2 to 5 each use two red and two pink anchors with
                                    // matching x values.
                                    val extractCoordinatePart5 = separateSubImage.cropPartThree_1Image(mat, aRed_Hr, aRed_Hm, aPink_Mr)
                                    val warpPart5 = extractCoordinatePart5.warpedImage
                                    val transformMatrix = extractCoordinatePart5.transformMatrix
                                    gradeUtils.matToBitmap(warpPart5)
                                    // No count is passed here, because each call grades a single
                                    // question at index0 and returns its correct count and score.
                                    val processPart5 = processAnswerPartThreeImage.processAnswerPartThreeImage(warpPart5, transformMatrix, keyAnswer, index0, scorePerOnePart3)
                                    // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                    correct3 += processPart5.correct
                                    score3 += processPart5.score
                                    // Each question's recognised text is added to imgPart3Result
                                    // in question order, to be joined later with "; ".
                                    imgPart3Result.add(processPart5.resultText)
                                    questionAnswerList.addAll(processPart5.questionAnswerList)
                                    questionSelectedAnswerList.addAll(processPart5.questionSelectedAnswerList)
                                    val transformPart5 = transformPointsToLargeImage.transformPointsToLargeImage(processPart5.transformedPoints, point0)
                                    transformPoints.addAll(transformPart5)
                                }
                                2 -> {
                                    var k = 1
                                    var index0 = k
                                    // Question 2 takes the column between red Hm and Hl, closed by
                                    // pink Ml and Mr directly below them.
                                    val extractCoordinatePart6 = separateSubImage.cropPartThree_2Image(mat, aRed_Hm, aRed_Hl, aPink_Ml, aPink_Mr)
                                    val warpPart6 = extractCoordinatePart6.warpedImage
                                    val transformMatrix = extractCoordinatePart6.transformMatrix
                                    gradeUtils.matToBitmap(warpPart6)
                                    val processPart6 = processAnswerPartThreeImage.processAnswerPartThreeImage(warpPart6, transformMatrix, keyAnswer, index0, scorePerOnePart3)
                                    // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                    correct3 += processPart6.correct
                                    score3 += processPart6.score
                                    imgPart3Result.add(processPart6.resultText)
                                    questionAnswerList.addAll(processPart6.questionAnswerList)
                                    questionSelectedAnswerList.addAll(processPart6.questionSelectedAnswerList)
                                    val transformPart6 = transformPointsToLargeImage.transformPointsToLargeImage(processPart6.transformedPoints, point0)
                                    transformPoints.addAll(transformPart6)
                                }
                                3 -> {
                                    var k = 2
                                    var index0 = k
                                    val extractCoordinatePart7 = separateSubImage.cropPartThree_3Image(mat, aRed_Hl, aRed_Br, aPink_Hl, aPink_Ml)
                                    val warpPart7 = extractCoordinatePart7.warpedImage
                                    val transformMatrix = extractCoordinatePart7.transformMatrix
                                    gradeUtils.matToBitmap(warpPart7)
                                    val processPart7 = processAnswerPartThreeImage.processAnswerPartThreeImage(warpPart7, transformMatrix, keyAnswer, index0, scorePerOnePart3)
                                    // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                    correct3 += processPart7.correct
                                    score3 += processPart7.score
                                    imgPart3Result.add(processPart7.resultText)
                                    questionAnswerList.addAll(processPart7.questionAnswerList)
                                    questionSelectedAnswerList.addAll(processPart7.questionSelectedAnswerList)
                                    val transformPart7 = transformPointsToLargeImage.transformPointsToLargeImage(processPart7.transformedPoints, point0)
                                    transformPoints.addAll(transformPart7)
                                }
                                4 -> {
                                    var k = 3
                                    var index0 = k
                                    val extractCoordinatePart8 = separateSubImage.cropPartThree_4Image(mat, aRed_Br, aRed_Bm, aPink_Hr, aPink_Hl)
                                    val warpPart8 = extractCoordinatePart8.warpedImage
                                    val transformMatrix = extractCoordinatePart8.transformMatrix
                                    gradeUtils.matToBitmap(warpPart8)
                                    val processPart8 = processAnswerPartThreeImage.processAnswerPartThreeImage(warpPart8, transformMatrix, keyAnswer, index0, scorePerOnePart3)
                                    // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                    correct3 += processPart8.correct
                                    score3 += processPart8.score
                                    imgPart3Result.add(processPart8.resultText)
                                    questionAnswerList.addAll(processPart8.questionAnswerList)
                                    questionSelectedAnswerList.addAll(processPart8.questionSelectedAnswerList)
                                    val transformPart8 = transformPointsToLargeImage.transformPointsToLargeImage(processPart8.transformedPoints, point0)
                                    transformPoints.addAll(transformPart8)
                                }
                                5 -> {
                                    var k = 4
                                    var index0 = k
                                    val extractCoordinatePart9 = separateSubImage.cropPartThree_5Image(mat, aRed_Bm, aRed_Bl, aPink_Br, aPink_Hr)
                                    val warpPart9 = extractCoordinatePart9.warpedImage
                                    val transformMatrix = extractCoordinatePart9.transformMatrix
                                    gradeUtils.matToBitmap(warpPart9)
                                    val processPart9 = processAnswerPartThreeImage.processAnswerPartThreeImage(warpPart9, transformMatrix, keyAnswer, index0, scorePerOnePart3)
                                    // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                    correct3 += processPart9.correct
                                    score3 += processPart9.score
                                    imgPart3Result.add(processPart9.resultText)
                                    questionAnswerList.addAll(processPart9.questionAnswerList)
                                    questionSelectedAnswerList.addAll(processPart9.questionSelectedAnswerList)
                                    val transformPart9 = transformPointsToLargeImage.transformPointsToLargeImage(processPart9.transformedPoints, point0)
                                    transformPoints.addAll(transformPart9)
                                }
                                6 -> {
                                    var k = 5
                                    var index0 = k
                                    // Question 6 is cropped from three anchors: red Bl, pink
                                    // corner anchor 1 and pink Br.
                                    val extractCoordinatePart10 = separateSubImage.cropPartThree_6Image(mat, aRed_Bl, aPink_Bl, aPink_Br)
                                    val warpPart10 = extractCoordinatePart10.warpedImage
                                    val transformMatrix = extractCoordinatePart10.transformMatrix
                                    gradeUtils.matToBitmap(warpPart10)
                                    val processPart10 = processAnswerPartThreeImage.processAnswerPartThreeImage(warpPart10, transformMatrix, keyAnswer, index0, scorePerOnePart3)
                                    // Biến đổi toạ độ các điểm trên ảnh đã cắt, thành toạ độ trên ảnh lớn
                                    correct3 += processPart10.correct
                                    score3 += processPart10.score
                                    imgPart3Result.add(processPart10.resultText)
                                    questionAnswerList.addAll(processPart10.questionAnswerList)
                                    questionSelectedAnswerList.addAll(processPart10.questionSelectedAnswerList)
                                    val transformPart10 = transformPointsToLargeImage.transformPointsToLargeImage(processPart10.transformedPoints, point0)
                                    transformPoints.addAll(transformPart10)
                                }
                            }
                        }
                    }

                    // Vẽ tất cả point lên ảnh gốc
                    val largeImgWithPoint = drawPointOnLargeImage.drawPointOnLargeImage(mat, transformPoints, correct1, score1, part1N, correctPart2, score2, part2N, correct3, score3, part3N)
                    // The bitmap from this call, made from the annotated image, is the one placed
                    // in the result.
                    val bitmap = gradeUtils.matToBitmap(largeImgWithPoint)

                    // Trả kết quả ra
                    val checkFormInfo = CheckForm().checkFormInfo(quiz.form, part1N, part2N, part3N)
                    val questionP1s = checkFormInfo.questionP1s
                    val questionP2s = checkFormInfo.questionP2s
                    val questionP3s = checkFormInfo.questionP3s
                    if(questionP2s > 0){
                        // Each list is copied into an ArrayList before arranging, and the arranged
                        // list replaces the original variable.
                        questionAnswerList = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(ArrayList(questionAnswerList), questionP1s, questionP2s, questionP3s)
                        questionSelectedAnswerList = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(ArrayList(questionSelectedAnswerList), questionP1s, questionP2s, questionP3s)
                    }
                    // The correct counts for parts 1 and 3 become plain strings. Part 2 becomes
                    // its "n/4" entries joined by commas, for example "3/4,4/4", and the
                    // short-answer texts are joined by "; ".
                    return AnswerSheetResult(quizCode, studentCode, bitmap, correct1.toString(), score1, correctPart2.joinToString(","), score2, correct3.toString(), score3, imgPart3Result.joinToString("; "), questionAnswerList, questionSelectedAnswerList)
                }
            }
        }
    }
}
