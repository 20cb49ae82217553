/*
 * Grades one scanned answer sheet image, returning null when no key code is stored for the fixed
 * code "000". It first locates 22 anchor points. It then reads this quiz's part 1, 2 and 3 keys
 * from ScoreDB, but only part 3 is graded: each part 3 index crops and warps the column between
 * four anchors, grades it, and collects its counts, score, text, answer lists and circle points.
 * The points are drawn back onto the full image. The answer lists are reordered when the form has
 * part 2 questions, and everything is packed into an AnswerSheetResult.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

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
 * Holds the context for database lookups and the quiz whose counts and scores drive grading;
 * matProcess does all the work per image.
 */
internal class MatHandlerQM2025OTTLN(
    private val context: Context,
    private val quiz: Quiz
) {
    /**
     * Part 1 and part 2 values in the returned result are fixed zeros or empty text; only part 3
     * figures come from the image.
     */
    fun matProcess(mat: Mat): AnswerSheetResult? {
        GradeUtilsQM2025OTTLN.matToBitmap(mat)
        val helper = PositionPointsDataQM2025OTTLN()
        // Each anchor pairs an index with reference coordinates. Points 3 to 11 (y 687) and 12 to
        // 20 (y 102) share nine x values stepping down by about 235, from 2119 to 238. Points 1/21
        // sit at x 2340 and points 2/22 at x 0, so together they bound the ten part 3 columns
        // cropped below.
        val point1 = helper.getCenter(mat, AnchorPoint(1, 2340.0, 709.0))
        val point2 = helper.getCenter(mat, AnchorPoint(2, 0.0, 709.0))
        val point3 = helper.getCenter(mat, AnchorPoint(3, 2119.0, 687.0))
        val point4 = helper.getCenter(mat, AnchorPoint(4, 1884.0, 687.0))
        val point5 = helper.getCenter(mat, AnchorPoint(5, 1649.0, 687.0))
        val point6 = helper.getCenter(mat, AnchorPoint(6, 1414.0, 687.0))
        val point7 = helper.getCenter(mat, AnchorPoint(7, 1179.0, 687.0))
        val point8 = helper.getCenter(mat, AnchorPoint(8, 944.0, 687.0))
        val point9 = helper.getCenter(mat, AnchorPoint(9, 709.0, 687.0))
        val point10 = helper.getCenter(mat, AnchorPoint(10, 473.0, 687.0))
        val point11 = helper.getCenter(mat, AnchorPoint(11, 238.0, 687.0))
        val point12 = helper.getCenter(mat, AnchorPoint(12, 2119.0, 102.0))
        val point13 = helper.getCenter(mat, AnchorPoint(13, 1884.0, 102.0))
        val point14 = helper.getCenter(mat, AnchorPoint(14, 1649.0, 102.0))
        val point15 = helper.getCenter(mat, AnchorPoint(15, 1414.0, 102.0))
        val point16 = helper.getCenter(mat, AnchorPoint(16, 1179.0, 102.0))
        val point17 = helper.getCenter(mat, AnchorPoint(17, 944.0, 102.0))
        val point18 = helper.getCenter(mat, AnchorPoint(18, 709.0, 102.0))
        val point19 = helper.getCenter(mat, AnchorPoint(19, 473.0, 102.0))
        val point20 = helper.getCenter(mat, AnchorPoint(20, 238.0, 102.0))
        val point21 = helper.getCenter(mat, AnchorPoint(21, 2340.0, 0.0))
        val point22 = helper.getCenter(mat, AnchorPoint(22, 0.0, 0.0))
        val separateSubImage = SeparateSubImageQM2025OTTLN()
        val retailByCodeForAnswerSheet = ProcessAnswerPartThreeImageQM2025OTTLN()
        val transformPoint = TransformPointsToLargeImageQM2025OTTLN()
        val drawPoint = DrawPointOnLargeImageQM2025OTTLN()
        val db = ScoreDB.getInstance(context)
        val quizId = quiz.id
        val totalQuestionsP1 = quiz.numberOfQuestionPart1
        // Rounds up to pages of 12: 40 questions gives 39/12+1 = 4 and 12 gives 1; 0 also gives 1
        // because -1/12 truncates to 0.
        val questionPerPageP1 = (totalQuestionsP1 - 1) / 12 + 1
        val totalQuestionP2 = quiz.numberOfQuestionPart2
        // Integer division by 4, so 8 gives 2 and 6 gives 1.
        val questionPerPageP2 = totalQuestionP2 / 4
        val totalQuestionP3 = quiz.numberOfQuestionPart3
        val score1 = quiz.scorePerOnePart1
        val score21 = quiz.scorePerOnePart21
        val score22 = quiz.scorePerOnePart22
        val score23 = quiz.scorePerOnePart23
        val score24 = quiz.scorePerOnePart24
        val score2Map = mapOf(1 to score21, 2 to score22, 3 to score23, 4 to score24)
        val score3 = quiz.scorePerOnePart3

        var scorePerOnePart3 = 0.0
        var correctQuestionPart3 = 0

        val answerPartOneResultTexts = mutableListOf<String>()

        val answerPartThreeResultTexts = mutableListOf<String>()
        val allCirclePointsPartThree = mutableListOf<CirclePoint>()
        var questionAnswerListP3 = mutableListOf<Answer>()
        var questionSelectedAnswerListP3 = mutableListOf<SelectedAnswer>()

        // Passed as the second argument of transformPointsToLargeImage for every part and stays at
        // the origin throughout.
        var point: Point = Point(0.0,0.0)
        // The same fixed code is used to look up the key code and is returned as the first result
        // field.
        val SBD_MDT = "000"
        // Get the key code of the quiz from database
        val keyCode = KeyCodeDB.getInstance(context).getKeyByCode(quizId, SBD_MDT)
        // With no key code the method stops before any image is graded.
        if (keyCode.isNullOrEmpty()) return null

        // ----- PART 1 -----
        if (keyCode.isNullOrEmpty()) return null
        val part1Answers = db.getKey(quizId, keyCode, 1, KeyP1::class.java)

        if (!part1Answers.isNullOrEmpty()) {
            for (part in 1..questionPerPageP1) {
                when (part) {
                    1 -> min(12, totalQuestionsP1 + 0)
                    2 -> min(12, totalQuestionsP1 - 12)
                    3 -> min(12, totalQuestionsP1 - 24)
                    4 -> min(12, totalQuestionsP1 - 36)
                }
            }
        }

        // ----- PART 2 -----
        if (keyCode.isNullOrEmpty()) return null
        val part2Answers = db.getKey(quizId, keyCode, 2, KeyP2::class.java)
        if (!part2Answers.isNullOrEmpty()) {
            for (part in 1..questionPerPageP2) {
            }
        }

        // ----- PART 3 -----
        if (keyCode.isNullOrEmpty()) return null
        // Part 3 is graded only when this key list is non-empty; otherwise the result carries zero
        // correct answers and a zero score for it.
        val part3Answers = db.getKey(quizId, keyCode, 3, KeyP3::class.java)

        if (!part3Answers.isNullOrEmpty()) {
            // Each index selects one column crop; indices above 10 fall to the else branch and are
            // skipped, and a count of 0 runs no iteration.
            for (part in 1..totalQuestionP3) {

                val partThreeImage = when (part) {
                    // Anchors are passed as top-left, top-right, bottom-right and bottom-left by
                    // their reference coordinates; for example, column 1 spans x 0 to 238 between
                    // the y 0/102 and y 687/709 rows.
                    1 -> separateSubImage.cropPartThree_1Image(mat, point22, point20, point11, point2)
                    2 -> separateSubImage.cropPartThree_2Image(mat, point20, point19, point10, point11)
                    3 -> separateSubImage.cropPartThree_3Image(mat, point19, point18, point9, point10)
                    4 -> separateSubImage.cropPartThree_4Image(mat, point18, point17, point8, point9)
                    5 -> separateSubImage.cropPartThree_5Image(mat, point17, point16, point7, point8)
                    6 -> separateSubImage.cropPartThree_6Image(mat, point16, point15, point6, point7)
                    7 -> separateSubImage.cropPartThree_7Image(mat, point15, point14, point5, point6)
                    8 -> separateSubImage.cropPartThree_8Image(mat, point14, point13, point4, point5)
                    9 -> separateSubImage.cropPartThree_9Image(mat, point13, point12, point3, point4)
                    10 -> separateSubImage.cropPartThree_10Image(mat, point12, point21, point1, point3)
                    else -> null
                }

                if (partThreeImage == null) continue

                GradeUtilsQM2025OTTLN.matToBitmap(partThreeImage.warpedImage)

                // part - 1 gives the zero-based column index into the part 3 key; each call's
                // correct count, score, text and answer lists are accumulated in column order.
                val result = retailByCodeForAnswerSheet.processAnswerPartThreeImage(
                    partThreeImage.warpedImage, partThreeImage.transformMatrix,
                    part3Answers, part - 1, score3
                )

                correctQuestionPart3 += result.correct
                scorePerOnePart3 += result.score
                answerPartThreeResultTexts.add(result.resultText)

                questionAnswerListP3.addAll(result.questionAnswerList)
                questionSelectedAnswerListP3.addAll(result.questionSelectedAnswerList)

                // This local point3 shadows the anchor point3 only inside the loop body and is
                // declared after the crop, so crops 9 and 10 still receive the anchor.
                val point3 = transformPoint.transformPointsToLargeImage(result.transformedPoints, point)
                allCirclePointsPartThree.addAll(point3)
            }
        }

        // All collected part 3 circles are drawn on the full image in one pass, with zero or empty
        // part 1 and part 2 statistics.
        val partThreeLargeImage = drawPoint.drawPointOnLargeImage(
            mat, allCirclePointsPartThree,
            0,
            0.0,
            totalQuestionsP1,
            answerPartOneResultTexts,
            0.0,
            totalQuestionP2,
            correctQuestionPart3,
            scorePerOnePart3,
            totalQuestionP3
        )
        val part3ResultImage = GradeUtilsQM2025OTTLN.matToBitmap(partThreeLargeImage)

        // Derives the per-part question counts from the quiz form and the configured totals; these
        // counts drive the reordering below.
        val result = CheckForm().checkFormInfo(quiz.form, totalQuestionsP1,
            totalQuestionP2,
            totalQuestionP3)

        val totalP1 = result.questionP1s
        val totalP2 = result.questionP2s
        val totalP3 = result.questionP3s

        // When the form has no part 2 questions, the lists keep the crop order from column 1 to
        // 10.
        if (totalP2 > 0) {
            // Group answers
            questionAnswerListP3 = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(
                ArrayList(questionAnswerListP3),
                totalP1, totalP2, totalP3
            )
            questionSelectedAnswerListP3 = ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(
                ArrayList(questionSelectedAnswerListP3),
                totalP1, totalP2, totalP3
            )
        }

        // Fields are positional: code, empty text, annotated image, "0", 0.0, comma-joined part 1
        // texts, 0.0, part 3 correct count as text, part 3 score, "; "-joined part 3 texts and the
        // two answer lists.
        return AnswerSheetResult(SBD_MDT,
            "",
            part3ResultImage,
            0.toString(),
            0.0,
            answerPartOneResultTexts.joinToString(","),
            0.0,
            correctQuestionPart3.toString(),
            scorePerOnePart3,
            answerPartThreeResultTexts.joinToString("; "),
            questionAnswerListP3,
            questionSelectedAnswerListP3)
    }
}
