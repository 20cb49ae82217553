/*
 * Grades one photographed answer sheet held in an OpenCV Mat and returns its scores together with
 * an annotated image. Twenty nominal anchor positions are first refined to detected centers, and
 * pairs or quads of those centers bound each region that gets perspective-cropped: quiz code,
 * student code, part one, the part-two blocks and the part-three cells. Each region's processor
 * reads the marks, grades them against keys fetched from ScoreDB, and returns points that are
 * collected into one shared list and drawn onto the full image at the end. The quiz code must be
 * read before any grading, because KeyCodeDB turns it into the key code that selects every part's
 * answers.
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

import org.opencv.core.Mat
import org.opencv.core.Point

import kotlin.math.min

/**
 * Holds only the Android context, used to reach the database singletons, and the quiz, which
 * supplies question counts, per-part scores, the student-code flag and the form; every helper is
 * created inside matProcess, so no state carries over between calls.
 */
class MatHandlerQM6Horizon2025(
    private val context: Context,
    private val quiz: Quiz
) {

    /**
     * Returns null when the quiz code read from the sheet has no key code; otherwise returns the
     * scored result. The same mat is the source of every crop and the canvas for the final
     * drawing.
     */
    fun matProcess(mat: Mat): AnswerSheetResult? {
        GradeUtilsQMHorizon2025.matToBitmap(mat)

        val positionPointsData = PositionPointsDataQM6Horizon2025()

        // Anchor points of the answer sheet, refined to their detected centers
        val def1 = AnchorPoint(1, 654.0, 26.0)
        // getCenter starts from the nominal position and returns the refined center found in the
        // image. The nominal layout is a top row at y 26, two lower rows at y 237 and 523, and two
        // left-side marks at y 259 and 501.
        val pp1 = positionPointsData.getCenter(mat, def1)

        val def2 = AnchorPoint(2, 770.0, 26.0)
        val pp2 = positionPointsData.getCenter(mat, def2)

        val def3 = AnchorPoint(3, 885.0, 26.0)
        val pp3 = positionPointsData.getCenter(mat, def3)

        val def4 = AnchorPoint(4, 1001.0, 26.0)
        val pp4 = positionPointsData.getCenter(mat, def4)

        // This row reuses the top row's x values 654 to 1001, so pp8 to pp11 sit directly below
        // pp1 to pp4 and close the part-two blocks.
        val def5 = AnchorPoint(5, 292.0, 237.0)
        val pp5 = positionPointsData.getCenter(mat, def5)

        val def6 = AnchorPoint(6, 424.0, 237.0)
        val pp6 = positionPointsData.getCenter(mat, def6)

        val def7 = AnchorPoint(7, 540.0, 237.0)
        val pp7 = positionPointsData.getCenter(mat, def7)

        val def8 = AnchorPoint(8, 654.0, 237.0)
        val pp8 = positionPointsData.getCenter(mat, def8)

        val def9 = AnchorPoint(9, 770.0, 237.0)
        val pp9 = positionPointsData.getCenter(mat, def9)

        val def10 = AnchorPoint(10, 885.0, 237.0)
        val pp10 = positionPointsData.getCenter(mat, def10)

        val def11 = AnchorPoint(11, 1001.0, 237.0)
        val pp11 = positionPointsData.getCenter(mat, def11)

        // pp12 and pp13 are the only anchors on the left edge; both the quiz-code and student-code
        // crops start from them.
        val def12 = AnchorPoint(12, 106.0, 259.0)
        val pp12 = positionPointsData.getCenter(mat, def12)

        val def13 = AnchorPoint(13, 109.0, 501.0)
        val pp13 = positionPointsData.getCenter(mat, def13)

        // The y 523 row lies under the y 237 row with the same x values, giving the bottom corners
        // for the student-code, part-one and part-three crops.
        val def14 = AnchorPoint(14, 292.0, 523.0)
        val pp14 = positionPointsData.getCenter(mat, def14)

        val def15 = AnchorPoint(15, 424.0, 523.0)
        val pp15 = positionPointsData.getCenter(mat, def15)

        val def16 = AnchorPoint(16, 540.0, 523.0)
        val pp16 = positionPointsData.getCenter(mat, def16)

        val def17 = AnchorPoint(17, 654.0, 523.0)
        val pp17 = positionPointsData.getCenter(mat, def17)

        val def18 = AnchorPoint(18, 770.0, 523.0)
        val pp18 = positionPointsData.getCenter(mat, def18)

        val def19 = AnchorPoint(19, 885.0, 523.0)
        val pp19 = positionPointsData.getCenter(mat, def19)

        val def20 = AnchorPoint(20, 1001.0, 523.0)
        val pp20 = positionPointsData.getCenter(mat, def20)

        val separateSubImage = SeparateSubImageQM6Horizon2025()

        val processQuizCodeImage = ProcessQuizCodeImageQM6Horizon2025()
        val processStudentCodeImage= ProcessStudentCodeImageQM6Horizon2025()
        val processAnswerPartOneImage = ProcessAnswerPartOneImageQM6Horizon2025()
        val processAnswerPartTwoImage = ProcessAnswerPartTwoImageQM6Horizon2025()
        val processAnswerPartThreeImage = ProcessAnswerPartThreeImageQM6Horizon2025()

        // Every processor's points pass through this helper with the zero offset before they are
        // added to the shared drawing list.
        val transformPointsToLargeImage = TransformPointsToLargeImageQM6Horizon2025()
        val drawPointOnLargeImage = DrawPointOnLargeImageQM6Horizon2025()

        val scoreDB = ScoreDB.getInstance(context)
        val quizId = quiz.id
        val numberOfQuestionPart1 = quiz.numberOfQuestionPart1
        // Number of 12-question blocks in part one
        val codePerPart = (numberOfQuestionPart1 - 1) / 12 + 1
        val numberOfQuestionPart2 = quiz.numberOfQuestionPart2
        // A part includes 4 questions
        val codePerPart2 = numberOfQuestionPart2 / 4
        val numberOfQuestionPart3 = quiz.numberOfQuestionPart3
        val scorePerOnePart1 = quiz.scorePerOnePart1
        val scorePerOnePart21 = quiz.scorePerOnePart21
        val scorePerOnePart22 = quiz.scorePerOnePart22
        val scorePerOnePart23 = quiz.scorePerOnePart23
        val scorePerOnePart24 = quiz.scorePerOnePart24
        // Since part Two includes 4 mini parts, put them into a Map as:
        val scorePerOnePart2 = mapOf(
            1 to scorePerOnePart21,
            2 to scorePerOnePart22,
            3 to scorePerOnePart23,
            4 to scorePerOnePart24
        )
        val scorePerOnePart3 = quiz.scorePerOnePart3
        // Part 1 and 3 score will be calculated based on the total score returned.
        // Part 2 needs a separate calculation for each code part (4 answers) as well
        val correctAnswerPerCodePart2_list = ArrayList<String>()
        val resultMessagePerCodePart3_list = ArrayList<String>()

        // Store the transformed points for drawing on the large image
        val transformedPointsAll = ArrayList<CirclePoint>()
        // Declared var because both lists are replaced by reordered copies when the form has
        // part-two questions.
        var questionAnswerList = ArrayList<Answer>()
        var questionSelectedAnswerList = ArrayList<SelectedAnswer>()
        // Since all the warped images are separated from the large image,
        // we don't need to add the offsetX, offsetY to every transformed point
        val offsetPoint = Point(0.0, 0.0)

        // 1.1) Crop QUIZ CODE image
        val croppedQuizCodeResult = separateSubImage
            .cropQuizCodeImage2025(mat, pp12, pp13)
        val warpedQuizCodeImage = croppedQuizCodeResult.warpedImage
        val quizCodeTransformMatrix = croppedQuizCodeResult.transformMatrix
        // For testing:
        GradeUtilsQMHorizon2025.matToBitmap(warpedQuizCodeImage)

        // 1.2) Process QUIZ CODE Image
        val processQuizResult = processQuizCodeImage
            .processQuizCodeImage2025(warpedQuizCodeImage, quizCodeTransformMatrix)
        // This decoded string is both the database lookup key and the quizCodeText of the result.
        val quizCode = processQuizResult.result
        transformedPointsAll.addAll(
            transformPointsToLargeImage.transformPointsToLargeImage(
                processQuizResult.transformedPoints, offsetPoint
            )
        )

        // 2.1) Crop STUDENT CODE image
        val croppedStudentCodeResult = separateSubImage.cropStudentCodeImage2025(
            mat, pp12, pp5, pp14, pp13
        )
        val warpedStdCodeImage = croppedStudentCodeResult.warpedImage
        val stdCodeTransformMatrix = croppedStudentCodeResult.transformMatrix

        // 2.2) Process STUDENT CODE Image
        var studentCode = ""
        // For any flag value other than 1, studentCode stays empty and no student-code points are
        // drawn.
        if (quiz.hasStdCode == 1) {
            // For testing:
            GradeUtilsQMHorizon2025.matToBitmap(warpedStdCodeImage)
            val processStudentCodeResult = processStudentCodeImage.processStudentCodeImage(
                warpedStdCodeImage, stdCodeTransformMatrix
            )
            studentCode = processStudentCodeResult.result
            transformedPointsAll.addAll(
                transformPointsToLargeImage.transformPointsToLargeImage(
                    processStudentCodeResult.transformedPoints, offsetPoint
                )
            )
        }


        // Get correct answers from the database.
        val keyCodeDB = KeyCodeDB.getInstance(context)
        // Maps the code read from the sheet to the key code used by every per-part lookup below.
        val correctCode = keyCodeDB.getKeyByCode(quizId, quizCode)

        // If there is no correct code -> return with no key
        if (correctCode.isNullOrEmpty()) {
            // Exiting here means no part is graded and no annotated image is produced.
            return null
        }

        // If there is code -> find its key from the database.
        if (correctCode != null && correctCode != "") {

            // 3) Process part One (Multiple-choice questions)
            // Note: This function uses correctPartOneAnswers in database
            val correctPartOneAnswers = scoreDB.getKey(
                quizId, correctCode, 1, KeyP1::class.java)
            var correctPart1 = 0
            var correctAnswerPart1 = 0.0

            if (!correctPartOneAnswers.isNullOrEmpty()) {
                for (subCodePart1 in 1 .. codePerPart) {
                    // Set the starting index based on subCode part
                    val startIndex = when (subCodePart1) {
                        1 -> 0
                        2 -> 12
                        3 -> 24
                        4 -> 36
                        else -> 0
                    }

                    // Auto choose the endQuestionOfPartition
                    val endOfPart = when (subCodePart1) {
                        // The last block holds only the remainder: 40 questions in block 4 gives
                        // min(12, 40 - 36) = 4, 8 questions in block 1 gives 8, and 0 questions
                        // gives 0.
                        1 -> min(12, numberOfQuestionPart1 - startIndex)
                        2 -> min(12, numberOfQuestionPart1 - startIndex)
                        3 -> min(12, numberOfQuestionPart1 - startIndex)
                        4 -> min(12, numberOfQuestionPart1 - startIndex)
                        else -> 0
                    }

                    // 3.1) Only the 1-12 block has a crop region on this sheet
                    if (subCodePart1 == 1) {
                        // Corners follow the nominal layout clockwise from top-left: pp5 (292,
                        // 237), pp6 (424, 237), pp15 (424, 523), pp14 (292, 523). The part-two and
                        // part-three crops below follow the same order.
                        val croppedResult = separateSubImage.cropPartOne_1_12Image(
                            mat, pp5, pp6, pp15, pp14)
                        val warpedBitmap = croppedResult.warpedImage
                        val transformMatrix = croppedResult.transformMatrix
                        // For testing:
                        GradeUtilsQMHorizon2025.matToBitmap(warpedBitmap)

                        // 3.2) Process Part 1
                        val answerCalculatePartOne = processAnswerPartOneImage.
                        processAnswerPartOneImage(warpedBitmap, transformMatrix,
                            correctPartOneAnswers, startIndex, endOfPart, scorePerOnePart1)
                        // Counts and scores are added rather than assigned, so totals would stay
                        // correct if more blocks had crop regions.
                        correctPart1 += answerCalculatePartOne.correct
                        correctAnswerPart1 += answerCalculatePartOne.score
                        questionAnswerList.addAll(answerCalculatePartOne.questionAnswerList)
                        questionSelectedAnswerList.addAll(answerCalculatePartOne.questionSelectedAnswerList)

                        transformedPointsAll.addAll(
                            transformPointsToLargeImage.transformPointsToLargeImage(
                                answerCalculatePartOne.transformedPoints, offsetPoint
                            )
                        )
                    }
                }
            }

            // 4) Process part Two (True-False questions)
            // Note: This function uses correctPartTwoAnswers in database
            val correctPartTwoAnswers = scoreDB.getKey(
                quizId, correctCode, 2, KeyP2::class.java)
            var correctAnswerPart2 = 0.0

            if (!correctPartTwoAnswers.isNullOrEmpty()) {
                // Runs zero times when fewer than 4 part-two questions exist, because codePerPart2
                // is then 0.
                for (subCodePart2 in 1 .. codePerPart2) {
                    // Auto choose the endQuestionOfPartition
                    val endOfPart2 = 1

                    var croppedResult: PerspectiveTransformResult

                    when (subCodePart2) {
                        1 -> {
                            // Block 1 spans x 654 to 770, between pp1/pp2 on top and pp8/pp9
                            // below; each following block shifts one anchor column right.
                            croppedResult = separateSubImage.cropPartTwo_1Image(
                                mat, pp1, pp2, pp9, pp8)
                        }
                        2 -> {
                            croppedResult = separateSubImage.cropPartTwo_2Image(
                                mat, pp2, pp3, pp10, pp9)
                        }
                        3 -> {
                            croppedResult = separateSubImage.cropPartTwo_3Image(
                                mat, pp3, pp4, pp11, pp10)
                        }
                        4 -> {
                            // No anchor column lies right of x 1001, so the last block receives
                            // only its left-edge anchors pp4 and pp11.
                            croppedResult = separateSubImage.cropPartTwo_4Image(
                                mat, pp4, pp11)
                        }
                        else -> {
                            // Blocks past the fourth have no crop and are skipped: 20 questions
                            // give 5 blocks, but only 4 are graded.
                            continue
                        }
                    }

                    val warpedImage = croppedResult.warpedImage
                    val warpedMatrix = croppedResult.transformMatrix
                    GradeUtilsQMHorizon2025.matToBitmap(warpedImage)

                    // subCodePart2 - 1 is the zero-based block index into the key, and the whole
                    // 1-to-4 score map goes to every block.
                    val correctAnswerPartTwo = processAnswerPartTwoImage.processAnswerPartTwoImage(
                        warpedImage, warpedMatrix, correctPartTwoAnswers,
                        subCodePart2 - 1, endOfPart2, scorePerOnePart2
                    )
                    // For example, 3 correct answers in the block give the entry "3/4".
                    correctAnswerPerCodePart2_list.add(
                        correctAnswerPartTwo.correct1.toString() + "/4")
                    correctAnswerPart2 += correctAnswerPartTwo.score1
                    questionAnswerList.addAll(correctAnswerPartTwo.questionAnswerList)
                    questionSelectedAnswerList.addAll(correctAnswerPartTwo.questionSelectedAnswerList)
                    transformedPointsAll.addAll(
                        transformPointsToLargeImage.transformPointsToLargeImage(
                            correctAnswerPartTwo.transformedPoints, offsetPoint
                        )
                    )
                }
            }

            // 5) Process part Three (Fill-in short answers questions)
            // Note: This function uses correctPartThreeAnswers in database
            val correctPartThreeAnswers = scoreDB.getKey(
                quizId, correctCode, 3, KeyP3::class.java)
            var correctAnswerPart3 = 0.0
            var correctPart3 = 0

            if (!correctPartThreeAnswers.isNullOrEmpty()) {
                // Each part-three question has its own crop cell, so the loop runs over the
                // question count; numbers above 6 reach the else branch and are skipped.
                for (subCodePart3 in 1 .. numberOfQuestionPart3) {
                    var croppedResult: PerspectiveTransformResult

                    when (subCodePart3) {
                        1 -> {
                            // Cell 1 spans pp6 to pp7 horizontally, between the y 237 and y 523
                            // rows; each later cell shifts one anchor column right.
                            croppedResult = separateSubImage.cropPartThree_1Image(
                                mat, pp6, pp7, pp16, pp15)
                        }
                        2 -> {
                            croppedResult = separateSubImage.cropPartThree_2Image(
                                mat, pp7, pp8, pp17, pp16)
                        }
                        3 -> {
                            croppedResult = separateSubImage.cropPartThree_3Image(
                                mat, pp8, pp9, pp18, pp17)
                        }
                        4 -> {
                            croppedResult = separateSubImage.cropPartThree_4Image(
                                mat, pp9, pp10, pp19, pp18)
                        }
                        5 -> {
                            croppedResult = separateSubImage.cropPartThree_5Image(
                                mat, pp10, pp11, pp20, pp19)
                        }
                        6 -> {
                            // As with part two's last block, the rightmost cell has only its
                            // left-edge anchors pp11 and pp20.
                            croppedResult = separateSubImage.cropPartThree_6Image(
                                mat, pp11, pp20)
                        }
                        else -> {
                            continue
                        }
                    }

                    val warpedImage = croppedResult.warpedImage
                    val warpedMatrix = croppedResult.transformMatrix
                    GradeUtilsQMHorizon2025.matToBitmap(warpedImage)

                    // subCodePart3 - 1 is the zero-based question index into the part-three key.
                    val correctAnswerPartThree = processAnswerPartThreeImage.processAnswerPartThreeImage(
                        warpedImage, warpedMatrix, correctPartThreeAnswers,
                        subCodePart3 - 1, scorePerOnePart3
                    )

                    correctPart3 += correctAnswerPartThree.correct
                    correctAnswerPart3 += correctAnswerPartThree.score
                    // Each cell's text becomes one segment of resultTextP3, joined with "; ".
                    resultMessagePerCodePart3_list.add(correctAnswerPartThree.resultText)
                    questionAnswerList.addAll(correctAnswerPartThree.questionAnswerList)
                    questionSelectedAnswerList.addAll(correctAnswerPartThree.questionSelectedAnswerList)
                    transformedPointsAll.addAll(
                        transformPointsToLargeImage.transformPointsToLargeImage(
                            correctAnswerPartThree.transformedPoints, offsetPoint
                        )
                    )
                }
            }

            // Totals and question counts are passed even for parts whose key was empty; those
            // parts then show zero counts and scores.
            val largeResultImage = drawPointOnLargeImage.drawPointOnLargeImage(
                mat, transformedPointsAll,
                correctPart1, correctAnswerPart1, numberOfQuestionPart1,
                correctAnswerPerCodePart2_list, correctAnswerPart2, numberOfQuestionPart2,
                correctPart3, correctAnswerPart3, numberOfQuestionPart3)
            // This converted bitmap becomes processedImage in the result.
            val resultBitmap = GradeUtilsQMHorizon2025.matToBitmap(largeResultImage)

            val checkForm = CheckForm()
            // Part sizes come from the quiz's form string and the three configured counts.
            val formInfo = checkForm.checkFormInfo(quiz.form,
                numberOfQuestionPart1, numberOfQuestionPart2, numberOfQuestionPart3)
            val questionPartOne = formInfo.questionP1s
            val questionPartTwo = formInfo.questionP2s
            val questionPartThree = formInfo.questionP3s
            // Without part-two questions, both lists stay in processing order: part-one block,
            // part-two blocks, then part-three cells.
            if (questionPartTwo > 0) {
                // Arrange the answers based on question number in ascending order.
                questionAnswerList = ArrangeQuestionAnswer()
                    .arrangeQuestionAnswerAsc(
                        ArrayList(questionAnswerList),
                        questionPartOne,
                        questionPartTwo,
                        questionPartThree
                    )
                // Each arrange call receives a fresh ArrayList copy of the accumulated list, and
                // its return value replaces the var.
                questionSelectedAnswerList = ArrangeQuestionAnswer()
                    .arrangeQuestionSelectedAnswerAsc(
                        ArrayList(questionSelectedAnswerList),
                        questionPartOne,
                        questionPartTwo,
                        questionPartThree
                    )
            }

            // Scores are the summed doubles; correctP2 keeps per-block strings, for example
            // "3/4,4/4" for two blocks.
            val result = AnswerSheetResult(
                processedImage = resultBitmap,
                quizCodeText = quizCode,
                studentCodeText = studentCode,

                scoreP1 = correctAnswerPart1,
                correctP1 = correctPart1.toString(),
                correctP2 = correctAnswerPerCodePart2_list.joinToString(","),
                scoreP2 = correctAnswerPart2,
                scoreP3 = correctAnswerPart3,
                correctP3 = correctPart3.toString(),
                resultTextP3 = resultMessagePerCodePart3_list.joinToString("; "),

                quizQuestionAnswerList = questionAnswerList,
                quizQuestionSelectedAnswerList = questionSelectedAnswerList
            )

            return result
        }
        return null
    }
}
