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

/**
 * Holds a Context, used here only to reach the KeyCodeDB and ScoreDB singletons, and the Quiz
 * whose counts, per-answer scores, form and hasStdCode flag decide which regions are read and how
 * they are scored.
 */
class MatHandler2025HSG302000(private val context: Context, private val quiz: Quiz) {
    /**
     * Returns null when no key exists for the quiz code read from the sheet, and a full result
     * otherwise. All helpers, totals and lists are created inside the call, so nothing carries
     * over from one sheet to the next.
     */
    fun matProcess(mat: Mat): AnswerSheetResult? {
        GradeUtils2025KHTN10.matToBitmap(mat)

        // BƯỚC 1: LÀM PHẲNG ẢNH
        val transMat = PositionPointsData()
        // The outer corners at (2193,3093), (0,3093) and, further down, (2193,0) and (0,0) go
        // through convertCoordinateOfPoint, while every inner grid point goes through getCenter.
        val p36 = transMat.convertCoordinateOfPoint(mat, AnchorPoint(1, 2193.0, 3093.0))
        val p38 = transMat.convertCoordinateOfPoint(mat, AnchorPoint(2, 0.0, 3093.0))
        val p9_123 = transMat.getCenter(mat, AnchorPoint(3, 35.0, 2463.0))
        val p40_169 = transMat.getCenter(mat, AnchorPoint(4, 2193.0, 2135.0))
        val p_170_248 = transMat.getCenter(mat, AnchorPoint(5, 1855.0, 2135.0))
        val p_249_325 = transMat.getCenter(mat, AnchorPoint(6, 1517.0, 2135.0))
        val p_326_404 = transMat.getCenter(mat, AnchorPoint(7, 1179.0, 2135.0))
        val p_405_483 = transMat.getCenter(mat, AnchorPoint(8, 842.0, 2135.0))
        val p10_484_563 = transMat.getCenter(mat, AnchorPoint(9, 504.0, 2135.0))
        val p23_564_602 = transMat.getCenter(mat, AnchorPoint(10, 35.0, 1875.0))
        val p24_603_683 = transMat.getCenter(mat, AnchorPoint(11, 2193.0, 1783.0))
        val p25_684_763 = transMat.getCenter(mat, AnchorPoint(12, 1855.0, 1783.0))
        val p26_764_843 = transMat.getCenter(mat, AnchorPoint(13, 1517.0, 1783.0))
        val p27_844_923 = transMat.getCenter(mat, AnchorPoint(14, 1179.0, 1783.0))
        val p28_924_1003 = transMat.getCenter(mat, AnchorPoint(15, 842.0, 1783.0))
        val p22_1004_1083 = transMat.getCenter(mat, AnchorPoint(16, 504.0, 1783.0))
        // Row 1431 points form the lower edge of part II blocks 6 to 10 and the upper edge of
        // blocks 11 to 15.
        val p17_1084_1140 = transMat.getCenter(mat, AnchorPoint(17, 2193.0, 1431.0))
        val p18_1141_1220 = transMat.getCenter(mat, AnchorPoint(18, 1855.0, 1431.0))
        val p19_1221_1300 = transMat.getCenter(mat, AnchorPoint(19, 1517.0, 1431.0))
        val p20_1301_1380 = transMat.getCenter(mat, AnchorPoint(20, 1179.0, 1431.0))
        val p21_1381_1460 = transMat.getCenter(mat, AnchorPoint(21, 842.0, 1431.0))
        val p22_1461_1540 = transMat.getCenter(mat, AnchorPoint(22, 504.0, 1431.0))
        val p23_1541_1578 = transMat.getCenter(mat, AnchorPoint(23, 35.0, 1288.0))
        // Row 1079 points form the lower edge of part II blocks 1 to 5 and the upper edge of
        // blocks 6 to 10.
        val p24_1579_1658 = transMat.getCenter(mat, AnchorPoint(24, 2193.0, 1079.0))
        val p25_1659_1738 = transMat.getCenter(mat, AnchorPoint(25, 1855.0, 1079.0))
        val p26_1739_1818 = transMat.getCenter(mat, AnchorPoint(26, 1517.0, 1079.0))
        val p27_1819_1898 = transMat.getCenter(mat, AnchorPoint(27, 1179.0, 1079.0))
        val p28_1899_1978 = transMat.getCenter(mat, AnchorPoint(28, 842.0, 1079.0))
        val p22_1979_2058 = transMat.getCenter(mat, AnchorPoint(29, 504.0, 1079.0))
        // Row 728 points form the upper edge of part II blocks 1 to 5. p17_2059_2115 and
        // p18_2116_2195 are also the lower corners of the quiz code region, and p18_2116_2195 and
        // p19_2196_2275 are those of the student code region.
        val p17_2059_2115 = transMat.getCenter(mat, AnchorPoint(30, 2193.0, 728.0))
        val p18_2116_2195 = transMat.getCenter(mat, AnchorPoint(31, 1855.0, 728.0))
        val p19_2196_2275 = transMat.getCenter(mat, AnchorPoint(32, 1517.0, 728.0))
        val p20_2276_2355 = transMat.getCenter(mat, AnchorPoint(33, 1179.0, 728.0))
        val p21_2356_2435 = transMat.getCenter(mat, AnchorPoint(34, 842.0, 728.0))
        val p22_2436_2515 = transMat.getCenter(mat, AnchorPoint(35, 504.0, 728.0))
        // Top-edge points at 1929 and 1493. p40_2516_2564 is the seam shared by the quiz code and
        // student code regions.
        val p40_2516_2564 = transMat.getCenter(mat, AnchorPoint(36, 1929.0, 0.0))
        val p1_2565_2608 = transMat.getCenter(mat, AnchorPoint(37, 1493.0, 0.0))
        val p37_2609_2692 = transMat.getCenter(mat, AnchorPoint(40, 504.0, 3093.0))

        // p2192_2693_2703 at (2193,0) is the outer corner of the quiz code region.
        val p2192_2693_2703 = transMat.convertCoordinateOfPoint(mat, AnchorPoint(38, 2193.0, 0.0))
        val p1_2704_2746 = transMat.convertCoordinateOfPoint(mat, AnchorPoint(39, 0.0, 0.0))

        // A new instance of each helper is made on every call. separate cuts and warps regions,
        // and the Process objects read marks from one warped region. transformToLarge maps the
        // returned points onto the full image, and drawPointOnLarge paints the final picture.
        val separate = SeparateSubImage2025HG302000()
        val quizCodeImage = ProcessQuizCodeImage2025HSG301010()
        val stdCodeImage = ProcessStudentCodeImage2025HSG301010()
        val answerImagePartOne = ProcessAnswerPartOneImage2025HSG301010()
        val answerImagePartTwo = ProcessAnswerPartTwoImage2025HSG302000()
        val answerImagePartThree = ProcessAnswerPartThreeImage2025HSG301010()
        val transformToLarge = TransformPointsToLargeImage2025KHTN10()
        val drawPointOnLarge = DrawPointOnLargeImage2025HSG302000()

        // ScoreDB serves the per-part keys below, chosen by quizId, the key text and a part number
        // of 1, 2 or 3.
        val database_score = ScoreDB.getInstance(context)
        val quizId = quiz.id
        val countPartOne = quiz.numberOfQuestionPart1
        val countQuestionPartOne =
            (countPartOne - 1) / 10 + 1  //[1..10]:1, [11..20]:2, [21..30]:3
        // Part II is read in blocks of four statements. countPartTwo / 4 drops any remainder, so
        // 10 gives 2 blocks and 2 gives none. The when below handles at most 20 blocks.
        val countPartTwo = quiz.numberOfQuestionPart2
        val scorePerTrueAnswerPartThree = quiz.scorePerOnePart3
        val totalQuestionPartThree = quiz.numberOfQuestionPart3
        var totalTruePartOne = 0
        // Holds one "n/4" text per part II block, in block order. The result joins them with
        // commas.
        var correctTextPartTwo = ArrayList<String>()
        // Selected answers from every processed block, appended in reading order. They are sorted
        // near the end when the form has part II questions.
        var totalTrueBigSection = ArrayList<SelectedAnswer>()
        var totalScorePartOne = 0.0
        val scorePerTrueAnswerPartOne = quiz.scorePerOnePart1
        val scorePartTwo1 = quiz.scorePerOnePart21
        val scorePartTwo2 = quiz.scorePerOnePart22
        val scorePartTwo3 = quiz.scorePerOnePart23
        val scorePartTwo4 = quiz.scorePerOnePart24
        // The four part II scores, keyed 1 to 4. The same map goes unchanged to every part II
        // block.
        val scorePartTwo = mapOf(1 to scorePartTwo1, 2 to scorePartTwo2, 3 to scorePartTwo3, 4 to scorePartTwo4)
        var totalScorePartTwo = 0.0
        var totalTruePartTwo = ArrayList<String>()

        // quizCode is filled from the quiz code region below. stdCode stays empty unless the quiz
        // asks for a student code.
        var quizCode = ""
        var stdCode = ""
        // Points from all regions, already mapped to full-image coordinates, gathered in reading
        // order and drawn at the end.
        val listPoint = ArrayList<CirclePoint>()
        var dapAnHocSinh = ArrayList<Answer>()

        // This same origin point is passed to every transformPointsToLargeImage call.
        val point0 = org.opencv.core.Point(0.0, 0.0)

        //Cat lay anh ma de
        val quizCodeCrop = separate.cropQuizCodeImage2025(mat, p40_2516_2564, p2192_2693_2703, p17_2059_2115, p18_2116_2195)
        val quizCodeImageOnly = quizCodeCrop.warpedImage
        val quizCodeTransform = quizCodeCrop.transformMatrix
        GradeUtils2025KHTN10.matToBitmap(quizCodeImageOnly)
        val quizCodeResult = quizCodeImage.processQuizCodeImage2025(quizCodeImageOnly, quizCodeTransform)
        // The key lookup below uses this text together with quizId, so it must be set before any
        // part is graded.
        quizCode = quizCodeResult.result
        val quizCodePoint = transformToLarge.transformPointsToLargeImage(quizCodeResult.transformedPoints, point0)
        listPoint.addAll(quizCodePoint)

        //Cat lay anh ma sinh vien
        val stdCodeCrop = separate.cropStudentCodeImage2025(mat, p1_2565_2608, p40_2516_2564, p18_2116_2195, p19_2196_2275)
        val stdCodeImageOnly = stdCodeCrop.warpedImage
        val stdCodeTransform = stdCodeCrop.transformMatrix
        // Only a value of exactly 1 turns on student code reading. Any other value leaves stdCode
        // empty and adds no points.
        if (quiz.hasStdCode == 1) {
            GradeUtils2025KHTN10.matToBitmap(stdCodeImageOnly)
            val stdCodeResult = stdCodeImage.processStudentCodeImage(stdCodeImageOnly, stdCodeTransform)
            stdCode = stdCodeResult.result
            val stdCodePoint = transformToLarge.transformPointsToLargeImage(stdCodeResult.transformedPoints, point0)
            listPoint.addAll(stdCodePoint)
        }

        //Lấy key từ ma de
        val keyCodeDB = KeyCodeDB.getInstance(context)
        // Fetches the key for this quiz and quiz code. A null or empty key ends the call with null
        // before any part is graded or anything is drawn.
        val key = keyCodeDB.getKeyByCode(quizId, quizCode)
        if (key.isNullOrEmpty()) {
            return null
        }

        //Cham anh trac nhiem phan I
        val keyP1 = database_score.getKey(quizId, key, 1, KeyP1::class.java)
        if (key.isNullOrEmpty()) {
            return null
        }
        if (!keyP1.isNullOrEmpty()) {
            for (i in 1..countQuestionPartOne) {
                when (i) {
                    1 -> {
                        // Number of questions to read in this block. With 7 questions, minOf(10,
                        // 7) = 7.
                        val count_10 = minOf(10, countPartOne - 10*0)  //[1..10] số câu cần lấy
                        // Corners (35,1288), (504,1431), (504,1783), (35,1875).
                        val partOneImage_1_10Crop = separate.cropPartOne_1_10Image(mat, p23_1541_1578, p22_1461_1540, p22_1004_1083, p23_564_602)
                        val partOneImage_1_10 = partOneImage_1_10Crop.warpedImage
                        val partOneImage1_10Transform = partOneImage_1_10Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(partOneImage_1_10)
                        // The fourth argument is the number of questions before this block, here
                        // 0, so the block covers questions 1 to 10. Blocks two and three pass 10
                        // and 20.
                        val partOneImage1_10Result = answerImagePartOne.processAnswerPartOneImage(
                            partOneImage_1_10, partOneImage1_10Transform, keyP1, 10*0,
                            count_10, scorePerTrueAnswerPartOne
                        )
                        // Counts and scores add up across blocks. For example, 8 correct here and
                        // 6 in block two gives totalTruePartOne = 14.
                        totalTruePartOne += partOneImage1_10Result.correct
                        totalScorePartOne += partOneImage1_10Result.score
                        dapAnHocSinh.addAll(partOneImage1_10Result.questionAnswerList)
                        totalTrueBigSection.addAll(partOneImage1_10Result.questionSelectedAnswerList)
                        // Maps this block's points onto the full image so the drawing step can
                        // mark them.
                        val p1_10Points = transformToLarge.transformPointsToLargeImage(
                            partOneImage1_10Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p1_10Points)
                    }

                    2 -> {
                        // With 15 questions this is minOf(10, 5) = 5, so only five questions of
                        // the block are read.
                        val count_20 = minOf(10, countPartOne - 10*1)  //[11..20] số câu cần lấy
                        // The top edge reuses block one's bottom edge, (35,1875) to (504,1783).
                        // The bottom edge runs from (504,2135) to (35,2463).
                        val partOneImage_11_20Crop = separate.cropPartOne_11_20Image(mat, p23_564_602, p22_1004_1083, p10_484_563, p9_123)
                        val partOneImage_11_20 = partOneImage_11_20Crop.warpedImage
                        val partOneImage11_20Transform = partOneImage_11_20Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(partOneImage_11_20)
                        val partOneImage11_20Result = answerImagePartOne.processAnswerPartOneImage(
                            partOneImage_11_20, partOneImage11_20Transform, keyP1, 10,
                            count_20, scorePerTrueAnswerPartOne
                        )
                        totalTruePartOne += partOneImage11_20Result.correct
                        totalScorePartOne += partOneImage11_20Result.score
                        dapAnHocSinh.addAll(partOneImage11_20Result.questionAnswerList)
                        totalTrueBigSection.addAll(partOneImage11_20Result.questionSelectedAnswerList)
                        val p11_20Points = transformToLarge.transformPointsToLargeImage(
                            partOneImage11_20Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p11_20Points)
                    }

                    3 -> {
                        // With 25 questions this is minOf(10, 5) = 5, so questions 21 to 25 are
                        // read.
                        val count_30 = minOf(10, countPartOne - 10*2)  //[21..30] số câu cần lấy
                        // The lower edge uses p37_2609_2692 at (504,3093) and the outer corner p38
                        // at (0,3093), so this block reaches the bottom of the sheet.
                        val partOneImage_21_30Crop = separate.cropPartOne_21_30Image(mat, p9_123, p10_484_563, p37_2609_2692, p38)
                        val partOneImage_21_30 = partOneImage_21_30Crop.warpedImage
                        val partOneImage21_30Transform = partOneImage_21_30Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(partOneImage_21_30)
                        val partOneImage21_30Result = answerImagePartOne.processAnswerPartOneImage(
                            partOneImage_21_30, partOneImage21_30Transform, keyP1, 10*2,
                            count_30, scorePerTrueAnswerPartOne
                        )
                        totalTruePartOne += partOneImage21_30Result.correct
                        totalScorePartOne += partOneImage21_30Result.score
                        dapAnHocSinh.addAll(partOneImage21_30Result.questionAnswerList)
                        totalTrueBigSection.addAll(partOneImage21_30Result.questionSelectedAnswerList)
                        val p21_30Points = transformToLarge.transformPointsToLargeImage(
                            partOneImage21_30Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p21_30Points)
                    }
                }
            }
        }

        //Cham anh trac nhiem phan II
        if (key.isNullOrEmpty()) {
            return null
        }
        // The part II key, selected by part number 2.
        val keyP2 = database_score.getKey(quizId, key, 2, KeyP2::class.java)
        // A null or empty part II key skips every block. correctTextPartTwo then stays empty, and
        // the result carries an empty text and a score of 0.0.
        if (!keyP2.isNullOrEmpty()) {
            // Blocks 1 to 5 run along the row from 728 to 1079 with rising first coordinate.
            // Blocks 6 to 10, 11 to 15 and 16 to 20 repeat this on the next three rows.
            for (i in 1..countPartTwo / 4) {
                when (i) {
                    1 -> {
                        // Block 1 corners are (504,728), (842,728), (842,1079), (504,1079).
                        val countP2_1Crop = separate.cropPartTwo_1Image(mat, p22_2436_2515, p21_2356_2435, p28_1899_1978, p22_1979_2058)
                        val countP2_1 = countP2_1Crop.warpedImage
                        val countP2_1_Transform = countP2_1Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_1)
                        // The fourth argument is the zero-based block index, i - 1. The fifth is 1
                        // in every call here. The code reads back correct1 and score1.
                        val countP2_1Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_1, countP2_1_Transform, keyP2, 0, 1, scorePartTwo)
                        // For example, 3 correct gives "3/4". The denominator is always the
                        // literal 4.
                        correctTextPartTwo.add("${countP2_1Result.correct1}/4")
                        totalScorePartTwo += countP2_1Result.score1
                        dapAnHocSinh.addAll(countP2_1Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_1Result.questionSelectedAnswerList)
                        val p1_1Points = transformToLarge.transformPointsToLargeImage(
                            countP2_1Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p1_1Points)
                    }

                    2 -> {
                        // Block 2 moves one column right and shares the edge from (842,728) to
                        // (842,1079) with block 1.
                        val countP2_2Crop = separate.cropPartTwo_2Image(mat, p21_2356_2435, p20_2276_2355, p27_1819_1898, p28_1899_1978)
                        val countP2_2 = countP2_2Crop.warpedImage
                        val countP2_2_Transform = countP2_2Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_2)
                        val countP2_2Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_2, countP2_2_Transform, keyP2, 1, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_2Result.correct1}/4")
                        totalScorePartTwo += countP2_2Result.score1
                        dapAnHocSinh.addAll(countP2_2Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_2Result.questionSelectedAnswerList)
                        val p2_2Points = transformToLarge.transformPointsToLargeImage(
                            countP2_2Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p2_2Points)
                    }

