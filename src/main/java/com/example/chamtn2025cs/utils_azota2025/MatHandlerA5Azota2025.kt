/*
 * Grades one photographed A5 answer sheet, held in an OpenCV Mat, against the answer keys stored
 * for a quiz. It returns an AnswerSheetResult, or null when no key code matches the sheet's quiz
 * code. matProcess locates forty anchor positions and warps the area between chosen anchors into
 * its own image. Each image goes to a region processor: the quiz code, an optional student code,
 * up to four part-one blocks, up to eight part-two blocks and up to six part-three blocks. Every
 * processor's circle points are mapped back onto the full sheet, collected into one list and drawn
 * with the per-part totals at the end. The quiz code is read first because it selects the key code
 * that every part's key lookup needs.
 */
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

/**
 * Holds the Android Context, used to reach the KeyCodeDB and ScoreDB singletons, and the Quiz
 * whose question counts, per-question scores, hasStdCode flag and form steer what matProcess
 * reads. matProcess keeps all its working state in locals and creates its helpers on each call, so
 * one instance can grade any number of sheets of this quiz.
 */
class MatHandlerA5Azota2025(
    private val context: Context,
    private val quiz: Quiz
) {

    /**
     * Runs the whole grading pipeline on mat, the full sheet in the coordinate frame that the
     * fixed anchor positions below are given in. It returns null only when the key code found for
     * the decoded quiz code is null or empty. Otherwise each part is graded in turn, and a part is
     * skipped without error when its key is empty or its question count yields no blocks.
     */
    fun matProcess(mat: Mat): AnswerSheetResult? {
        // One PositionPointsDataA5Azota serves all forty getCenter calls. Each call receives the
        // mat and an AnchorPoint holding an index and an expected x, y position, and the value it
        // returns is what the crop calls below take as region corners.
        val positionPointsDataA5Azota = PositionPointsDataA5Azota()
        // Anchors 1 to 12 form two rows, at y 378 and y 836, with six columns each. Neighbouring
        // columns frame the student code (1-2), the quiz code (2-3) and part-one blocks 1 to 3
        // (3-4, 4-5, 5-6), while the fourth part-one block is cropped from column 6 alone.
        val anchorPoint1 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(1, 44.0, 378.0))
        val anchorPoint2 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(2, 377.0, 378.0))
        val anchorPoint3 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(3, 607.0, 378.0))
        val anchorPoint4 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(4, 835.0, 378.0))
        val anchorPoint5 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(5, 1064.0, 378.0))
        val anchorPoint6 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(6, 1293.0, 378.0))
        val anchorPoint7 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(7, 44.0, 836.0))
        val anchorPoint8 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(8, 377.0, 836.0))
        val anchorPoint9 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(9, 607.0, 836.0))
        val anchorPoint10 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(10, 835.0, 836.0))
        val anchorPoint11 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(11, 1064.0, 836.0))
        val anchorPoint12 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(12, 1293.0, 836.0))
        // Anchors 13 to 28 form two rows, at y 992 and y 1200, with eight columns about 177 pixels
        // apart. Neighbouring column pairs frame part-two blocks 1 to 7, and block 8 is cropped
        // from anchors 20 and 28 alone.
        val anchorPoint13 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(13, 65.0, 992.0))
        val anchorPoint14 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(14, 242.0, 992.0))
        val anchorPoint15 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(15, 419.0, 992.0))
        val anchorPoint16 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(16, 596.0, 992.0))
        val anchorPoint17 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(17, 772.0, 992.0))
        val anchorPoint18 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(18, 949.0, 992.0))
        val anchorPoint19 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(19, 1126.0, 992.0))
        val anchorPoint20 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(20, 1304.0, 992.0))
        val anchorPoint21 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(21, 65.0, 1200.0))
        val anchorPoint22 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(22, 242.0, 1200.0))
        val anchorPoint23 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(23, 419.0, 1200.0))
        val anchorPoint24 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(24, 596.0, 1200.0))
        val anchorPoint25 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(25, 772.0, 1200.0))
        val anchorPoint26 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(26, 949.0, 1200.0))
        val anchorPoint27 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(27, 1126.0, 1200.0))
        val anchorPoint28 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(28, 1304.0, 1200.0))
        // Anchors 29 to 40 form rows at y 1429 and y 1970, with six columns 229 pixels apart. They
        // frame part-three blocks 1 to 5, and block 6 is cropped from anchors 34 and 40 alone.
        val anchorPoint29 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(29, 65.0, 1429.0))
        val anchorPoint30 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(30, 294.0, 1429.0))
        val anchorPoint31 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(31, 523.0, 1429.0))
        val anchorPoint32 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(32, 752.0, 1429.0))
        val anchorPoint33 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(33, 981.0, 1429.0))
        val anchorPoint34 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(34, 1210.0, 1429.0))
        val anchorPoint35 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(35, 65.0, 1970.0))
        val anchorPoint36 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(36, 294.0, 1970.0))
        val anchorPoint37 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(37, 523.0, 1970.0))
        val anchorPoint38 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(38, 752.0, 1970.0))
        val anchorPoint39 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(39, 981.0, 1970.0))
        val anchorPoint40 = positionPointsDataA5Azota.getCenter(mat, AnchorPoint(40, 1210.0, 1970.0))

        // The crop helper, the five region processors, the point mapper and the drawer are all
        // created fresh on every call, so nothing is carried over from one sheet to the next.
        val separateSubImageA5Azota2025 = SeparateSubImageA5Azota2025()
        val processQuizCodeImageA5Azota2025 = ProcessQuizCodeImageA5Azota2025()
        val processStudentCodeImageA5Azota2025 = ProcessStudentCodeImageA5Azota2025()
        val processAnswerPartOneImageA5Azota2025 = ProcessAnswerPartOneImageA5Azota2025()
        val processAnswerPartTwoImageA5Azota2025 = ProcessAnswerPartTwoImageA5Azota2025()
        val processAnswerPartThreeImageA5Azota2025 = ProcessAnswerPartThreeImageA5Azota2025()
        val transformPointsToLargeImageAzota2025 = TransformPointsToLargeImageAzota2025()
        val drawPointOnLargeImageAzota2025 = DrawPointOnLargeImageAzota2025()

        // This single ScoreDB instance serves the three getKey calls, one per part.
        val scoreDB = ScoreDB.getInstance(context)
        // quiz.id is the first argument of both the KeyCodeDB lookup and every ScoreDB key lookup.
        val quizId =  quiz.id
        val imgQuizCode = GradeUtilsAzota2025.matToBitmap(mat)
        // The raw part-one count is also handed unchanged to the drawer and to CheckForm at the
        // end.
        val numberQuestionPart1 = quiz.numberOfQuestionPart1
        // Part one is read in blocks of ten, and this rounds the count up: 25 questions give 24 /
        // 10 + 1 = 3 blocks, 30 give 29 / 10 + 1 = 3, and 31 give 4. Only blocks 1 to 4 have a
        // branch below, so any question past 40 is not read.
        val numberOfBlockPart1 = (numberQuestionPart1 - 1) / 10 + 1
        val numberPart2 = quiz.numberOfQuestionPart2
        // Each part-two block counts as four of quiz.numberOfQuestionPart2, and integer division
        // drops any remainder: 8 gives 2 blocks, 10 gives 2, and 3 gives 0, which skips part two.
        // Only blocks 1 to 8 have a branch below.
        val numberOfBlockPart2 = numberPart2 / 4
        // Part three has one block per question, so numberPart3 is used directly as the loop bound
        // further down.
        val numberPart3 = quiz.numberOfQuestionPart3
        // The same per-question score goes to every part-one block, and each block returns its own
        // score, which is summed below.
        val scorePerOnePart1 = quiz.scorePerOnePart1
        val scorePart21 = quiz.scorePerOnePart21
        val scorePart22 = quiz.scorePerOnePart22
        val scorePart23 = quiz.scorePerOnePart23
        val scorePart24 = quiz.scorePerOnePart24
        // The four part-two score values are keyed 1 to 4. The whole map is passed to every
        // part-two block, so processAnswerPartTwoImage picks the entry it uses.
        val scorePerOnePart2: Map<Int, Double> = mapOf(1 to scorePart21, 2 to scorePart22, 3 to scorePart23, 4 to scorePart24)
        val scorePerOnePart3: Double = quiz.scorePerOnePart3
        // resultPart2List gets one "correct/4" string per part-two block, in block order.
        // resultPart3List gets each part-three block's resultText, which may be null.
        val resultPart2List: ArrayList<String> = ArrayList<String>()
        val resultPart3List: ArrayList<String?> = ArrayList<String?>()

        // circlePointList gathers the mapped points of every region in processing order: quiz
        // code, student code, then parts one, two and three. It is the only point input to the
        // final drawing step.
        val circlePointList = ArrayList<CirclePoint>()
        // Both lists are declared var because, near the end, they are replaced by reordered copies
        // when the form has a part two.
        var questionAnswerList = ArrayList<Answer>()
        var questionSelectedAnswerList = ArrayList<SelectedAnswer>()
        // The same zero origin is passed to every transformPointsToLargeImage call.
        val rootPoint = Point(0.0, 0.0)

        // Quiz Code Image
        val croppedQuizCodeResult = separateSubImageA5Azota2025.cropQuizCodeImage2025(mat, anchorPoint2, anchorPoint3, anchorPoint9, anchorPoint8)
        // The quiz-code area is the box between anchors 2, 3, 9 and 8, passed as top-left,
        // top-right, bottom-right, bottom-left. Every four-anchor crop below uses the same corner
        // order.
        val quizCodeSubImage = croppedQuizCodeResult.warpedImage
        // The transform matrix returned with each warped image goes to the region processor
        // together with the image. The processor's transformedPoints come back and are mapped onto
        // the large image.
        val transformMatQuizCode = croppedQuizCodeResult.transformMatrix

        val bitmapMain = GradeUtilsAzota2025.matToBitmap(quizCodeSubImage)
        // The quiz code is decoded before any key lookup because it is the value KeyCodeDB
        // resolves to a key code.
        val processQuizCodeImageResult = processQuizCodeImageA5Azota2025.processQuizCodeImage2025(quizCodeSubImage, transformMatQuizCode)
        val quizCode = processQuizCodeImageResult.result
        val transformedQuizCodePoints = processQuizCodeImageResult.transformedPoints
        // Quiz-code points are mapped and added first, so they head circlePointList.
        val handledQuizCodeCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedQuizCodePoints, rootPoint)
        circlePointList.addAll(handledQuizCodeCirclePoints)

        // Student Code Image
        var studentCode = ""
        // The student-code area, between anchors 1, 2, 8 and 7, is cropped on every call but only
        // read when quiz.hasStdCode equals 1. Any other value leaves studentCode as the empty
        // string in the result and adds no points for this area.
        val croppedStudentCodeResult = separateSubImageA5Azota2025.cropStudentCodeImage2025(mat, anchorPoint1, anchorPoint2, anchorPoint8, anchorPoint7)
        val studentCodeSubImage = croppedStudentCodeResult.warpedImage
        val transformMatStudentCode = croppedStudentCodeResult.transformMatrix

        if (quiz.hasStdCode == 1) {
            GradeUtilsAzota2025.matToBitmap(studentCodeSubImage)
            // The student-code processor follows the same pattern as the quiz code: it takes the
            // warped image and its transform matrix and returns a result string plus transformed
            // points.
            val processStudentCodeImageResult = processStudentCodeImageA5Azota2025.processStudentCodeImage(studentCodeSubImage, transformMatStudentCode)
            studentCode = processStudentCodeImageResult.result
            val transformedStudentCodePoints = processStudentCodeImageResult.transformedPoints
            val handledStudentCodeCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedStudentCodePoints, rootPoint)
            circlePointList.addAll(handledStudentCodeCirclePoints)
        }

        // KeyCodeDB maps the quiz id and the decoded quiz code to the key code used for all three
        // part keys. A null or empty key code ends grading here with a null result, before any
        // answer area is cropped or scored.
        var keyCode = KeyCodeDB.getInstance(context).getKeyByCode(quizId, quizCode)
        if (keyCode.isNullOrEmpty()) {
            return null
        }

        if (keyCode.isNullOrEmpty()) {
            return null
        }

        // Answer Part One Images
        var totalCorrectP1 = 0
        var totalScoreP1 = 0.0
        // The part-one key is fetched as KeyP1 with part number 1. A null or empty key skips every
        // part-one block, so the part-one totals stay 0 and no part-one answers are added.
        val key1 = scoreDB.getKey(quizId, keyCode, 1, KeyP1::class.java)
        if (!key1.isNullOrEmpty() && numberOfBlockPart1 >= 1) {
            // Blocks are visited in ascending order, so part-one answers and points are appended
            // in question order.
            for (i in 1..numberOfBlockPart1) {
                when (i) {
                    1 -> {
                        // Block 1 starts at question offset 0 and reads at most ten questions: for
                        // 7 part-one questions it reads 7, otherwise 10.
                        val numberQuestionInBlock = minOf(10, numberQuestionPart1)
                        val answerPartOneResult = separateSubImageA5Azota2025.cropPartOne_1_10Image(mat, anchorPoint3, anchorPoint4, anchorPoint10, anchorPoint9)
                        val answerPartOneImage = answerPartOneResult.warpedImage
                        val transformMat = answerPartOneResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartOneImage)

                        // The fourth argument is the offset of this block's first question (0, 10,
                        // 20 or 30 for blocks 1 to 4). The fifth is the number of questions graded
                        // in this block.
                        val checkAnswerPartOneResult = processAnswerPartOneImageA5Azota2025.processAnswerPartOneImage(answerPartOneImage, transformMat, key1, 0, numberQuestionInBlock, scorePerOnePart1)
                        // The correct counts and scores of every block are summed into the
                        // part-one totals that go to the drawer and into the result.
                        totalCorrectP1 += checkAnswerPartOneResult.correct
                        totalScoreP1 += checkAnswerPartOneResult.score

                        // Per-question answer and selected-answer entries are appended in block
                        // order, after any entries already added by earlier regions.
                        questionAnswerList.addAll(checkAnswerPartOneResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(checkAnswerPartOneResult.questionSelectedAnswerList)

                        // Each block's points are mapped to the full sheet and appended, so the
                        // drawer gets the points of every part-one block that was read.
                        val handledAnswerPartOneCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(checkAnswerPartOneResult.transformedPoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartOneCirclePoints)
                    }
                    2 -> {
                        // This branch is reached only when part one has more than 10 questions, so
                        // numberQuestionPart1 - 10 is at least 1. With 25 questions it is
                        // minOf(10, 15) = 10.
                        val numberQuestionInBlock = minOf(10, numberQuestionPart1 - 10)
                        val answerPartOneResult = separateSubImageA5Azota2025.cropPartOne_11_20Image(mat, anchorPoint4, anchorPoint5, anchorPoint11, anchorPoint10)
                        val answerPartOneImage = answerPartOneResult.warpedImage
                        val transformMat = answerPartOneResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartOneImage)

                        // Offset 10 makes this block's first question the eleventh of part one.
                        val checkAnswerPartOneResult = processAnswerPartOneImageA5Azota2025.processAnswerPartOneImage(answerPartOneImage, transformMat, key1, 10, numberQuestionInBlock, scorePerOnePart1)
                        totalCorrectP1 += checkAnswerPartOneResult.correct
                        totalScoreP1 += checkAnswerPartOneResult.score

                        questionAnswerList.addAll(checkAnswerPartOneResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(checkAnswerPartOneResult.questionSelectedAnswerList)

                        val handledAnswerPartOneCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(checkAnswerPartOneResult.transformedPoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartOneCirclePoints)
                    }
                    3 -> {
                        // With 25 questions this block reads minOf(10, 5) = 5 questions, starting
                        // at offset 20.
                        val numberQuestionInBlock = minOf(10, numberQuestionPart1 - 20)
                        val answerPartOneResult = separateSubImageA5Azota2025.cropPartOne_21_30Image(mat, anchorPoint5, anchorPoint6, anchorPoint12, anchorPoint11)
                        val answerPartOneImage = answerPartOneResult.warpedImage
                        val transformMat = answerPartOneResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartOneImage)

                        val checkAnswerPartOneResult = processAnswerPartOneImageA5Azota2025.processAnswerPartOneImage(answerPartOneImage, transformMat, key1, 20, numberQuestionInBlock, scorePerOnePart1)
                        totalCorrectP1 += checkAnswerPartOneResult.correct
                        totalScoreP1 += checkAnswerPartOneResult.score

                        questionAnswerList.addAll(checkAnswerPartOneResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(checkAnswerPartOneResult.questionSelectedAnswerList)

                        val handledAnswerPartOneCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(checkAnswerPartOneResult.transformedPoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartOneCirclePoints)
                    }
                    4 -> {
                        val numberQuestionInBlock = minOf(10, numberQuestionPart1 - 30)
                        // The last part-one column has no anchor column to its right, so
                        // cropPartOne_31_40Image receives only anchors 6 and 12.
                        val answerPartOneResult = separateSubImageA5Azota2025.cropPartOne_31_40Image(mat, anchorPoint6, anchorPoint12)
                        val answerPartOneImage = answerPartOneResult.warpedImage
                        val transformMat = answerPartOneResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartOneImage)

                        // Offset 30 makes this block cover questions 31 onward, at most ten of
                        // them.
                        val checkAnswerPartOneResult = processAnswerPartOneImageA5Azota2025.processAnswerPartOneImage(answerPartOneImage, transformMat, key1, 30, numberQuestionInBlock, scorePerOnePart1)
                        totalCorrectP1 += checkAnswerPartOneResult.correct
                        totalScoreP1 += checkAnswerPartOneResult.score

                        questionAnswerList.addAll(checkAnswerPartOneResult.questionAnswerList)
                        questionSelectedAnswerList.addAll(checkAnswerPartOneResult.questionSelectedAnswerList)

                        val handledAnswerPartOneCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(checkAnswerPartOneResult.transformedPoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartOneCirclePoints)
                    }
                }
            }
        }

        if (keyCode.isNullOrEmpty()) {
            return null
        }

        // Answer Part Two Images
        var totalScorePart2 = 0.0
        // The part-two key is fetched as KeyP2 with part number 2. Each part's key is looked up on
        // its own, so a missing part-two key does not stop part three from being graded.
        val key2 = scoreDB.getKey(quizId, keyCode, 2, KeyP2::class.java)
        // With the key missing, or with fewer than four part-two questions, no block is read:
        // resultPart2List stays empty and totalScorePart2 stays 0.
        if (!key2.isNullOrEmpty() && numberOfBlockPart2 >= 1) {
            // Blocks run in ascending order and each adds one string to resultPart2List, so the
            // n-th string belongs to block n.
            for (i in 1..numberOfBlockPart2) {
                when (i) {
                    1 -> {
                        // Block 1 is framed by anchors 13, 14, 22 and 21, in the usual top-left,
                        // top-right, bottom-right, bottom-left order.
                        val answerPartTwoResult = separateSubImageA5Azota2025.cropPartTwo_1Image(mat, anchorPoint13, anchorPoint14, anchorPoint22, anchorPoint21)
                        val answerPartTwoImage = answerPartTwoResult.warpedImage
                        val transformMat = answerPartTwoResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        // Each part-two block passes its zero-based block index (0 to 7) and the
                        // constant 1. Only correct1 and score1 are used from the returned result.
                        val checkAnswerPartTwoResult = processAnswerPartTwoImageA5Azota2025.processAnswerPartTwoImage(answerPartTwoImage, transformMat, key2, 0, 1, scorePerOnePart2)
                        val correct1 = checkAnswerPartTwoResult.correct1
                        // Recorded as a count out of four; for example, 3 correct gives "3/4". The
                        // strings are later joined with commas, and the list itself also goes to
                        // the drawer.
                        resultPart2List.add("$correct1/4")
                        // Each block's score1 is summed into the part-two total.
                        totalScorePart2 += checkAnswerPartTwoResult.score1

                        // Part-two answer lists are appended after all part-one entries.
                        val questionAnswerPartTwoList = checkAnswerPartTwoResult.questionAnswerList
                        val questionSelectedAnswerPartTwoList = checkAnswerPartTwoResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartTwoList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartTwoList)

                        val transformedAnswerPartTwoCirclePoints = checkAnswerPartTwoResult.transformedPoints
                        // Mapped part-two points are appended after the part-one points.
                        val handledAnswerPartTwoCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartTwoCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartTwoCirclePoints)
                    }
                    2 -> {
                        // Block 2 shares anchors 14 and 22 with block 1, because neighbouring
                        // blocks meet on the same anchor column.
                        val answerPartTwoResult = separateSubImageA5Azota2025.cropPartTwo_2Image(mat, anchorPoint14, anchorPoint15, anchorPoint23, anchorPoint22)
                        val answerPartTwoImage = answerPartTwoResult.warpedImage
                        val transformMat = answerPartTwoResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        // Block index 1 is the second block; the index passed is always one less
                        // than the branch number.
                        val checkAnswerPartTwoResult = processAnswerPartTwoImageA5Azota2025.processAnswerPartTwoImage(answerPartTwoImage, transformMat, key2, 1, 1, scorePerOnePart2)
                        val correct1 = checkAnswerPartTwoResult.correct1
                        resultPart2List.add("$correct1/4")
                        totalScorePart2 += checkAnswerPartTwoResult.score1

                        val questionAnswerPartTwoList = checkAnswerPartTwoResult.questionAnswerList
                        val questionSelectedAnswerPartTwoList = checkAnswerPartTwoResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartTwoList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartTwoList)

                        val transformedAnswerPartTwoCirclePoints = checkAnswerPartTwoResult.transformedPoints
                        val handledAnswerPartTwoCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartTwoCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartTwoCirclePoints)
                    }
                    3 -> {
                        // Block 3 is framed by anchors 15, 16, 24 and 23.
                        val answerPartTwoResult = separateSubImageA5Azota2025.cropPartTwo_3Image(mat, anchorPoint15, anchorPoint16, anchorPoint24, anchorPoint23)
                        val answerPartTwoImage = answerPartTwoResult.warpedImage
                        val transformMat = answerPartTwoResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        val checkAnswerPartTwoResult = processAnswerPartTwoImageA5Azota2025.processAnswerPartTwoImage(answerPartTwoImage, transformMat, key2, 2, 1, scorePerOnePart2)
                        val correct1 = checkAnswerPartTwoResult.correct1
                        resultPart2List.add("$correct1/4")
                        totalScorePart2 += checkAnswerPartTwoResult.score1

                        val questionAnswerPartTwoList = checkAnswerPartTwoResult.questionAnswerList
                        val questionSelectedAnswerPartTwoList = checkAnswerPartTwoResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartTwoList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartTwoList)

                        val transformedAnswerPartTwoCirclePoints = checkAnswerPartTwoResult.transformedPoints
                        val handledAnswerPartTwoCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartTwoCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartTwoCirclePoints)
                    }
                    4 -> {
                        // Block 4 is framed by anchors 16, 17, 25 and 24.
                        val answerPartTwoResult = separateSubImageA5Azota2025.cropPartTwo_4Image(mat, anchorPoint16, anchorPoint17, anchorPoint25, anchorPoint24)
                        val answerPartTwoImage = answerPartTwoResult.warpedImage
                        val transformMat = answerPartTwoResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        val checkAnswerPartTwoResult = processAnswerPartTwoImageA5Azota2025.processAnswerPartTwoImage(answerPartTwoImage, transformMat, key2, 3, 1, scorePerOnePart2)
                        val correct1 = checkAnswerPartTwoResult.correct1
                        resultPart2List.add("$correct1/4")
                        totalScorePart2 += checkAnswerPartTwoResult.score1

                        val questionAnswerPartTwoList = checkAnswerPartTwoResult.questionAnswerList
                        val questionSelectedAnswerPartTwoList = checkAnswerPartTwoResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartTwoList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartTwoList)

                        val transformedAnswerPartTwoCirclePoints = checkAnswerPartTwoResult.transformedPoints
                        val handledAnswerPartTwoCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartTwoCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartTwoCirclePoints)
                    }
                    5 -> {
                        // Block 5 is framed by anchors 17, 18, 26 and 25.
                        val answerPartTwoResult = separateSubImageA5Azota2025.cropPartTwo_5Image(mat, anchorPoint17, anchorPoint18, anchorPoint26, anchorPoint25)
                        val answerPartTwoImage = answerPartTwoResult.warpedImage
                        val transformMat = answerPartTwoResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        val checkAnswerPartTwoResult = processAnswerPartTwoImageA5Azota2025.processAnswerPartTwoImage(answerPartTwoImage, transformMat, key2, 4, 1, scorePerOnePart2)
                        val correct1 = checkAnswerPartTwoResult.correct1
                        resultPart2List.add("$correct1/4")
                        totalScorePart2 += checkAnswerPartTwoResult.score1

                        val questionAnswerPartTwoList = checkAnswerPartTwoResult.questionAnswerList
                        val questionSelectedAnswerPartTwoList = checkAnswerPartTwoResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartTwoList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartTwoList)

                        val transformedAnswerPartTwoCirclePoints = checkAnswerPartTwoResult.transformedPoints
                        val handledAnswerPartTwoCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartTwoCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartTwoCirclePoints)
                    }
                    6 -> {
                        // Block 6 is framed by anchors 18, 19, 27 and 26.
                        val answerPartTwoResult = separateSubImageA5Azota2025.cropPartTwo_6Image(mat, anchorPoint18, anchorPoint19, anchorPoint27, anchorPoint26)
                        val answerPartTwoImage = answerPartTwoResult.warpedImage
                        val transformMat = answerPartTwoResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        val checkAnswerPartTwoResult = processAnswerPartTwoImageA5Azota2025.processAnswerPartTwoImage(answerPartTwoImage, transformMat, key2, 5, 1, scorePerOnePart2)
                        val correct1 = checkAnswerPartTwoResult.correct1
                        resultPart2List.add("$correct1/4")
                        totalScorePart2 += checkAnswerPartTwoResult.score1

                        val questionAnswerPartTwoList = checkAnswerPartTwoResult.questionAnswerList
                        val questionSelectedAnswerPartTwoList = checkAnswerPartTwoResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartTwoList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartTwoList)

                        val transformedAnswerPartTwoCirclePoints = checkAnswerPartTwoResult.transformedPoints
                        val handledAnswerPartTwoCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartTwoCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartTwoCirclePoints)
                    }
                    7 -> {
                        // Block 7 is framed by anchors 19, 20, 28 and 27, the last full column
                        // pair in this row.
                        val answerPartTwoResult = separateSubImageA5Azota2025.cropPartTwo_7Image(mat, anchorPoint19, anchorPoint20, anchorPoint28, anchorPoint27)
                        val answerPartTwoImage = answerPartTwoResult.warpedImage
                        val transformMat = answerPartTwoResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        val checkAnswerPartTwoResult = processAnswerPartTwoImageA5Azota2025.processAnswerPartTwoImage(answerPartTwoImage, transformMat, key2, 6, 1, scorePerOnePart2)
                        val correct1 = checkAnswerPartTwoResult.correct1
                        resultPart2List.add("$correct1/4")
                        totalScorePart2 += checkAnswerPartTwoResult.score1

                        val questionAnswerPartTwoList = checkAnswerPartTwoResult.questionAnswerList
                        val questionSelectedAnswerPartTwoList = checkAnswerPartTwoResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartTwoList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartTwoList)

                        val transformedAnswerPartTwoCirclePoints = checkAnswerPartTwoResult.transformedPoints
                        val handledAnswerPartTwoCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartTwoCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartTwoCirclePoints)
                    }
                    8 -> {
                        // Block 8 has no anchor column to its right, so only anchors 20 and 28 are
                        // passed.
                        val answerPartTwoResult = separateSubImageA5Azota2025.cropPartTwo_8Image(mat, anchorPoint20, anchorPoint28)
                        val answerPartTwoImage = answerPartTwoResult.warpedImage
                        val transformMat = answerPartTwoResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartTwoImage)

                        // Index 7 is the last part-two block reachable; a count of 36 or more
                        // part-two questions yields loop iterations that match no branch.
                        val checkAnswerPartTwoResult = processAnswerPartTwoImageA5Azota2025.processAnswerPartTwoImage(answerPartTwoImage, transformMat, key2, 7, 1, scorePerOnePart2)
                        val correct1 = checkAnswerPartTwoResult.correct1
                        resultPart2List.add("$correct1/4")
                        totalScorePart2 += checkAnswerPartTwoResult.score1

                        val questionAnswerPartTwoList = checkAnswerPartTwoResult.questionAnswerList
                        val questionSelectedAnswerPartTwoList = checkAnswerPartTwoResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartTwoList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartTwoList)

                        val transformedAnswerPartTwoCirclePoints = checkAnswerPartTwoResult.transformedPoints
                        val handledAnswerPartTwoCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartTwoCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartTwoCirclePoints)
                    }
                }
            }
        }

        if (keyCode.isNullOrEmpty()) {
            return null
        }

        // Answer Part Three Images
        var totalScorePart3 = 0.0
        var totalCorrectP3 = 0
        // The part-three key is fetched as KeyP3 with part number 3.
        val key3 = scoreDB.getKey(quizId, keyCode, 3, KeyP3::class.java)
        // This part is skipped when the key is empty or numberPart3 is 0 or less. The totals then
        // stay 0, and resultPart3 ends up as an empty string.
        if (!key3.isNullOrEmpty() && numberPart3 >= 1) {
            // There is one block per question, so a numberPart3 of 4 reads blocks 1 to 4. Values
            // above 6 run extra iterations that match no branch.
            for (i in 1..numberPart3) {
                when (i) {
                    1 -> {
                        // Block 1 is framed by anchors 29, 30, 36 and 35.
                        val answerPartThreeResult = separateSubImageA5Azota2025.cropPartThree_1Image(mat, anchorPoint29, anchorPoint30, anchorPoint36, anchorPoint35)
                        val answerPartThreeImage = answerPartThreeResult.warpedImage
                        val transformMat = answerPartThreeResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        // The fourth argument is the zero-based block index, 0 to 5. Unlike parts
                        // one and two, no per-block question count is passed.
                        val checkAnswerPartThreeResult = processAnswerPartThreeImageA5Azota2025.processAnswerPartThreeImage(answerPartThreeImage, transformMat, key3, 0, scorePerOnePart3)
                        // Correct counts and scores from every block are summed into the
                        // part-three totals.
                        totalCorrectP3 += checkAnswerPartThreeResult.correct
                        totalScorePart3 += checkAnswerPartThreeResult.score
                        // resultText goes into resultPart3List as returned, one entry per block,
                        // in block order.
                        resultPart3List.add(checkAnswerPartThreeResult.resultText)

                        val questionAnswerPartThreeList = checkAnswerPartThreeResult.questionAnswerList
                        val questionSelectedAnswerPartThreeList = checkAnswerPartThreeResult.questionSelectedAnswerList
                        // Part-three answer lists are appended last, after all part-one and
                        // part-two entries.
                        questionAnswerList.addAll(questionAnswerPartThreeList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartThreeList)

                        val transformedAnswerPartThreeCirclePoints = checkAnswerPartThreeResult.transformedPoints
                        val handledAnswerPartThreeCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartThreeCirclePoints, rootPoint)
                        // Part-three points are appended last, so they close circlePointList.
                        circlePointList.addAll(handledAnswerPartThreeCirclePoints)
                    }
                    2 -> {
                        // Block 2 shares anchors 30 and 36 with block 1.
                        val answerPartThreeResult = separateSubImageA5Azota2025.cropPartThree_2Image(mat, anchorPoint30, anchorPoint31, anchorPoint37, anchorPoint36)
                        val answerPartThreeImage = answerPartThreeResult.warpedImage
                        val transformMat = answerPartThreeResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        val checkAnswerPartThreeResult = processAnswerPartThreeImageA5Azota2025.processAnswerPartThreeImage(answerPartThreeImage, transformMat, key3, 1, scorePerOnePart3)
                        totalCorrectP3 += checkAnswerPartThreeResult.correct
                        totalScorePart3 += checkAnswerPartThreeResult.score
                        resultPart3List.add(checkAnswerPartThreeResult.resultText)

                        val questionAnswerPartThreeList = checkAnswerPartThreeResult.questionAnswerList
                        val questionSelectedAnswerPartThreeList = checkAnswerPartThreeResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartThreeList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartThreeList)

                        val transformedAnswerPartThreeCirclePoints = checkAnswerPartThreeResult.transformedPoints
                        val handledAnswerPartThreeCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartThreeCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartThreeCirclePoints)
                    }
                    3 -> {
                        // Block 3 is framed by anchors 31, 32, 38 and 37.
                        val answerPartThreeResult = separateSubImageA5Azota2025.cropPartThree_3Image(mat, anchorPoint31, anchorPoint32, anchorPoint38, anchorPoint37)
                        val answerPartThreeImage = answerPartThreeResult.warpedImage
                        val transformMat = answerPartThreeResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        val checkAnswerPartThreeResult = processAnswerPartThreeImageA5Azota2025.processAnswerPartThreeImage(answerPartThreeImage, transformMat, key3, 2, scorePerOnePart3)
                        totalCorrectP3 += checkAnswerPartThreeResult.correct
                        totalScorePart3 += checkAnswerPartThreeResult.score
                        resultPart3List.add(checkAnswerPartThreeResult.resultText)

                        val questionAnswerPartThreeList = checkAnswerPartThreeResult.questionAnswerList
                        val questionSelectedAnswerPartThreeList = checkAnswerPartThreeResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartThreeList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartThreeList)

                        val transformedAnswerPartThreeCirclePoints = checkAnswerPartThreeResult.transformedPoints
                        val handledAnswerPartThreeCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartThreeCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartThreeCirclePoints)
                    }
                    4 -> {
                        // Block 4 is framed by anchors 32, 33, 39 and 38.
                        val answerPartThreeResult = separateSubImageA5Azota2025.cropPartThree_4Image(mat, anchorPoint32, anchorPoint33, anchorPoint39, anchorPoint38)
                        val answerPartThreeImage = answerPartThreeResult.warpedImage
                        val transformMat = answerPartThreeResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        val checkAnswerPartThreeResult = processAnswerPartThreeImageA5Azota2025.processAnswerPartThreeImage(answerPartThreeImage, transformMat, key3, 3, scorePerOnePart3)
                        totalCorrectP3 += checkAnswerPartThreeResult.correct
                        totalScorePart3 += checkAnswerPartThreeResult.score
                        resultPart3List.add(checkAnswerPartThreeResult.resultText)

                        val questionAnswerPartThreeList = checkAnswerPartThreeResult.questionAnswerList
                        val questionSelectedAnswerPartThreeList = checkAnswerPartThreeResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartThreeList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartThreeList)

                        val transformedAnswerPartThreeCirclePoints = checkAnswerPartThreeResult.transformedPoints
                        val handledAnswerPartThreeCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartThreeCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartThreeCirclePoints)
                    }
                    5 -> {
                        // Block 5 is framed by anchors 33, 34, 40 and 39, the last full column
                        // pair.
                        val answerPartThreeResult = separateSubImageA5Azota2025.cropPartThree_5Image(mat, anchorPoint33, anchorPoint34, anchorPoint40, anchorPoint39)
                        val answerPartThreeImage = answerPartThreeResult.warpedImage
                        val transformMat = answerPartThreeResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        val checkAnswerPartThreeResult = processAnswerPartThreeImageA5Azota2025.processAnswerPartThreeImage(answerPartThreeImage, transformMat, key3, 4, scorePerOnePart3)
                        totalCorrectP3 += checkAnswerPartThreeResult.correct
                        totalScorePart3 += checkAnswerPartThreeResult.score
                        resultPart3List.add(checkAnswerPartThreeResult.resultText)

                        val questionAnswerPartThreeList = checkAnswerPartThreeResult.questionAnswerList
                        val questionSelectedAnswerPartThreeList = checkAnswerPartThreeResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartThreeList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartThreeList)

                        val transformedAnswerPartThreeCirclePoints = checkAnswerPartThreeResult.transformedPoints
                        val handledAnswerPartThreeCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartThreeCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartThreeCirclePoints)
                    }
                    6 -> {
                        // The last part-three block has no anchor column to its right and is
                        // cropped from anchors 34 and 40 only.
                        val answerPartThreeResult = separateSubImageA5Azota2025.cropPartThree_6Image(mat, anchorPoint34, anchorPoint40)
                        val answerPartThreeImage = answerPartThreeResult.warpedImage
                        val transformMat = answerPartThreeResult.transformMatrix
                        val bitmap = GradeUtilsAzota2025.matToBitmap(answerPartThreeImage)

                        // Index 5 is the highest part-three block index that has a branch.
                        val checkAnswerPartThreeResult = processAnswerPartThreeImageA5Azota2025.processAnswerPartThreeImage(answerPartThreeImage, transformMat, key3, 5, scorePerOnePart3)
                        totalCorrectP3 += checkAnswerPartThreeResult.correct
                        totalScorePart3 += checkAnswerPartThreeResult.score
                        resultPart3List.add(checkAnswerPartThreeResult.resultText)

                        val questionAnswerPartThreeList = checkAnswerPartThreeResult.questionAnswerList
                        val questionSelectedAnswerPartThreeList = checkAnswerPartThreeResult.questionSelectedAnswerList
                        questionAnswerList.addAll(questionAnswerPartThreeList)
                        questionSelectedAnswerList.addAll(questionSelectedAnswerPartThreeList)

                        val transformedAnswerPartThreeCirclePoints = checkAnswerPartThreeResult.transformedPoints
                        val handledAnswerPartThreeCirclePoints = transformPointsToLargeImageAzota2025.transformPointsToLargeImage(transformedAnswerPartThreeCirclePoints, rootPoint)
                        circlePointList.addAll(handledAnswerPartThreeCirclePoints)
                    }
                }
            }
        }

        // The strings are joined in block order, for example "3/4,4/4". With no part-two blocks
        // the result is an empty string.
        val resultPart2: String = resultPart2List.joinToString(",")
        // Part-three texts are joined with "; ". A null resultText appears as the text null,
        // because joinToString writes null elements that way.
        val resultPart3: String = resultPart3List.joinToString("; ")

        // The drawer receives every collected circle point plus the totals and question counts for
        // all three parts. Its returned Mat, not the input mat, is the one turned into the result
        // bitmap.
        val drawnPointAnswerSheetMat = drawPointOnLargeImageAzota2025.drawPointOnLargeImage(mat, circlePointList, totalCorrectP1, totalScoreP1, numberQuestionPart1, resultPart2List, totalScorePart2, numberPart2, totalCorrectP3, totalScorePart3, numberPart3)
        // This bitmap of the annotated sheet is the one image placed in the result.
        val bitmap = GradeUtilsAzota2025.matToBitmap(drawnPointAnswerSheetMat)

        // CheckForm derives per-part question counts from quiz.form and the quiz's three counts.
        // Those derived counts, not the quiz fields, control whether and how the lists are
        // reordered.
        val checkFormResult = CheckForm().checkFormInfo(quiz.form, numberQuestionPart1, numberPart2, numberPart3)
        val numberP1 = checkFormResult.questionP1s
        val numberP2 = checkFormResult.questionP2s
        val numberP3 = checkFormResult.questionP3s
        // Reordering runs only when the form yields part-two questions. Otherwise both lists keep
        // the order in which the regions were processed.
        if (numberP2 > 0) {
            // Each list is passed as a new ArrayList copy, and the returned list replaces the
            // variable.
            questionAnswerList = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(ArrayList(questionAnswerList), numberP1, numberP2, numberP3)
            questionSelectedAnswerList = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(ArrayList(questionSelectedAnswerList), numberP1, numberP2, numberP3)
        }

        // The part-one and part-three correct counts are passed as strings, part two as the joined
        // fraction string, and the three scores as doubles. studentCode is empty when hasStdCode
        // is not 1.
        return AnswerSheetResult(quizCode, studentCode, bitmap, totalCorrectP1.toString(), totalScoreP1, resultPart2, totalScorePart2, totalCorrectP3.toString(), totalScorePart3, resultPart3, questionAnswerList, questionSelectedAnswerList)
    }
}
