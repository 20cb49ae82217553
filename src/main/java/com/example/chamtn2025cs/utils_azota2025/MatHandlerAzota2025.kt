/*
 * Grades one photographed answer sheet held in an OpenCV Mat. It locates forty reference marks at
 * fixed template positions, crops the quiz-code, student-code and answer regions between them,
 * reads each region with its own processor, and scores the answers against a key from the local
 * databases. Everything runs in matProcess in a fixed order: quiz code first, because the code
 * read there selects the key, then the optional student code, then the part 1, part 2 and part 3
 * packs. Points, counts, scores, per-pack labels and per-question answer lists are accumulated in
 * locals. The method then draws them on the full image, reorders the lists by the quiz form and
 * returns an AnswerSheetResult, or returns null when no key is found.
 */
package com.example.chamtn2025cs.utils_azota2025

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

import org.opencv.core.Mat
import org.opencv.core.Point

import kotlin.math.min

/**
 * Holds the Android context used to open KeyCodeDB and ScoreDB, and the Quiz whose counts, scores,
 * form and student-code flag drive grading. matProcess keeps all per-sheet state in locals, so one
 * instance can grade several Mats in turn.
 */
class MatHandlerAzota2025(
    context: Context,
    quiz: Quiz
) {
    /**
     * Passed to ScoreDB.getInstance and KeyCodeDB.getInstance on each matProcess call.
     */
    private val context = context
    /**
     * Source of the quiz id, the per-part question counts and scores, hasStdCode and form; nothing
     * in this class assigns to it.
     */
    private val quiz = quiz
    /**
     * Returns the graded result for one sheet image, or null when no key matches the quiz id
     * together with the quiz code read from the sheet. Every helper object and accumulator is
     * created fresh inside the call, so successive calls share no per-sheet state beyond what the
     * two databases hold.
     */
    fun matProcess(mat: Mat): AnswerSheetResult?{
        // One locator instance serves all forty getCenter calls below.
        val positionPointsDataAzota: PositionPointsDataAzota = PositionPointsDataAzota()
        // Each AnchorPoint carries an index and a template x,y; getCenter receives it with the
        // whole mat, and its result is used as a region corner further down. Anchors 1 to 4 frame
        // the code block at the top right: x 1029 and 1331, y 207 and 573.
        val anchorPoint1 = positionPointsDataAzota.getCenter(mat , AnchorPoint(1,1029.0,207.0))
        val anchorPoint2 = positionPointsDataAzota.getCenter(mat , AnchorPoint(2,1331.0,207.0))
        val anchorPoint3 = positionPointsDataAzota.getCenter(mat , AnchorPoint(3,1029.0,573.0))
        val anchorPoint4 = positionPointsDataAzota.getCenter(mat , AnchorPoint(4,1331.0,573.0))
        // Anchors 5 to 12 form two rows, at y 707 and y 1073, with marks at x 61, 436, 810 and
        // 1185. Their columns border the four part-1 packs.
        val anchorPoint5 = positionPointsDataAzota.getCenter(mat , AnchorPoint(5,61.0,707.0))
        val anchorPoint6 = positionPointsDataAzota.getCenter(mat , AnchorPoint(6,436.0,707.0))
        val anchorPoint7 = positionPointsDataAzota.getCenter(mat , AnchorPoint(7,810.0,707.0))
        val anchorPoint8 = positionPointsDataAzota.getCenter(mat , AnchorPoint(8,1185.0,707.0))
        val anchorPoint9 = positionPointsDataAzota.getCenter(mat , AnchorPoint(9,61.0,1073.0))
        val anchorPoint10 = positionPointsDataAzota.getCenter(mat , AnchorPoint(10,436.0,1073.0))
        val anchorPoint11 = positionPointsDataAzota.getCenter(mat , AnchorPoint(11,810.0,1073.0))
        val anchorPoint12 = positionPointsDataAzota.getCenter(mat , AnchorPoint(12,1185.0,1073.0))
        // Anchors 13 to 28 form two rows, at y 1220 and y 1387, each with eight marks about 187
        // apart. They border the eight part-2 packs.
        val anchorPoint13 = positionPointsDataAzota.getCenter(mat , AnchorPoint(13,61.0,1220.0))
        val anchorPoint14 = positionPointsDataAzota.getCenter(mat , AnchorPoint(14,248.0,1220.0))
        val anchorPoint15 = positionPointsDataAzota.getCenter(mat , AnchorPoint(15,436.0,1220.0))
        val anchorPoint16 = positionPointsDataAzota.getCenter(mat , AnchorPoint(16,623.0,1220.0))
        val anchorPoint17 = positionPointsDataAzota.getCenter(mat , AnchorPoint(17,810.0,1220.0))
        val anchorPoint18 = positionPointsDataAzota.getCenter(mat , AnchorPoint(18,997.0,1220.0))
        val anchorPoint19 = positionPointsDataAzota.getCenter(mat , AnchorPoint(19,1185.0,1220.0))
        val anchorPoint20 = positionPointsDataAzota.getCenter(mat , AnchorPoint(20,1372.0,1220.0))
        val anchorPoint21 = positionPointsDataAzota.getCenter(mat , AnchorPoint(21,61.0,1387.0))
        val anchorPoint22 = positionPointsDataAzota.getCenter(mat , AnchorPoint(22,248.0,1387.0))
        val anchorPoint23 = positionPointsDataAzota.getCenter(mat , AnchorPoint(23,436.0,1387.0))
        val anchorPoint24 = positionPointsDataAzota.getCenter(mat , AnchorPoint(24,623.0,1387.0))
        val anchorPoint25 = positionPointsDataAzota.getCenter(mat , AnchorPoint(25,810.0,1387.0))
        val anchorPoint26 = positionPointsDataAzota.getCenter(mat , AnchorPoint(26,997.0,1387.0))
        val anchorPoint27 = positionPointsDataAzota.getCenter(mat , AnchorPoint(27,1185.0,1387.0))
        val anchorPoint28 = positionPointsDataAzota.getCenter(mat , AnchorPoint(28,1372.0,1387.0))
        // Anchors 29 to 40 form two rows, at y 1600 and y 2033, each with six marks about 250
        // apart. They border the six part-3 regions.
        val anchorPoint29 = positionPointsDataAzota.getCenter(mat , AnchorPoint(29,61.0,1600.0))
        val anchorPoint30 = positionPointsDataAzota.getCenter(mat , AnchorPoint(30,311.0,1600.0))
        val anchorPoint31 = positionPointsDataAzota.getCenter(mat , AnchorPoint(31,561.0,1600.0))
        val anchorPoint32 = positionPointsDataAzota.getCenter(mat , AnchorPoint(32,810.0,1600.0))
        val anchorPoint33 = positionPointsDataAzota.getCenter(mat , AnchorPoint(33,1060.0,1600.0))
        val anchorPoint34 = positionPointsDataAzota.getCenter(mat , AnchorPoint(34,1310.0,1600.0))
        val anchorPoint35 = positionPointsDataAzota.getCenter(mat , AnchorPoint(35,61.0,2033.0))
        val anchorPoint36 = positionPointsDataAzota.getCenter(mat , AnchorPoint(36,311.0,2033.0))
        val anchorPoint37 = positionPointsDataAzota.getCenter(mat , AnchorPoint(37,561.0,2033.0))
        val anchorPoint38 = positionPointsDataAzota.getCenter(mat , AnchorPoint(38,810.0,2033.0))
        val anchorPoint39 = positionPointsDataAzota.getCenter(mat , AnchorPoint(39,1060.0,2033.0))
        val anchorPoint40 = positionPointsDataAzota.getCenter(mat , AnchorPoint(40,1310.0,2033.0))

        // The croppers, region readers, point mapper and drawer are built once per call and reused
        // for every region of the sheet.
        val separateSubImageAzota2025 = SeparateSubImageAzota2025()
        val processQuizCodeImageAzota2025 = ProcessQuizCodeImageAzota2025()
        val processStudentCodeImageAzota2025 = ProcessStudentCodeImageAzota2025()
        val processAnswerPartOneImage = ProcessAnswerPartOneImageAzota2025()
        val processAnswerPartTwoImage = ProcessAnswerPartTwoImageAzota2025()
        val processAnswerPartThreeImage = ProcessAnswerPartThreeImageAzota2025()
        val transformImgAzota2025 = TransformPointsToLargeImageAzota2025()
        val drawPointOnLargeImage = DrawPointOnLargeImageAzota2025()
        // GradeUtilsAzota2025 is referenced as an object, not constructed.
        val gradeUtils = GradeUtilsAzota2025
        // Supplies the per-part keys for parts 1, 2 and 3 once the key id has been found.
        val scoreDB = ScoreDB.getInstance(context)

        // Used with the quiz code for the key lookup, then with the key id for each part-key
        // lookup.
        val quizId: String = quiz.id

        gradeUtils.matToBitmap(mat)

        //gán giá trị
        val numberOfQuestionPart1: Int = quiz.numberOfQuestionPart1
        // part 1 is split into packs of 10 questions
        val numberOfPackPart1: Int = (numberOfQuestionPart1-1)/10 + 1
        val numberOfQuestionPart2: Int = quiz.numberOfQuestionPart2
        // Part-2 packs hold four questions each and are counted with integer division: 8 questions
        // give 2 packs and 32 give 8, while a remainder below 4 adds no pack.
        val numberOfPackPart2: Int = numberOfQuestionPart2/4
        val numberOfQuestionPart3: Int = quiz.numberOfQuestionPart3
        // Each part-1 pack reader receives this per-question score and returns its own score,
        // which is summed into scorePart1.
        val scorePerOnePart1: Double = quiz.scorePerOnePart1
        val scorePerOnePart21: Double = quiz.scorePerOnePart21
        val scorePerOnePart22: Double = quiz.scorePerOnePart22
        val scorePerOnePart23: Double = quiz.scorePerOnePart23
        val scorePerOnePart24: Double = quiz.scorePerOnePart24
        // Keyed 1 to 4 with the four configured part-2 scores. The whole map goes to every part-2
        // pack reader, and the pack score it returns is added to scorePerPart2.
        val scorePerTruePart2: Map<Int,Double> = mapOf<Int,Double>(1 to scorePerOnePart21, 2 to scorePerOnePart22, 3 to scorePerOnePart23, 4 to scorePerOnePart24)
        // Handed to each part-3 region reader; the scores they return are summed into scorePart3.
        val scorePerOnePart3: Double = quiz.scorePerOnePart3

        // Running totals, filled pack by pack. A part whose key is missing, or whose count yields
        // no pack, leaves its totals at zero, and those zeros still reach the drawing step and the
        // result.
        var correctPart1 : Int = 0
        var scorePart1 : Double = 0.0
        var scorePerPart2: Double = 0.0
        var correctPart3 : Int = 0
        var scorePart3 : Double = 0.0
        // Per-question key answers and read answers, appended in grading order: part 1 packs, then
        // part 2, then part 3. Both are var because the form-based reorder at the end may replace
        // them.
        var questionAnswerList: MutableList<Answer> = mutableListOf<Answer>()
        var questionSelectedAnswerList: MutableList<SelectedAnswer> = mutableListOf<SelectedAnswer>()
        // Every point returned by the region readers, mapped into full-image coordinates. They are
        // added in the order quiz code, student code, part 1, part 2, part 3, and the drawing step
        // receives the whole list.
        val allPoint : MutableList<CirclePoint> = mutableListOf()
        // Holds one label per graded part-2 pack, such as 3/4. The next list holds one result text
        // per graded part-3 question. Both are joined into single strings for the result.
        val listPartTwoResultByPack: MutableList<String> = mutableListOf()
        val listPartThreeResultByPack: MutableList<String> = mutableListOf()

        // The same zero point is passed to every transformPointsToLargeImage call.
        val p = Point(0.0,0.0)

        //cropQuizCodeImage
        val cropQuizAndStudentCodeImageResult = separateSubImageAzota2025.cropQuizCodeImage2025(mat, anchorPoint2, anchorPoint4)
        // The crop is bounded only by anchors 2 and 4, the right edge at x 1331 between y 207 and
        // 573. Its result exposes the warped sub-image and the matrix that produced it; the reader
        // below needs both.
        val stdCodeAndQuestionCodeImage = cropQuizAndStudentCodeImageResult.warpedImage
        val transformMatrix = cropQuizAndStudentCodeImageResult.transformMatrix

        gradeUtils.matToBitmap(stdCodeAndQuestionCodeImage)

        //processQuizCodeImage
        val processQuizCodeImageResult = processQuizCodeImageAzota2025.processQuizCodeImage2025(stdCodeAndQuestionCodeImage, transformMatrix)
        // The quiz code must be read before the key lookup, because getKeyByCode uses it together
        // with the quiz id. The reader returns the code and the points it found, which are mapped
        // and collected.
        val quizCode = processQuizCodeImageResult.result
        val quizCodePoint = processQuizCodeImageResult.transformedPoints
        // Quiz-code points are the first entries of allPoint.
        allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(quizCodePoint, p))

        // cropStudentCodeImage
        val cropStudentCodeImageResult = separateSubImageAzota2025.cropStudentCodeImage2025(mat, anchorPoint1, anchorPoint2, anchorPoint4, anchorPoint3)
        // The student-code region is the quadrilateral through anchors 1, 2, 4 and 3, clockwise
        // from the top left: (1029,207), (1331,207), (1331,573), (1029,573). It is cropped
        // whatever hasStdCode holds, but read only when hasStdCode is 1.
        val studentCodeImage = cropStudentCodeImageResult.warpedImage
        val transformMatrix2 = cropStudentCodeImageResult.transformMatrix

        // Stays empty unless quiz.hasStdCode is exactly 1. Any other value skips the reader and
        // adds no student-code points.
        var studentCode = ""
        //processStdCodeImage
        if (quiz.hasStdCode == 1){
            gradeUtils.matToBitmap(studentCodeImage)
            // Uses the warped student-code image with its own matrix, transformMatrix2, not the
            // quiz-code matrix.
            val processStudentCodeImageResult= processStudentCodeImageAzota2025.processStudentCodeImage(studentCodeImage, transformMatrix2)
            studentCode = processStudentCodeImageResult.result
            val studentCodePoint = processStudentCodeImageResult.transformedPoints
            // Student-code points follow the quiz-code points in allPoint.
            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(studentCodePoint, p))
        }

        //getKey
        val key: String? = KeyCodeDB.getInstance(context).getKeyByCode(quizId,quizCode)

        // A null or empty key ends grading before any answer region is cropped, so no partial
        // result is returned. The three part sections below therefore run only with a non-empty
        // key.
        if (key.isNullOrEmpty()) {return null}

        //phần 1
        if(!key.isNullOrEmpty()){
            // The part-1 key is fetched from ScoreDB by quiz id and key id with type 1, typed as
            // KeyP1. When it comes back null or empty, the loop below is skipped and the part-1
            // totals stay zero.
            val keyP1 = key?.let {
                scoreDB.getKey(
                    quizId = quizId,
                    keyId = it,
                    type = 1,
                    KeyP1::class.java
                )
            }

            if(!keyP1.isNullOrEmpty()){
                // numberOfPackPart1 is the count over ten rounded up: 24 questions give
                // (24-1)/10+1 = 3 packs, and 40 give 4. With 0 questions, Kotlin's truncating
                // division gives -1/10 = 0, so one pack still runs with a question count of 0.
                // Pack indices above 4 match no branch.
                for (packIndex in 1 .. numberOfPackPart1) {
                    when(packIndex){
                        1 -> { //part 1.1
                            // Questions left for this pack, capped at 10. With 24 questions, pack
                            // 1 gets min(10, 24) = 10, pack 2 gets min(10, 14) = 10 and pack 3
                            // gets min(10, 4) = 4.
                            val numberOfQuestionInPart = min(10, numberOfQuestionPart1 - 10 * 0)
                            //crop part 1.1
                            val cropPartOne_1_10ImageResult = separateSubImageAzota2025.cropPartOne_1_10Image(mat, anchorPoint5, anchorPoint6, anchorPoint10, anchorPoint9)
                            // Corners run clockwise from the top left: anchors 5 (61,707), 6
                            // (436,707), 10 (436,1073) and 9 (61,1073). The pack to the right
                            // reuses anchors 6 and 10 as its left edge.
                            val partOne_1_10Image = cropPartOne_1_10ImageResult.warpedImage
                            val transformMatrixOfPartOne_1_10 = cropPartOne_1_10ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partOne_1_10Image)

                            //process part 1.1
                            val processPartOne_1_10ImageResult = processAnswerPartOneImage.processAnswerPartOneImage(partOne_1_10Image, transformMatrixOfPartOne_1_10, keyP1, 0, numberOfQuestionInPart, scorePerOnePart1)
                            // The reader gets the key, this pack's starting offset into the
                            // question numbering (0 here, then 10, 20 and 30 in later packs), the
                            // question count and the per-question score. Its correct count and
                            // score add to the part-1 totals.
                            correctPart1 += processPartOne_1_10ImageResult.correct
                            scorePart1 += processPartOne_1_10ImageResult.score
                            val pointsAfterDeTransformInPartOne_1_10 = processPartOne_1_10ImageResult.transformedPoints
                            // Appending after each pack keeps both lists in question order within
                            // part 1.
                            questionAnswerList.addAll(processPartOne_1_10ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartOne_1_10ImageResult.questionSelectedAnswerList)
                            // Points are mapped to full-image coordinates before they join
                            // allPoint.
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartOne_1_10, p))
                        }

                        2 -> { //part 1.2
                            // With 24 questions this is min(10, 24-10) = 10. A count of 10 or less
                            // never reaches this branch.
                            val numberOfQuestionInPart = min(10, numberOfQuestionPart1 - 10 * 1)
                            //crop part 1.2
                            val cropPartOne_11_20ImageResult = separateSubImageAzota2025.cropPartOne_11_20Image(mat, anchorPoint6, anchorPoint7,anchorPoint11,anchorPoint10)
                            // Bounded by anchors 6, 7, 11 and 10, the column between x 436 and x
                            // 810.
                            val partOne_11_20Image = cropPartOne_11_20ImageResult.warpedImage
                            val transformMatrixOfPartOne_11_20 = cropPartOne_11_20ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partOne_11_20Image)

                            //process part 1.2
                            val processPartOne_11_20ImageResult = processAnswerPartOneImage.processAnswerPartOneImage(partOne_11_20Image, transformMatrixOfPartOne_11_20, keyP1, 10, numberOfQuestionInPart, scorePerOnePart1)
                            // Offset 10 places this pack's questions after the first ten, both in
                            // keyP1 and in the answer lists.
                            correctPart1 += processPartOne_11_20ImageResult.correct
                            scorePart1 += processPartOne_11_20ImageResult.score
                            val pointsAfterDeTransformInPartOne_11_20 = processPartOne_11_20ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartOne_11_20ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartOne_11_20ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartOne_11_20, p))
                        }

                        3 -> { //part 1.3
                            // With 24 questions this is min(10, 24-20) = 4, so the reader is told
                            // to grade only four questions in this pack.
                            val numberOfQuestionInPart = min(10, numberOfQuestionPart1 - 10 * 2)
                            //crop part 1.3
                            val cropPartOne_21_30ImageResult = separateSubImageAzota2025.cropPartOne_21_30Image(mat, anchorPoint7, anchorPoint8, anchorPoint12, anchorPoint11)
                            // Bounded by anchors 7, 8, 12 and 11, the column between x 810 and x
                            // 1185.
                            val partOne_21_30Image = cropPartOne_21_30ImageResult.warpedImage
                            val transformMatrixOfPartOne_21_30 = cropPartOne_21_30ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partOne_21_30Image)

                            //process part 1.3
                            val processPartOne_21_30ImageResult = processAnswerPartOneImage.processAnswerPartOneImage(partOne_21_30Image, transformMatrixOfPartOne_21_30, keyP1, 20, numberOfQuestionInPart, scorePerOnePart1)
                            correctPart1 += processPartOne_21_30ImageResult.correct
                            scorePart1 += processPartOne_21_30ImageResult.score
                            val pointsAfterDeTransformInPartOne_21_30 = processPartOne_21_30ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartOne_21_30ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartOne_21_30ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartOne_21_30, p))
                        }

                        4 -> { //part 1.4
                            // Reached only with more than 30 questions; 35 give min(10, 5) = 5.
                            val numberOfQuestionInPart = min(10, numberOfQuestionPart1 - 10 * 3)
                            //crop part 1.4
                            val cropPartOne_31_40ImageResult = separateSubImageAzota2025.cropPartOne_31_40Image(mat, anchorPoint8, anchorPoint12, )
                            // This last column has no anchors to its right, so the crop is given
                            // only its left edge: anchors 8 (1185,707) and 12 (1185,1073).
                            val partOne_31_40Image = cropPartOne_31_40ImageResult.warpedImage
                            val transformMatrixOfPartOne_31_40 = cropPartOne_31_40ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partOne_31_40Image)

                            //process part 1.4
                            val processPartOne_31_40ImageResult = processAnswerPartOneImage.processAnswerPartOneImage(partOne_31_40Image, transformMatrixOfPartOne_31_40, keyP1, 30, numberOfQuestionInPart, scorePerOnePart1)
                            // Offset 30 is the last one handled; counts above 40 produce a fifth
                            // pack index that no branch matches.
                            correctPart1 += processPartOne_31_40ImageResult.correct
                            scorePart1 += processPartOne_31_40ImageResult.score
                            val pointsAfterDeTransformInPartOne_31_40 = processPartOne_31_40ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartOne_31_40ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartOne_31_40ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartOne_31_40, p))
                        }
                    }
                }
            }


        }

        //phần 2
        if (key.isNullOrEmpty()){return null}

        //phần 2
        if(!key.isNullOrEmpty()) {

            // The part-2 key comes from the same key id with type 2, typed as KeyP2. If it is null
            // or empty, no part-2 pack is read and listPartTwoResultByPack stays empty.
            val keyP2 = key?.let {
                scoreDB.getKey(
                    quizId = quizId,
                    keyId = it,
                    type = 2,
                    KeyP2::class.java
                )
            }

            if (!keyP2.isNullOrEmpty()) {
                // One pass per four-question pack. Only eight branches exist, so pack indices
                // above 8 are skipped.
                for (packIndex in 1..numberOfPackPart2) {
                    when (packIndex) {
                        1 -> { //part 2.1
                            //crop part 2.1
                            val cropPartTwo_1ImageResult =
                                separateSubImageAzota2025.cropPartTwo_1Image(
                                    mat,
                                    anchorPoint13,
                                    anchorPoint14,
                                    anchorPoint22,
                                    anchorPoint21
                                )
                            // Pack 2.1 spans anchors 13 (61,1220), 14 (248,1220), 22 (248,1387)
                            // and 21 (61,1387), clockwise from the top left. Each later pack moves
                            // one anchor to the right and shares its left edge with the previous
                            // pack's right edge.
                            val partTwo_1Image = cropPartTwo_1ImageResult.warpedImage
                            val transformMatrixOfPartTwo_1 =
                                cropPartTwo_1ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partTwo_1Image)

                            //process part 2.1
                            val processPartTwo_1ImageResult =
                                processAnswerPartTwoImage.processAnswerPartTwoImage(
                                    partTwo_1Image,
                                    transformMatrixOfPartTwo_1,
                                    keyP2,
                                    0,
                                    1,
                                    scorePerTruePart2
                                )
                            // The reader is given the pack index counted from 0, a fixed 1 and the
                            // score map. Its correct1 becomes a label such as 3/4, whose
                            // denominator is always the literal 4.
                            listPartTwoResultByPack.add(processPartTwo_1ImageResult.correct1.toString() + "/" + 4)
                            val pointsAfterDeTransformInPartTwo_1 =
                                processPartTwo_1ImageResult.transformedPoints
                            // score1 is the pack score that the reader computes from
                            // scorePerTruePart2; pack scores add up into scorePerPart2.
                            scorePerPart2 += processPartTwo_1ImageResult.score1
                            questionAnswerList.addAll(processPartTwo_1ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartTwo_1ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(
                                transformImgAzota2025.transformPointsToLargeImage(
                                    pointsAfterDeTransformInPartTwo_1,
                                    p
                                )
                            )

                        }

                        2 -> { //part 2.2
                            //crop part 2.2
                            val cropPartTwo_2ImageResult =
                                separateSubImageAzota2025.cropPartTwo_2Image(
                                    mat,
                                    anchorPoint14,
                                    anchorPoint15,
                                    anchorPoint23,
                                    anchorPoint22
                                )
                            // Pack 2.2 is the column between x 248 and x 436; index argument 1
                            // marks it as the second pack.
                            val partTwo_2Image = cropPartTwo_2ImageResult.warpedImage
                            val transformMatrixOfPartTwo_2 =
                                cropPartTwo_2ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partTwo_2Image)

                            //process part 2.2
                            val processPartTwo_2ImageResult =
                                processAnswerPartTwoImage.processAnswerPartTwoImage(
                                    partTwo_2Image,
                                    transformMatrixOfPartTwo_2,
                                    keyP2,
                                    1,
                                    1,
                                    scorePerTruePart2
                                )
                            // Labels are appended in pack order, so the joined string starts with
                            // pack 2.1.
                            listPartTwoResultByPack.add(processPartTwo_2ImageResult.correct1.toString() + "/" + 4)
                            val pointsAfterDeTransformInPartTwo_2 =
                                processPartTwo_2ImageResult.transformedPoints
                            scorePerPart2 += processPartTwo_2ImageResult.score1
                            questionAnswerList.addAll(processPartTwo_2ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartTwo_2ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(
                                transformImgAzota2025.transformPointsToLargeImage(
                                    pointsAfterDeTransformInPartTwo_2,
                                    p
                                )
                            )

                        }

                        3 -> { //part 2.3
                            //crop part 2.3
                            val cropPartTwo_3ImageResult =
                                separateSubImageAzota2025.cropPartTwo_3Image(
                                    mat,
                                    anchorPoint15,
                                    anchorPoint16,
                                    anchorPoint24,
                                    anchorPoint23
                                )
                            // Pack 2.3 spans x 436 to 623, using anchors 15, 16, 24 and 23.
                            val partTwo_3Image = cropPartTwo_3ImageResult.warpedImage
                            val transformMatrixOfPartTwo_3 =
                                cropPartTwo_3ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partTwo_3Image)

                            //process part 2.3
                            val processPartTwo_3ImageResult =
                                processAnswerPartTwoImage.processAnswerPartTwoImage(
                                    partTwo_3Image,
                                    transformMatrixOfPartTwo_3,
                                    keyP2,
                                    2,
                                    1,
                                    scorePerTruePart2
                                )
                            listPartTwoResultByPack.add(processPartTwo_3ImageResult.correct1.toString() + "/" + 4)
                            val pointsAfterDeTransformInPartTwo_3 =
                                processPartTwo_3ImageResult.transformedPoints
                            scorePerPart2 += processPartTwo_3ImageResult.score1
                            questionAnswerList.addAll(processPartTwo_3ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartTwo_3ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(
                                transformImgAzota2025.transformPointsToLargeImage(
                                    pointsAfterDeTransformInPartTwo_3,
                                    p
                                )
                            )

                        }

                        4 -> { //part 2.4
                            //crop part 2.4
                            val cropPartTwo_4ImageResult =
                                separateSubImageAzota2025.cropPartTwo_4Image(
                                    mat,
                                    anchorPoint16,
                                    anchorPoint17,
                                    anchorPoint25,
                                    anchorPoint24
                                )
                            // Pack 2.4 spans x 623 to 810, using anchors 16, 17, 25 and 24. A quiz
                            // with 16 part-2 questions stops here, since 16/4 = 4.
                            val partTwo_4Image = cropPartTwo_4ImageResult.warpedImage
                            val transformMatrixOfPartTwo_4 =
                                cropPartTwo_4ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partTwo_4Image)

                            //process part 2.4
                            val processPartTwo_4ImageResult =
                                processAnswerPartTwoImage.processAnswerPartTwoImage(
                                    partTwo_4Image,
                                    transformMatrixOfPartTwo_4,
                                    keyP2,
                                    3,
                                    1,
                                    scorePerTruePart2
                                )
                            listPartTwoResultByPack.add(processPartTwo_4ImageResult.correct1.toString() + "/" + 4)
                            val pointsAfterDeTransformInPartTwo_4 =
                                processPartTwo_4ImageResult.transformedPoints
                            scorePerPart2 += processPartTwo_4ImageResult.score1
                            questionAnswerList.addAll((processPartTwo_4ImageResult.questionAnswerList))
                            questionSelectedAnswerList.addAll(processPartTwo_4ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(
                                transformImgAzota2025.transformPointsToLargeImage(
                                    pointsAfterDeTransformInPartTwo_4,
                                    p
                                )
                            )

                        }

                        5 -> { //part 2.5
                            //crop part 2.5
                            val cropPartTwo_5ImageResult =
                                separateSubImageAzota2025.cropPartTwo_5Image(
                                    mat,
                                    anchorPoint17,
                                    anchorPoint18,
                                    anchorPoint26,
                                    anchorPoint25
                                )
                            // Pack 2.5 spans x 810 to 997, using anchors 17, 18, 26 and 25.
                            val partTwo_5Image = cropPartTwo_5ImageResult.warpedImage
                            val transformMatrixOfPartTwo_5 =
                                cropPartTwo_5ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partTwo_5Image)

                            //process part 2.5
                            val processPartTwo_5ImageResult =
                                processAnswerPartTwoImage.processAnswerPartTwoImage(
                                    partTwo_5Image,
                                    transformMatrixOfPartTwo_5,
                                    keyP2,
                                    4,
                                    1,
                                    scorePerTruePart2
                                )
                            listPartTwoResultByPack.add(processPartTwo_5ImageResult.correct1.toString() + "/" + 4)
                            val pointsAfterDeTransformInPartTwo_5 =
                                processPartTwo_5ImageResult.transformedPoints
                            scorePerPart2 += processPartTwo_5ImageResult.score1
                            questionAnswerList.addAll(processPartTwo_5ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartTwo_5ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(
                                transformImgAzota2025.transformPointsToLargeImage(
                                    pointsAfterDeTransformInPartTwo_5,
                                    p
                                )
                            )

                        }

                        6 -> { //part 2.6
                            //crop part 2.6
                            val cropPartTwo_6ImageResult =
                                separateSubImageAzota2025.cropPartTwo_6Image(
                                    mat,
                                    anchorPoint18,
                                    anchorPoint19,
                                    anchorPoint27,
                                    anchorPoint26
                                )
                            // Pack 2.6 spans x 997 to 1185, using anchors 18, 19, 27 and 26.
                            val partTwo_6Image = cropPartTwo_6ImageResult.warpedImage
                            val transformMatrixOfPartTwo_6 =
                                cropPartTwo_6ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partTwo_6Image)

                            //process part 2.6
                            val processPartTwo_6ImageResult =
                                processAnswerPartTwoImage.processAnswerPartTwoImage(
                                    partTwo_6Image,
                                    transformMatrixOfPartTwo_6,
                                    keyP2,
                                    5,
                                    1,
                                    scorePerTruePart2
                                )
                            listPartTwoResultByPack.add(processPartTwo_6ImageResult.correct1.toString() + "/" + 4)
                            val pointsAfterDeTransformInPartTwo_6 =
                                processPartTwo_6ImageResult.transformedPoints
                            scorePerPart2 += processPartTwo_6ImageResult.score1
                            questionAnswerList.addAll(processPartTwo_6ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartTwo_6ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(
                                transformImgAzota2025.transformPointsToLargeImage(
                                    pointsAfterDeTransformInPartTwo_6,
                                    p
                                )
                            )

                        }

                        7 -> { //part 2.7
                            //crop part 2.7
                            val cropPartTwo_7ImageResult =
                                separateSubImageAzota2025.cropPartTwo_7Image(
                                    mat,
                                    anchorPoint19,
                                    anchorPoint20,
                                    anchorPoint28,
                                    anchorPoint27
                                )
                            // Pack 2.7 spans x 1185 to 1372, using anchors 19, 20, 28 and 27.
                            val partTwo_7Image = cropPartTwo_7ImageResult.warpedImage
                            val transformMatrixOfPartTwo_7 =
                                cropPartTwo_7ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partTwo_7Image)

                            //process part 2.7
                            val processPartTwo_7ImageResult =
                                processAnswerPartTwoImage.processAnswerPartTwoImage(
                                    partTwo_7Image,
                                    transformMatrixOfPartTwo_7,
                                    keyP2,
                                    6,
                                    1,
                                    scorePerTruePart2
                                )
                            listPartTwoResultByPack.add(processPartTwo_7ImageResult.correct1.toString() + "/" + 4)
                            val pointsAfterDeTransformInPartTwo_7 =
                                processPartTwo_7ImageResult.transformedPoints
                            scorePerPart2 += processPartTwo_7ImageResult.score1
                            questionAnswerList.addAll(processPartTwo_7ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartTwo_7ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(
                                transformImgAzota2025.transformPointsToLargeImage(
                                    pointsAfterDeTransformInPartTwo_7,
                                    p
                                )
                            )

                        }

                        8 -> { //part 2.8
                            //crop part 2.8
                            val cropPartTwo_8ImageResult =
                                separateSubImageAzota2025.cropPartTwo_8Image(
                                    mat,
                                    anchorPoint20,
                                    anchorPoint28
                                )
                            // The rightmost pack has no anchors beyond x 1372, so the crop is
                            // given only its left edge: anchors 20 (1372,1220) and 28 (1372,1387).
                            val partTwo_8Image = cropPartTwo_8ImageResult.warpedImage
                            val transformMatrixOfPartTwo_8 =
                                cropPartTwo_8ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partTwo_8Image)

                            //process part 2.8
                            val processPartTwo_8ImageResult =
                                processAnswerPartTwoImage.processAnswerPartTwoImage(
                                    partTwo_8Image,
                                    transformMatrixOfPartTwo_8,
                                    keyP2,
                                    7,
                                    1,
                                    scorePerTruePart2
                                )
                            // Index 7 is the last pack the reader is asked for; 32 part-2
                            // questions fill all eight packs.
                            listPartTwoResultByPack.add(processPartTwo_8ImageResult.correct1.toString() + "/" + 4)
                            val pointsAfterDeTransformInPartTwo_8 =
                                processPartTwo_8ImageResult.transformedPoints
                            scorePerPart2 += processPartTwo_8ImageResult.score1
                            questionAnswerList.addAll(processPartTwo_8ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartTwo_8ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(
                                transformImgAzota2025.transformPointsToLargeImage(
                                    pointsAfterDeTransformInPartTwo_8,
                                    p
                                )
                            )

                        }
                    }
                }
            }
        }

        //phần 3
        if (key.isNullOrEmpty()) {return null}

        //part 3
        if(!key.isNullOrEmpty()){
            // The part-3 key is fetched with type 3 and typed as KeyP3. When it is null or empty,
            // part 3 is skipped and its totals stay zero.
            val keyP3 = key?.let {
                scoreDB.getKey(
                    quizId = quizId,
                    keyId = it,
                    type = 3,
                    KeyP3::class.java
                )
            }

            if(!keyP3.isNullOrEmpty()){
                // Part 3 has one region per question, so the loop runs up to the question count
                // itself: 4 questions read regions 3.1 to 3.4. Only six branches exist, so indices
                // above 6 are skipped.
                for (packIndex in 1 .. numberOfQuestionPart3) {
                    when(packIndex){
                        1 -> { //part 3.1
                            //crop part 3.1
                            val cropPartThree_1ImageResult = separateSubImageAzota2025.cropPartThree_1Image(mat, anchorPoint29, anchorPoint30, anchorPoint36, anchorPoint35)
                            // Region 3.1 spans anchors 29 (61,1600), 30 (311,1600), 36 (311,2033)
                            // and 35 (61,2033), clockwise from the top left.
                            val partThree_1Image = cropPartThree_1ImageResult.warpedImage
                            val transformMatrixOfPartThree_1 = cropPartThree_1ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partThree_1Image)

                            //process part 3.1
                            val processPartThree_1ImageResult = processAnswerPartThreeImage.processAnswerPartThreeImage(partThree_1Image,transformMatrixOfPartThree_1,keyP3,0, scorePerOnePart3)
                            // The reader takes the key, the zero-based region index and the
                            // per-question score. It returns a correct count, a score and a result
                            // text for this question; the text is appended, so the joined string
                            // follows region order.
                            correctPart3 += processPartThree_1ImageResult.correct
                            scorePart3 += processPartThree_1ImageResult.score
                            listPartThreeResultByPack.add(processPartThree_1ImageResult.resultText)
                            val pointsAfterDeTransformInPartThree_1 = processPartThree_1ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartThree_1ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartThree_1ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartThree_1,p))
                        }

                        2 -> { //part 3.2
                            //crop part 3.2
                            val cropPartThree_2ImageResult = separateSubImageAzota2025.cropPartThree_2Image(mat, anchorPoint30, anchorPoint31, anchorPoint37, anchorPoint36)
                            // Region 3.2 spans x 311 to 561, using anchors 30, 31, 37 and 36.
                            val partThree_2Image = cropPartThree_2ImageResult.warpedImage
                            val transformMatrixOfPartThree_2 = cropPartThree_2ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partThree_2Image)

                            //process part 3.2
                            val processPartThree_2ImageResult = processAnswerPartThreeImage.processAnswerPartThreeImage(partThree_2Image,transformMatrixOfPartThree_2,keyP3,1, scorePerOnePart3)
                            correctPart3 += processPartThree_2ImageResult.correct
                            scorePart3 += processPartThree_2ImageResult.score
                            listPartThreeResultByPack.add(processPartThree_2ImageResult.resultText)
                            val pointsAfterDeTransformInPartThree_2 = processPartThree_2ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartThree_2ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartThree_2ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartThree_2,p))
                        }

                        3 -> { //part 3.3
                            //crop part 3.3
                            val cropPartThree_3ImageResult = separateSubImageAzota2025.cropPartThree_3Image(mat, anchorPoint31, anchorPoint32, anchorPoint38, anchorPoint37)
                            // Region 3.3 spans x 561 to 810, using anchors 31, 32, 38 and 37.
                            val partThree_3Image = cropPartThree_3ImageResult.warpedImage
                            val transformMatrixOfPartThree_3 = cropPartThree_3ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partThree_3Image)

                            //process part 3.3
                            val processPartThree_3ImageResult = processAnswerPartThreeImage.processAnswerPartThreeImage(partThree_3Image,transformMatrixOfPartThree_3,keyP3,2, scorePerOnePart3)
                            correctPart3 += processPartThree_3ImageResult.correct
                            scorePart3 += processPartThree_3ImageResult.score
                            listPartThreeResultByPack.add(processPartThree_3ImageResult.resultText)
                            val pointsAfterDeTransformInPartThree_3 = processPartThree_3ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartThree_3ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartThree_3ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartThree_3,p))
                        }

                        4 -> { //part 3.4
                            //crop part 3.4
                            val cropPartThree_4ImageResult = separateSubImageAzota2025.cropPartThree_4Image(mat, anchorPoint32, anchorPoint33, anchorPoint39, anchorPoint38)
                            // Region 3.4 spans x 810 to 1060, using anchors 32, 33, 39 and 38.
                            val partThree_4Image = cropPartThree_4ImageResult.warpedImage
                            val transformMatrixOfPartThree_4 = cropPartThree_4ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partThree_4Image)

                            //process part 3.4
                            val processPartThree_4ImageResult = processAnswerPartThreeImage.processAnswerPartThreeImage(partThree_4Image,transformMatrixOfPartThree_4,keyP3,3, scorePerOnePart3)
                            correctPart3 += processPartThree_4ImageResult.correct
                            scorePart3 += processPartThree_4ImageResult.score
                            listPartThreeResultByPack.add(processPartThree_4ImageResult.resultText)
                            val pointsAfterDeTransformInPartThree_4 = processPartThree_4ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartThree_4ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartThree_4ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartThree_4,p))
                        }

                        5 -> { //part 3.5
                            //crop part 3.5
                            val cropPartThree_5ImageResult = separateSubImageAzota2025.cropPartThree_5Image(mat, anchorPoint33, anchorPoint34, anchorPoint40, anchorPoint39)
                            // Region 3.5 spans x 1060 to 1310, using anchors 33, 34, 40 and 39.
                            val partThree_5Image = cropPartThree_5ImageResult.warpedImage
                            val transformMatrixOfPartThree_5 = cropPartThree_5ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partThree_5Image)

                            //process part 3.5
                            val processPartThree_5ImageResult = processAnswerPartThreeImage.processAnswerPartThreeImage(partThree_5Image,transformMatrixOfPartThree_5,keyP3,4, scorePerOnePart3)
                            correctPart3 += processPartThree_5ImageResult.correct
                            scorePart3 += processPartThree_5ImageResult.score
                            listPartThreeResultByPack.add(processPartThree_5ImageResult.resultText)
                            val pointsAfterDeTransformInPartThree_5 = processPartThree_5ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartThree_5ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartThree_5ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartThree_5,p))
                        }

                        6 -> { //part 3.6
                            //crop part 3.6
                            val cropPartThree_6ImageResult = separateSubImageAzota2025.cropPartThree_6Image(mat, anchorPoint34, anchorPoint40)
                            // The rightmost region gets only its left edge: anchors 34 (1310,1600)
                            // and 40 (1310,2033).
                            val partThree_6Image = cropPartThree_6ImageResult.warpedImage
                            val transformMatrixOfPartThree_6 = cropPartThree_6ImageResult.transformMatrix
                            gradeUtils.matToBitmap(partThree_6Image)

                            //process part 3.6
                            val processPartThree_6ImageResult = processAnswerPartThreeImage.processAnswerPartThreeImage(partThree_6Image,transformMatrixOfPartThree_6,keyP3,5, scorePerOnePart3)
                            // Index 5 is the last region the reader is asked for.
                            correctPart3 += processPartThree_6ImageResult.correct
                            scorePart3 += processPartThree_6ImageResult.score
                            listPartThreeResultByPack.add(processPartThree_6ImageResult.resultText)
                            val pointsAfterDeTransformInPartThree_6 = processPartThree_6ImageResult.transformedPoints
                            questionAnswerList.addAll(processPartThree_6ImageResult.questionAnswerList)
                            questionSelectedAnswerList.addAll(processPartThree_6ImageResult.questionSelectedAnswerList)
                            allPoint.addAll(transformImgAzota2025.transformPointsToLargeImage(pointsAfterDeTransformInPartThree_6,p))
                        }
                    }
                }
            }
        }


        //chấm line point
        val finalPointsImage = drawPointOnLargeImage.drawPointOnLargeImage(mat,allPoint,correctPart1,scorePart1,numberOfQuestionPart1, listPartTwoResultByPack, scorePerPart2,  numberOfQuestionPart2, correctPart3, scorePart3, numberOfQuestionPart3)
        // The drawing step receives the full image, every collected point and the per-part tallies
        // with their question counts. The image it returns is converted here, and this is the only
        // bitmap placed in the result.
        val outputBitmap = gradeUtils.matToBitmap(finalPointsImage)

        //sắp xếp lại questionAnswerList questionSelectedAnswerList
        val formInfo : FormInfo = CheckForm().checkFormInfo(quiz.form, numberOfQuestionPart1, numberOfQuestionPart2, numberOfQuestionPart3)
        // CheckForm derives per-part question counts from quiz.form and the configured counts;
        // only these form counts feed the reorder below.
        val questionPart1Form = formInfo.questionP1s
        val questionPart2Form = formInfo.questionP2s
        val questionPart3Form = formInfo.questionP3s

        // Reordering runs only when the form reports part-2 questions; otherwise both lists keep
        // grading order, part 1 then part 2 then part 3. Each list is copied into an ArrayList for
        // the arrange call, and the returned list replaces the original.
        if(questionPart2Form > 0){
            questionAnswerList = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(ArrayList(questionAnswerList), questionPart1Form, questionPart2Form, questionPart3Form)
            questionSelectedAnswerList = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(ArrayList(questionSelectedAnswerList), questionPart1Form, questionPart2Form, questionPart3Form)
        }

        // Correct counts for parts 1 and 3 are returned as strings. Part-2 labels are joined with
        // a comma, as in 3/4,4/4, and part-3 texts are joined with a semicolon and a space. The
        // answer lists are the reordered ones when the form step ran.
        return AnswerSheetResult(quizCode, studentCode, outputBitmap, correctPart1.toString(), scorePart1, listPartTwoResultByPack.joinToString(","), scorePerPart2, correctPart3.toString(), scorePart3, listPartThreeResultByPack.joinToString("; "), questionAnswerList, questionSelectedAnswerList)
    }
}