                    3 -> {
                        val countP2_3Crop = separate.cropPartTwo_3Image(mat, p20_2276_2355, p19_2196_2275, p26_1739_1818, p27_1819_1898)
                        val countP2_3 = countP2_3Crop.warpedImage
                        val countP2_3_Transform = countP2_3Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_3)
                        val countP2_3Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_3, countP2_3_Transform, keyP2, 2, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_3Result.correct1}/4")
                        totalScorePartTwo += countP2_3Result.score1
                        dapAnHocSinh.addAll(countP2_3Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_3Result.questionSelectedAnswerList)
                        val p3_3Points = transformToLarge.transformPointsToLargeImage(
                            countP2_3Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p3_3Points)
                    }

                    4 -> {
                        val countP2_4Crop = separate.cropPartTwo_4Image(mat, p19_2196_2275, p18_2116_2195, p25_1659_1738, p26_1739_1818)
                        val countP2_4 = countP2_4Crop.warpedImage
                        val countP2_4_Transform = countP2_4Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_4)
                        val countP2_4Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_4, countP2_4_Transform, keyP2, 3, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_4Result.correct1}/4")
                        totalScorePartTwo += countP2_4Result.score1
                        dapAnHocSinh.addAll(countP2_4Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_4Result.questionSelectedAnswerList)
                        val p4_4Points = transformToLarge.transformPointsToLargeImage(
                            countP2_4Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p4_4Points)
                    }

                    5 -> {
                        // Block 5 ends the first row, bounded on the right by the 2193 column.
                        val countP2_5Crop = separate.cropPartTwo_5Image(mat, p18_2116_2195, p17_2059_2115, p24_1579_1658, p25_1659_1738)
                        val countP2_5 = countP2_5Crop.warpedImage
                        val countP2_5_Transform = countP2_5Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_5)
                        val countP2_5Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_5, countP2_5_Transform, keyP2, 4, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_5Result.correct1}/4")
                        totalScorePartTwo += countP2_5Result.score1
                        dapAnHocSinh.addAll(countP2_5Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_5Result.questionSelectedAnswerList)
                        val p5_5Points = transformToLarge.transformPointsToLargeImage(
                            countP2_5Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p5_5Points)
                    }

                    6 -> {
                        // Block 6 starts the second row, from 1079 to 1431, back at 504. Its top
                        // edge is block 1's bottom edge.
                        val countP2_6Crop = separate.cropPartTwo_6Image(mat, p22_1979_2058, p28_1899_1978, p21_1381_1460, p22_1461_1540)
                        val countP2_6 = countP2_6Crop.warpedImage
                        val countP2_6_Transform = countP2_6Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_6)
                        val countP2_6Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_6, countP2_6_Transform, keyP2, 5, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_6Result.correct1}/4")
                        totalScorePartTwo += countP2_6Result.score1
                        dapAnHocSinh.addAll(countP2_6Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_6Result.questionSelectedAnswerList)
                        val p6_6Points = transformToLarge.transformPointsToLargeImage(
                            countP2_6Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p6_6Points)
                    }

                    7 -> {
                        val countP2_7Crop = separate.cropPartTwo_7Image(mat, p28_1899_1978, p27_1819_1898, p20_1301_1380, p21_1381_1460)
                        val countP2_7 = countP2_7Crop.warpedImage
                        val countP2_7_Transform = countP2_7Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_7)
                        val countP2_7Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_7, countP2_7_Transform, keyP2, 6, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_7Result.correct1}/4")
                        totalScorePartTwo += countP2_7Result.score1
                        dapAnHocSinh.addAll(countP2_7Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_7Result.questionSelectedAnswerList)
                        val p7_7Points = transformToLarge.transformPointsToLargeImage(
                            countP2_7Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p7_7Points)
                    }

                    8 -> {
                        val countP2_8Crop = separate.cropPartTwo_8Image(mat, p27_1819_1898, p26_1739_1818, p19_1221_1300, p20_1301_1380)
                        val countP2_8 = countP2_8Crop.warpedImage
                        val countP2_8_Transform = countP2_8Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_8)
                        val countP2_8Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_8, countP2_8_Transform, keyP2, 7, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_8Result.correct1}/4")
                        totalScorePartTwo += countP2_8Result.score1
                        dapAnHocSinh.addAll(countP2_8Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_8Result.questionSelectedAnswerList)
                        val p8_8Points = transformToLarge.transformPointsToLargeImage(
                            countP2_8Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p8_8Points)
                    }

                    9 -> {
                        val countP2_9Crop = separate.cropPartTwo_9Image(mat, p26_1739_1818, p25_1659_1738, p18_1141_1220, p19_1221_1300)
                        val countP2_9 = countP2_9Crop.warpedImage
                        val countP2_9_Transform = countP2_9Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_9)
                        val countP2_9Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_9, countP2_9_Transform, keyP2, 8, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_9Result.correct1}/4")
                        totalScorePartTwo += countP2_9Result.score1
                        dapAnHocSinh.addAll(countP2_9Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_9Result.questionSelectedAnswerList)
                        val p9_9Points = transformToLarge.transformPointsToLargeImage(
                            countP2_9Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p9_9Points)
                    }

                    10 -> {
                        val countP2_10Crop = separate.cropPartTwo_10Image(mat, p25_1659_1738, p24_1579_1658, p17_1084_1140, p18_1141_1220)
                        val countP2_10 = countP2_10Crop.warpedImage
                        val countP2_10_Transform = countP2_10Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_10)
                        val countP2_10Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_10, countP2_10_Transform, keyP2, 9, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_10Result.correct1}/4")
                        totalScorePartTwo += countP2_10Result.score1
                        dapAnHocSinh.addAll(countP2_10Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_10Result.questionSelectedAnswerList)
                        val p10_10Points = transformToLarge.transformPointsToLargeImage(
                            countP2_10Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p10_10Points)
                    }

                    11 -> {
                        val countP2_11Crop = separate.cropPartTwo_11Image(mat, p22_1461_1540, p21_1381_1460, p28_924_1003, p22_1004_1083)
                        val countP2_11 = countP2_11Crop.warpedImage
                        val countP2_11_Transform = countP2_11Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_11)
                        val countP2_11Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_11, countP2_11_Transform, keyP2, 10, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_11Result.correct1}/4")
                        totalScorePartTwo += countP2_11Result.score1
                        dapAnHocSinh.addAll(countP2_11Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_11Result.questionSelectedAnswerList)
                        val p11_11Points = transformToLarge.transformPointsToLargeImage(
                            countP2_11Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p11_11Points)
                    }

                    12 -> {
                        val countP2_12Crop = separate.cropPartTwo_12Image(mat, p21_1381_1460, p20_1301_1380, p27_844_923, p28_924_1003)
                        val countP2_12 = countP2_12Crop.warpedImage
                        val countP2_12_Transform = countP2_12Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_12)
                        val countP2_12Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_12, countP2_12_Transform, keyP2, 11, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_12Result.correct1}/4")
                        totalScorePartTwo += countP2_12Result.score1
                        dapAnHocSinh.addAll(countP2_12Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_12Result.questionSelectedAnswerList)
                        val p12_12Points = transformToLarge.transformPointsToLargeImage(
                            countP2_12Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p12_12Points)
                    }

                    13 -> {
                        val countP2_13Crop = separate.cropPartTwo_13Image(mat, p20_1301_1380, p19_1221_1300, p26_764_843, p27_844_923)
                        val countP2_13 = countP2_13Crop.warpedImage
                        val countP2_13_Transform = countP2_13Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_13)
                        val countP2_13Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_13, countP2_13_Transform, keyP2, 12, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_13Result.correct1}/4")
                        totalScorePartTwo += countP2_13Result.score1
                        dapAnHocSinh.addAll(countP2_13Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_13Result.questionSelectedAnswerList)
                        val p13_13Points = transformToLarge.transformPointsToLargeImage(
                            countP2_13Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p13_13Points)
                    }

                    14 -> {
                        val countP2_14Crop = separate.cropPartTwo_14Image(mat, p19_1221_1300, p18_1141_1220, p25_684_763, p26_764_843)
                        val countP2_14 = countP2_14Crop.warpedImage
                        val countP2_14_Transform = countP2_14Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_14)
                        val countP2_14Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_14, countP2_14_Transform, keyP2, 13, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_14Result.correct1}/4")
                        totalScorePartTwo += countP2_14Result.score1
                        dapAnHocSinh.addAll(countP2_14Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_14Result.questionSelectedAnswerList)
                        val p14_14Points = transformToLarge.transformPointsToLargeImage(
                            countP2_14Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p14_14Points)
                    }

                    15 -> {
                        val countP2_15Crop = separate.cropPartTwo_15Image(mat, p18_1141_1220, p17_1084_1140, p24_603_683, p25_684_763)
                        val countP2_15 = countP2_15Crop.warpedImage
                        val countP2_15_Transform = countP2_15Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_15)
                        val countP2_15Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_15, countP2_15_Transform, keyP2, 14, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_15Result.correct1}/4")
                        totalScorePartTwo += countP2_15Result.score1
                        dapAnHocSinh.addAll(countP2_15Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_15Result.questionSelectedAnswerList)
                        val p15_15Points = transformToLarge.transformPointsToLargeImage(
                            countP2_15Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p15_15Points)
                    }

                    16 -> {
                        val countP2_16Crop = separate.cropPartTwo_16Image(mat, p22_1004_1083, p28_924_1003, p_405_483, p10_484_563)
                        val countP2_16 = countP2_16Crop.warpedImage
                        val countP2_16_Transform = countP2_16Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_16)
                        val countP2_16Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_16, countP2_16_Transform, keyP2, 15, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_16Result.correct1}/4")
                        totalScorePartTwo += countP2_16Result.score1
                        dapAnHocSinh.addAll(countP2_16Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_16Result.questionSelectedAnswerList)
                        val p16_16Points = transformToLarge.transformPointsToLargeImage(
                            countP2_16Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p16_16Points)
                    }

                    17 -> {
                        val countP2_17Crop = separate.cropPartTwo_17Image(mat, p28_924_1003, p27_844_923, p_326_404, p_405_483)
                        val countP2_17 = countP2_17Crop.warpedImage
                        val countP2_17_Transform = countP2_17Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_17)
                        val countP2_17Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_17, countP2_17_Transform, keyP2, 16, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_17Result.correct1}/4")
                        totalScorePartTwo += countP2_17Result.score1
                        dapAnHocSinh.addAll(countP2_17Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_17Result.questionSelectedAnswerList)
                        val p17_17Points = transformToLarge.transformPointsToLargeImage(
                            countP2_17Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p17_17Points)
                    }

                    18 -> {
                        val countP2_18Crop = separate.cropPartTwo_18Image(mat, p27_844_923, p26_764_843, p_249_325, p_326_404)
                        val countP2_18 = countP2_18Crop.warpedImage
                        val countP2_18_Transform = countP2_18Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_18)
                        val countP2_18Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_18, countP2_18_Transform, keyP2, 17, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_18Result.correct1}/4")
                        totalScorePartTwo += countP2_18Result.score1
                        dapAnHocSinh.addAll(countP2_18Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_18Result.questionSelectedAnswerList)
                        val p18_18Points = transformToLarge.transformPointsToLargeImage(
                            countP2_18Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p18_18Points)
                    }

                    19 -> {
                        val countP2_19Crop = separate.cropPartTwo_19Image(mat, p26_764_843, p25_684_763, p_170_248, p_249_325)
                        val countP2_19 = countP2_19Crop.warpedImage
                        val countP2_19_Transform = countP2_19Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_19)
                        val countP2_19Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_19, countP2_19_Transform, keyP2, 18, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_19Result.correct1}/4")
                        totalScorePartTwo += countP2_19Result.score1
                        dapAnHocSinh.addAll(countP2_19Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_19Result.questionSelectedAnswerList)
                        val p19_19Points = transformToLarge.transformPointsToLargeImage(
                            countP2_19Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p19_19Points)
                    }

                    20 -> {
                        // Block 20 is the last handled. With more than 80 statements, further
                        // blocks are not read.
                        val countP2_20Crop = separate.cropPartTwo_20Image(mat, p25_684_763, p24_603_683, p40_169, p_170_248)
                        val countP2_20 = countP2_20Crop.warpedImage
                        val countP2_20_Transform = countP2_20Crop.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(countP2_20)
                        val countP2_20Result = answerImagePartTwo.processAnswerPartTwoImage(countP2_20, countP2_20_Transform, keyP2, 19, 1, scorePartTwo)
                        correctTextPartTwo.add("${countP2_20Result.correct1}/4")
                        totalScorePartTwo += countP2_20Result.score1
                        dapAnHocSinh.addAll(countP2_20Result.questionAnswerList)
                        totalTrueBigSection.addAll(countP2_20Result.questionSelectedAnswerList)
                        val p20_20Points = transformToLarge.transformPointsToLargeImage(
                            countP2_20Result.transformedPoints,
                            point0
                        )
                        listPoint.addAll(p20_20Points)
                    }
                }
            }
        }

        //Cham anh trac nhiem phan III
        if (key.isNullOrEmpty()) {
            return null
        }
        val keyP3 = database_score.getKey(quizId, key, 3, KeyP3::class.java)
        if (keyP3 != null && keyP3.isNotEmpty()) {
            // Part III answers are not graded on this form
            for (i in 1..totalQuestionPartThree) {
                when (i) {
                }
            }
        }

        // Draw point
        val imageWithDrawPoint = drawPointOnLarge.drawPointOnLargeImage(mat, listPoint, totalTruePartOne, totalScorePartOne,
            countPartOne, correctTextPartTwo, totalScorePartTwo, countPartTwo, 0,
            0.0, totalQuestionPartThree
        )

        //Lấy ảnh mat
        val finalMat = GradeUtils2025KHTN10.matToBitmap(imageWithDrawPoint)

        // CheckForm turns quiz.form and the three question counts into questionP1s, questionP2s
        // and questionP3s, which drive the sorting below.
        val checkForm = CheckForm()
        val (questionP1s, questionP2s, questionP3s) = checkForm.checkFormInfo(quiz.form, countPartOne,
            countPartTwo, totalQuestionPartThree).let {
            Triple(it.questionP1s, it.questionP2s, it.questionP3s)
        }
        if (questionP2s > 0) {
            // New ArrayList instances built from both lists are passed in, and the returned lists
            // replace dapAnHocSinh and totalTrueBigSection.
            val arrangeQuestionAnswer = ArrangeQuestionAnswer()
            //Sắp xếp lại danh sách đúng/sai/chọn
            dapAnHocSinh = arrangeQuestionAnswer.arrangeQuestionAnswerAsc(
                ArrayList(dapAnHocSinh), questionP1s, questionP2s, questionP3s
            )
            // Sắp xếp lại danh sách các đáp án học sinh chọn
            totalTrueBigSection = arrangeQuestionAnswer.arrangeQuestionSelectedAnswerAsc(
                ArrayList(totalTrueBigSection), questionP1s, questionP2s, questionP3s
            )
        }

        return AnswerSheetResult(
            quizCode,
            stdCode,
            finalMat,
            totalTruePartOne.toString(),
            totalScorePartOne,
            correctTextPartTwo.joinToString(","),
            totalScorePartTwo,
            0.toString(),
            0.0,
            totalTruePartTwo.joinToString("; "),
            dapAnHocSinh,
            totalTrueBigSection
        )
    }
}
