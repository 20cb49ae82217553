/*
 * Grades one photographed answer sheet of a fixed horizontal layout: it locates 21 anchor points
 * on the source image, crops sub-images between them, and reads the quiz code, the optional
 * student code and three answer parts from those crops. The decoded quiz code picks the answer key
 * through KeyCodeDB, and each part then fetches its own key from ScoreDB, so the quiz code has to
 * be read before any part is graded. Every part call adds to shared totals, to the question/answer
 * lists and to listPoints, which is later drawn onto the full image. The result carries the codes,
 * per-part counts and scores, the annotated bitmap and the answer lists, sorted when part two is
 * present.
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
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025.createThresh
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025.matToBitmap

import org.opencv.core.Mat
import org.opencv.core.Point

import kotlin.math.min

/**
 * Holds the Context used to reach the two databases, and the Quiz whose id, question counts, score
 * fields, hasStdCode flag and form drive every step of matProcess.
 */
class MatHandlerQM7Horizon2025(private val context: Context, private val quiz: Quiz) {

    /**
     * Runs the whole grading pass in a fixed order: anchors, quiz code, student code, key lookup,
     * then parts one to three, drawing and sorting. Returns null when the decoded quiz code has no
     * key mapping; otherwise it returns a filled AnswerSheetResult.
     */
    fun matProcess(
        srcMat: Mat
    ): AnswerSheetResult? {
        //create inputBitmaps to test
        matToBitmap(srcMat)
        val threshMat = createThresh(srcMat)
        matToBitmap(threshMat)

        // A single PositionPointsDataQM7Horizon2025 instance serves all 21 getCenter lookups
        // below.
        val positionPointsDataQM7Horizon2025 = PositionPointsDataQM7Horizon2025()
        // Each anchor passes an index and an expected (x, y) to getCenter on srcMat. The x values
        // 2103, 1861, 1618, 1376, 1133 and 891 repeat across the rows at y = 1101 (p0–p5), y = 498
        // (p10–p15) and y = 55 (p17–p20), and the resulting points serve as crop corners further
        // down.
        val p0 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(1, 2103.0, 1101.0))
        val p1 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(2, 1861.0, 1101.0))
        val p2 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(3, 1618.0, 1101.0))
        val p3 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(4, 1376.0, 1101.0))
        val p4 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(5, 1133.0, 1101.0))
        val p5 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(6, 891.0, 1101.0))
        // p6, p7, p8, p9 and p16 sit in the left columns (x 612, 228, 223) and bound the code
        // boxes and part one; the right-hand column points bound parts two and three.
        val p6 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(7, 612.0, 1101.0))
        val p7 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(8, 228.0, 1055.0))
        val p8 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(9, 612.0, 637.0))
        val p9 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(10, 223.0, 544.0))
        val p10 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(11, 2103.0, 498.0))
        val p11 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(12, 1861.0, 498.0))
        val p12 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(13, 1618.0, 498.0))
        val p13 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(14, 1376.0, 498.0))
        val p14 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(15, 1133.0, 498.0))
        val p15 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(16, 891.0, 498.0))
        val p16 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(17, 612.0, 172.0))
        val p17 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(18, 2103.0, 55.0))
        val p18 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(19, 1861.0, 55.0))
        val p19 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(20, 1618.0, 55.0))
        val p20 = positionPointsDataQM7Horizon2025.getCenter(srcMat, AnchorPoint(21, 1376.0, 55.0))


        // init mã đề, mã số
        var quizCode = ""
        // Keeps its initial value unless quiz.hasStdCode is 1, because the student code is decoded
        // only in that branch.
        var studentCode = ""

        //partOne
        var correctFinalPart1 = 0
        // Sums the score values returned by each part-one row call; the same pattern applies to
        // the part-two and part-three totals.
        var scoreFinalPart1 = 0.0
        // The part-one question count sets how many rows of 9 the loop below walks through.
        val quantityQuestionsTypeP1 = quiz.numberOfQuestionPart1

        //part two
        val correctFinalPart2 = arrayListOf<String>()
        var scoreFinalPart2 = 0.0
        // The division is on Int, so any remainder is dropped: 16 questions give 4 blocks, and 10
        // give 2. The undivided quiz.numberOfQuestionPart2 is still what gets passed to the
        // drawing step.
        val quantityBigQuestionsTypeP2 = quiz.numberOfQuestionPart2 / 4 // mỗi câu 4 lệnh hỏi

        //part three
        var correctFinalPart3 = 0
        var scoreFinalPart3 = 0.0
        val quantityQuestionsTypeP3 = quiz.numberOfQuestionPart3
        // Each part-three block adds one resultText, and the entries are joined with "; " into
        // resultTextP3.
        val listQuestionPart3Result = arrayListOf<String>()

        // Passed unchanged into every part-one row call.
        val scoreMapPart1 = quiz.scorePerOnePart1
        // Maps the keys 1 to 4 to the quiz's four part-two score fields; the same map is handed to
        // every part-two block.
        val scoreMapPart2 = mapOf(1 to quiz.scorePerOnePart21, 2 to quiz.scorePerOnePart22, 3 to quiz.scorePerOnePart23, 4 to quiz.scorePerOnePart24)
        val scoreMapPart3 = quiz.scorePerOnePart3

        //config answer
        val quantityCirclesEveryRowP1 = 9

        //push data to result
        val listPoints = arrayListOf<CirclePoint>()
        // These two lists fill in processing order (part-one rows, part-two blocks 1 upward,
        // part-three blocks 1 upward) and are reordered at the end only when part two has
        // questions.
        val listQuestionAnswerList = arrayListOf<Answer>()
        val listQuestionSelectedAnswerList = arrayListOf<SelectedAnswer>()

        //init transform points
        val point0 = Point(0.0, 0.0)

        /*-----------------------------------------Proccess quiz code-----------------------------------------*/
        // cắt hình ảnh mã đề
        val (quizCodeTransformImg, quizCodeTransformMatrix) = SeparateSubImageQM7Horizon2025().cropQuizCodeImage2025(srcMat, p9, p7)
        // chuyển hình ảnh mã đề thành inputbitmap
        matToBitmap(quizCodeTransformImg)
        // tiến hành xác định mã đề
        val infoProcessQuizCode = ProcessQuizCodeImageQM6Horizon2025().processQuizCodeImage2025(quizCodeTransformImg, quizCodeTransformMatrix)
        // The decoded quiz code is the lookup value for KeyCodeDB below, so a misread here changes
        // which key grades every part.
        quizCode = infoProcessQuizCode.result
        // The sub-image's transformed points are mapped back onto the full image with the zero
        // offset point0 and appended to listPoints, which the drawing step consumes. Every later
        // part repeats this step with the same offset.
        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoProcessQuizCode.transformedPoints, point0)
        /*----------------------------------------------------------------------------------------------------*/

        /*-----------------------------------Proccess student code-------------------------------------------*/
        // cắt hình ảnh mã học sinh
        val (studentCodeTransformImg, studentCodeTransformMatrix) = SeparateSubImageQM7Horizon2025().cropStudentCodeImage2025(srcMat, p9, p8, p6, p7)
        // The student-code crop is always cut, but it is decoded and its points drawn only when
        // hasStdCode equals 1.
        if (quiz.hasStdCode == 1) {
            // chuyển hình ảnh mã học sinh thành inputbitmap
            matToBitmap(studentCodeTransformImg)
            // tiến hành xác định mã học sinh
            val infoProcessStudentCode = ProcessStudentCodeImageQM6Horizon2025().processStudentCodeImage(studentCodeTransformImg, studentCodeTransformMatrix)
            studentCode = infoProcessStudentCode.result
            listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoProcessStudentCode.transformedPoints, point0)
        }
        /*----------------------------------------------------------------------------------------------------*/


        //tìm key
        val keyMappingCode = KeyCodeDB.getInstance(context).getKeyByCode(quiz.id, quizCode)
        // Stops the pass before any part is graded when the decoded quiz code maps to no key for
        // this quiz, so the caller gets null and no annotated image.
        if (keyMappingCode.isNullOrEmpty()) {
            return null
        }

        /*--------------------------------------------Proccess part one------------------------------------------*/
        if (keyMappingCode.isNullOrEmpty()) {
            return null
        }
        //tìm key
        val keyP1 = ScoreDB.getInstance(context).getKey(quiz.id, keyMappingCode, 1, KeyP1::class.java)
        //thực hiện xử lý part 1
        if (!keyP1.isNullOrEmpty()) {
            // The number of rows is (N − 1) / 9 + 1 with Int division: N = 12 gives 11 / 9 + 1 =
            // 2, N = 18 gives 2, N = 19 gives 3. N = 0 gives −1 / 9 + 1 = 1, since Kotlin division
            // truncates toward zero.
            for (i in 1..(quantityQuestionsTypeP1 - 1) / quantityCirclesEveryRowP1 + 1) {
                val indexPrecedingAnswerLine: Int
                val questionCountDeducted: Int
                val questionCountInLine: Int
                when (i) {
                    1 -> {
                        // Row 1 starts at answer index 0 and holds min(9, N) questions. For N = 12
                        // that is 9, and for N = 0 it is 0.
                        indexPrecedingAnswerLine = 0
                        questionCountDeducted = 0
                        questionCountInLine = min(quantityCirclesEveryRowP1, quantityQuestionsTypeP1 + questionCountDeducted)
                        // Row 1 is cut from three anchors (p16, p15, p8), where row 2 uses four.
                        val (img, matrix) = SeparateSubImageQM7Horizon2025().cropPartOne_1_9Image(srcMat, p16, p15, p8)
                        matToBitmap(img)
                        // The row call receives the key list, the index of the row's first answer,
                        // the number of questions in the row and the score value. It returns the
                        // correct count, the score, both answer lists and the bubble points, and
                        // all of them are merged into the running totals.
                        val infoQuestionPart1 = ProcessAnswerPartOneImageQM7Horizon2025().processAnswerPartOneImage(img, matrix, keyP1, indexPrecedingAnswerLine, questionCountInLine, scoreMapPart1)
                        correctFinalPart1 += infoQuestionPart1.correct
                        scoreFinalPart1 += infoQuestionPart1.score
                        listQuestionAnswerList += infoQuestionPart1.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart1.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart1.transformedPoints, point0)
                    }
                    2 -> {
                        // Row 2 starts at index 9, after row 1's nine answers.
                        indexPrecedingAnswerLine = quantityCirclesEveryRowP1
                        questionCountDeducted = 9
                        // For N = 12 this is min(9, 12 − 9) = 3, so row 2 reads three questions.
                        questionCountInLine = min(quantityCirclesEveryRowP1, quantityQuestionsTypeP1 - questionCountDeducted)
                        // Row 2 is bounded by p8, p15, p5 and p6, so it shares p8 and p15 with row
                        // 1's crop.
                        val (img, matrix) = SeparateSubImageQM7Horizon2025().cropPartOne_10_18Image(srcMat, p8, p15, p5, p6)
                        matToBitmap(img)
                        val infoQuestionPart1 = ProcessAnswerPartOneImageQM7Horizon2025().processAnswerPartOneImage(img, matrix, keyP1, indexPrecedingAnswerLine, questionCountInLine, scoreMapPart1)
                        correctFinalPart1 += infoQuestionPart1.correct
                        scoreFinalPart1 += infoQuestionPart1.score
                        listQuestionAnswerList += infoQuestionPart1.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart1.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart1.transformedPoints, point0)
                    }
                    3 -> {
                        indexPrecedingAnswerLine = quantityCirclesEveryRowP1 * 2
                        questionCountDeducted = 18
                        questionCountInLine = min(quantityCirclesEveryRowP1, quantityQuestionsTypeP1 - questionCountDeducted)
                    }
                    4 -> {
                        indexPrecedingAnswerLine = quantityCirclesEveryRowP1 * 3
                        questionCountDeducted = 27
                        questionCountInLine = min(quantityCirclesEveryRowP1, quantityQuestionsTypeP1 - questionCountDeducted)
                    }
                    5 -> {
                        indexPrecedingAnswerLine = quantityCirclesEveryRowP1 * 4
                        questionCountDeducted = 36
                        questionCountInLine = min(quantityCirclesEveryRowP1, quantityQuestionsTypeP1 - questionCountDeducted)
                    }
                }
            }
        }
        /*------------------------------------------------------------------------------------------------*/

        /*--------------------------------------------Proccess part two------------------------------------------*/
        if (keyMappingCode.isNullOrEmpty()) {
            return null
        }
        /*---------------------------Proccess part two-------------------------------*/
        // tìm key
        val keyP2 = ScoreDB.getInstance(context).getKey(quiz.id, keyMappingCode, 2, KeyP2::class.java)
        // Part two is graded only when its key list is non-null and non-empty; otherwise
        // correctFinalPart2 stays empty and joins to an empty correctP2 string.
        if (!keyP2.isNullOrEmpty()) {
            // i counts up from 1, so block 1 is handled first and its "n/4" entry comes first in
            // correctFinalPart2, even though the when lists the branches from 4 down to 1.
            for (i in 1..quantityBigQuestionsTypeP2) {
                var img: Mat
                var matrix: Mat?
                var infoQuestionPart2: ProcessAnswerResultPart2
                when (i) {
                    4 -> {
                        // bóc tách ảnh số 4
                        val infoTransform1Part2_4 = SeparateSubImageQM7Horizon2025().cropPartTwo_4Image(srcMat, p17, p10)
                        img = infoTransform1Part2_4.warpedImage
                        matrix = infoTransform1Part2_4.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart2 = ProcessAnswerPartTwoImageQM6Horizon2025().processAnswerPartTwoImage(img, matrix, keyP2, 3, 1, scoreMapPart2)
                        // Stores the block's correct count over its 4 statements. With blocks
                        // scoring 3 and 2, correctP2 ends as "3/4,2/4".
                        correctFinalPart2.add("${infoQuestionPart2.correct1}/4")
                        scoreFinalPart2 += infoQuestionPart2.score1
                        listQuestionAnswerList += infoQuestionPart2.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart2.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart2.transformedPoints, point0)
                    }
                    3 -> {
                        // bóc tách ảnh số 3
                        val infoTransform1Part2_3 = SeparateSubImageQM7Horizon2025().cropPartTwo_3Image(srcMat, p18, p17, p10, p11)
                        img = infoTransform1Part2_3.warpedImage
                        matrix = infoTransform1Part2_3.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart2 = ProcessAnswerPartTwoImageQM6Horizon2025().processAnswerPartTwoImage(img, matrix, keyP2, 2, 1, scoreMapPart2)
                        correctFinalPart2.add("${infoQuestionPart2.correct1}/4")
                        scoreFinalPart2 += infoQuestionPart2.score1
                        listQuestionAnswerList += infoQuestionPart2.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart2.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart2.transformedPoints, point0)
                    }
                    2 -> {
                        // bóc tách ảnh số 2
                        val infoTransform1Part2_2 = SeparateSubImageQM7Horizon2025().cropPartTwo_2Image(srcMat, p19, p18, p11, p12)
                        img = infoTransform1Part2_2.warpedImage
                        matrix = infoTransform1Part2_2.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart2 = ProcessAnswerPartTwoImageQM6Horizon2025().processAnswerPartTwoImage(img, matrix, keyP2, 1, 1, scoreMapPart2)
                        correctFinalPart2.add("${infoQuestionPart2.correct1}/4")
                        scoreFinalPart2 += infoQuestionPart2.score1
                        listQuestionAnswerList += infoQuestionPart2.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart2.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart2.transformedPoints, point0)
                    }
                    1 -> {
                        // bóc tách ảnh số 1
                        val infoTransform1Part2_1 = SeparateSubImageQM7Horizon2025().cropPartTwo_1Image(srcMat, p20, p19, p12, p13)
                        img = infoTransform1Part2_1.warpedImage
                        matrix = infoTransform1Part2_1.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart2 = ProcessAnswerPartTwoImageQM6Horizon2025().processAnswerPartTwoImage(img, matrix, keyP2, 0, 1, scoreMapPart2)
                        correctFinalPart2.add("${infoQuestionPart2.correct1}/4")
                        scoreFinalPart2 += infoQuestionPart2.score1
                        listQuestionAnswerList += infoQuestionPart2.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart2.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart2.transformedPoints, point0)
                    }
                }
            }
        }
        /*----------------------------------------------------------------------------------------------------*/

        /*--------------------------------------------Proccess part three------------------------------------------*/
        if (keyMappingCode.isNullOrEmpty()) {
            return null
        }
        //tìm key
        val keyP3 = ScoreDB.getInstance(context).getKey(quiz.id, keyMappingCode, 3, KeyP3::class.java)
        //thực hiện xử lý part 3
        if (!keyP3.isNullOrEmpty()) {
            // One iteration per part-three question. Each i in 1..6 selects a crop between two
            // adjacent anchor columns and passes the zero-based index i − 1.
            for (i in 1..quantityQuestionsTypeP3) {
                var img: Mat
                var matrix: Mat?
                var infoQuestionPart3: ProcessAnswerResultPart3
                when (i) {
                    1 -> {
                        // bóc tách ảnh số 1
                        val infoTransform1Part3_1 = SeparateSubImageQM7Horizon2025().cropPartThree_1Image(srcMat, p15, p14, p4, p5)
                        img = infoTransform1Part3_1.warpedImage
                        matrix = infoTransform1Part3_1.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart3 = ProcessAnswerPartThreeImageQM6Horizon2025().processAnswerPartThreeImage(img, matrix, keyP3, 0, scoreMapPart3)
                        correctFinalPart3 += infoQuestionPart3.correct
                        scoreFinalPart3 += infoQuestionPart3.score
                        // Each block adds exactly one resultText, so the "; "-joined text has one
                        // entry per block handled.
                        listQuestionPart3Result.add(infoQuestionPart3.resultText)
                        listQuestionAnswerList += infoQuestionPart3.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart3.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart3.transformedPoints, point0)
                    }
                    2 -> {
                        // bóc tách ảnh số 2
                        val infoTransform1Part3_2 = SeparateSubImageQM7Horizon2025().cropPartThree_2Image(srcMat, p14, p13, p3, p4)
                        img = infoTransform1Part3_2.warpedImage
                        matrix = infoTransform1Part3_2.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart3 = ProcessAnswerPartThreeImageQM6Horizon2025().processAnswerPartThreeImage(img, matrix, keyP3, 1, scoreMapPart3)
                        correctFinalPart3 += infoQuestionPart3.correct
                        scoreFinalPart3 += infoQuestionPart3.score
                        listQuestionPart3Result.add(infoQuestionPart3.resultText)
                        listQuestionAnswerList += infoQuestionPart3.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart3.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart3.transformedPoints, point0)
                    }
                    3 -> {
                        // bóc tách ảnh số 3
                        val infoTransform1Part3_3 = SeparateSubImageQM7Horizon2025().cropPartThree_3Image(srcMat, p13, p12, p2, p3)
                        img = infoTransform1Part3_3.warpedImage
                        matrix = infoTransform1Part3_3.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart3 = ProcessAnswerPartThreeImageQM6Horizon2025().processAnswerPartThreeImage(img, matrix, keyP3, 2, scoreMapPart3)
                        correctFinalPart3 += infoQuestionPart3.correct
                        scoreFinalPart3 += infoQuestionPart3.score
                        listQuestionPart3Result.add(infoQuestionPart3.resultText)
                        listQuestionAnswerList += infoQuestionPart3.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart3.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart3.transformedPoints, point0)
                    }
                    4 -> {
                        // bóc tách ảnh số 4
                        val infoTransform1Part3_4 = SeparateSubImageQM7Horizon2025().cropPartThree_4Image(srcMat, p12, p11, p1, p2)
                        img = infoTransform1Part3_4.warpedImage
                        matrix = infoTransform1Part3_4.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart3 = ProcessAnswerPartThreeImageQM6Horizon2025().processAnswerPartThreeImage(img, matrix, keyP3, 3, scoreMapPart3)
                        correctFinalPart3 += infoQuestionPart3.correct
                        scoreFinalPart3 += infoQuestionPart3.score
                        listQuestionPart3Result.add(infoQuestionPart3.resultText)
                        listQuestionAnswerList += infoQuestionPart3.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart3.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart3.transformedPoints, point0)
                    }
                    5 -> {
                        // bóc tách ảnh số 5
                        val infoTransform1Part3_5 = SeparateSubImageQM7Horizon2025().cropPartThree_5Image(srcMat, p11, p10, p0, p1)
                        img = infoTransform1Part3_5.warpedImage
                        matrix = infoTransform1Part3_5.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart3 = ProcessAnswerPartThreeImageQM6Horizon2025().processAnswerPartThreeImage(img, matrix, keyP3, 4, scoreMapPart3)
                        correctFinalPart3 += infoQuestionPart3.correct
                        scoreFinalPart3 += infoQuestionPart3.score
                        listQuestionPart3Result.add(infoQuestionPart3.resultText)
                        listQuestionAnswerList += infoQuestionPart3.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart3.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart3.transformedPoints, point0)
                    }
                    6 -> {
                        // bóc tách ảnh số 6
                        val infoTransform1Part3_6 = SeparateSubImageQM7Horizon2025().cropPartThree_6Image(srcMat, p10, p0)
                        img = infoTransform1Part3_6.warpedImage
                        matrix = infoTransform1Part3_6.transformMatrix
                        matToBitmap(img)
                        // xử lý ảnh
                        infoQuestionPart3 = ProcessAnswerPartThreeImageQM6Horizon2025().processAnswerPartThreeImage(img, matrix, keyP3, 5, scoreMapPart3)
                        correctFinalPart3 += infoQuestionPart3.correct
                        scoreFinalPart3 += infoQuestionPart3.score
                        listQuestionPart3Result.add(infoQuestionPart3.resultText)
                        listQuestionAnswerList += infoQuestionPart3.questionAnswerList
                        listQuestionSelectedAnswerList += infoQuestionPart3.questionSelectedAnswerList
                        listPoints += TransformPointsToLargeImageQM6Horizon2025().transformPointsToLargeImage(infoQuestionPart3.transformedPoints, point0)
                    }
                }
            }
        }
        /*------------------------------------------------------------------------------------------------*/

        //draw points
        val outputBitmap = matToBitmap(DrawPointOnLargeImageQM6Horizon2025().drawPointOnLargeImage(srcMat, listPoints,
            correctFinalPart1, scoreFinalPart1, quantityQuestionsTypeP1,
            correctFinalPart2, scoreFinalPart2, quiz.numberOfQuestionPart2,
            correctFinalPart3, scoreFinalPart3, quantityQuestionsTypeP3))

        //check over question and answer
        val (_, quantityQuestionTypeP1, quantityQuestionTypeP2, quantityQuestionTypeP3) = CheckForm().checkFormInfo(quiz.form, quiz.numberOfQuestionPart1, quiz.numberOfQuestionPart2, quiz.numberOfQuestionPart3)

        //arrange ques and ans
        val listQuestionAnswerListFinal = if (quantityQuestionTypeP2 > 0) {
            ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(listQuestionAnswerList,quantityQuestionTypeP1, quantityQuestionTypeP2, quantityQuestionTypeP3)
        } else {
            listQuestionAnswerList
        }
        // Uses the same condition and counts as the line above, so the selected-answer list stays
        // aligned with the answer list.
        val listQuestionSelectedAnswerListFinal = if (quantityQuestionTypeP2 > 0) {
            ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(listQuestionSelectedAnswerList, quantityQuestionTypeP1, quantityQuestionTypeP2, quantityQuestionTypeP3)
        } else {
            listQuestionSelectedAnswerList
        }

        // trả kết quả
        return AnswerSheetResult(
            quizCodeText = quizCode,
            studentCodeText = studentCode,
            processedImage = outputBitmap,
            correctP1 = correctFinalPart1.toString(),
            scoreP1 = scoreFinalPart1,
            correctP2 = correctFinalPart2.joinToString(","),
            scoreP2 = scoreFinalPart2,
            correctP3 = correctFinalPart3.toString(),
            scoreP3 = scoreFinalPart3,
            resultTextP3 = listQuestionPart3Result.joinToString("; "),
            quizQuestionAnswerList = listQuestionAnswerListFinal,
            quizQuestionSelectedAnswerList = listQuestionSelectedAnswerListFinal
        )
    }
}
