/*
 * Grades one scanned answer sheet, held as an OpenCV Mat, against the bound Quiz and returns an
 * AnswerSheetResult, or null when the sheet cannot be matched to a form. matProcess crops fixed
 * regions through SeparateSubImage and reads the quiz code, plus the student code when the quiz
 * has one. The quiz code selects a form code from KeyCodeDB, and each part's answer keys are then
 * fetched from ScoreDB. Each section of each part goes to its own processor, and the counts,
 * scores, answer lists and circle points are added to running totals. The circle points are
 * shifted into full-sheet coordinates, drawn onto the sheet, and returned with the totals.
 */
package com.example.chamtn2025cs.utils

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
import kotlin.math.min
import org.opencv.core.Mat

/**
 * The Context is used only to get the ScoreDB and KeyCodeDB instances. The Quiz supplies the id,
 * the per-part question counts, the per-part score values, the student-code flag and the form used
 * during grading.
 */
class MatHandler(private val context: Context, private val quiz: Quiz) {
    /**
     * Returns null only when no non-empty form code is found for the quiz code read from the
     * sheet. Otherwise it returns scores and per-question lists for every part whose keys are
     * stored. All helpers are created fresh on each call, so no state carries over from one sheet
     * to the next.
     */
    fun matProcess(mat: Mat): AnswerSheetResult? {
        val separateSubImage = SeparateSubImage()
        val processQuizCodeImage = ProcessQuizCodeImage()
        val processStudentCodeImage = ProcessStudentCodeImage()
        val processAnswerPartOneImage = ProcessAnswerPartOneImage()
        val processAnswerPartTwoImage = ProcessAnswerPartTwoImage()
        val processAnswerPartThreeImage = ProcessAnswerPartThreeImage()
        val transformPointsToLargeImage = TransformPointsToLargeImage()
        val drawPointOnLargeImage = DrawPointOnLargeImage()
        // This database holds the answer keys for each part, fetched later with the form code
        // found through KeyCodeDB.
        val DATABASE = ScoreDB.getInstance(context)

        val quizID = quiz.id
        GradeUtils.matToBitmap(mat)
        // Compared with 1 below; any other value means the student code region is not read.
        val hasStdCode = quiz.hasStdCode

        val numberOfQuestionPart1 = quiz.numberOfQuestionPart1
        // Part one is printed in blocks of ten questions, and each block is cropped and graded
        // separately.
        val numberOfQuestionPart1LimitPerSection = 10
        // Ceiling division that gives the number of blocks: 25 questions gives (24 / 10) + 1 = 3.
        // With 0 questions, Kotlin's truncating division gives (-1 / 10) + 1 = 1, so one block is
        // still visited with a question count of 0.
        val partOnePageNumber = (numberOfQuestionPart1 - 1) / numberOfQuestionPart1LimitPerSection + 1
        val numberOfQuestionPart2 = quiz.numberOfQuestionPart2
        val numberOfQuestionPart2LimitPerSection = 8
        // numberOfQuestionPart2 is divided by 4 below to get whole questions, so a block of 8
        // holds two four-item questions. For example, 12 items gives (11 / 8) + 1 = 2 blocks.
        val partTwoPageNumber = (numberOfQuestionPart2 - 1) / numberOfQuestionPart2LimitPerSection + 1
        // Part three has one cropped region per question, so this count drives its loop directly.
        val numberOfQuestionPart3 = quiz.numberOfQuestionPart3

        val scorePerOnePart1 = quiz.scorePerOnePart1
        val scorePerOnePart21 = quiz.scorePerOnePart21
        val scorePerOnePart22 = quiz.scorePerOnePart22
        val scorePerOnePart23 = quiz.scorePerOnePart23
        val scorePerOnePart24 = quiz.scorePerOnePart24
        // Keys 1 to 4 are paired with the four configured part-two score values. The map is passed
        // unchanged to every part-two section processor.
        val scorePerPart2 = mapOf(
            1 to scorePerOnePart21,
            2 to scorePerOnePart22,
            3 to scorePerOnePart23,
            4 to scorePerOnePart24)
        val scorePerOnePart3 = quiz.scorePerOnePart3

        // Holds one "correct/4" string per part-two question, in block order; the strings are
        // joined with commas in the result.
        val partTwoResults = mutableListOf<String>()
        // Holds one result text per part-three question; the texts are joined with "; " in the
        // result.
        val partThreeResults = mutableListOf<String>()
        // Collects every detected circle from all regions, already shifted into full-sheet
        // coordinates, so they can be drawn on the sheet in one pass at the end.
        val listQuestionNumberCirclePoint = mutableListOf<CirclePoint>()
        // Declared var because both lists may be replaced by reordered copies before returning.
        var listQuestionAnswer = mutableListOf<Answer>()
        var listQuestionSelectedAnswer = mutableListOf<SelectedAnswer>()

        // Crop the quiz code image
        val quizCodeImage = separateSubImage.cropQuizCodeImage(mat).croppedImage
        // topLefPoint is where the cropped region sits inside the full sheet; it is needed to move
        // the region's points back onto mat.
        val quizCodeImageRect = separateSubImage.cropQuizCodeImage(mat).topLefPoint
        GradeUtils.matToBitmap(quizCodeImage)

        // Get QuizCode result and its points from the cropped image
        val resultQuizCode = processQuizCodeImage.processQuizCodeImage(quizCodeImage)
        // This code, decoded from the bubbles, is what selects the form code below.
        val quizCode = resultQuizCode.result
        // The processor returns points relative to the crop; the region's top-left offset places
        // them on the full sheet.
        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
            resultQuizCode.transformedPoints, quizCodeImageRect))


        // Crop the student code image and get its points if it exists
        val studentCodeImage = separateSubImage.cropStudentCodeImage(mat).croppedImage
        // The student code region is cropped whether or not it is read; its offset is used only
        // inside the branch below.
        val studentCodeImageRect = separateSubImage.cropStudentCodeImage(mat).topLefPoint

        // Stays an empty string when the quiz has no student code.
        var studentCode = ""
        if (hasStdCode == 1) {
            GradeUtils.matToBitmap(studentCodeImage)
            // Get StudentCode result and its points from the cropped image
            val resultStudentCode = processStudentCodeImage.processStudentCodeImage(studentCodeImage)
            studentCode = resultStudentCode.result
            listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                resultStudentCode.transformedPoints, studentCodeImageRect))
        }

        // Get key code from database
        val keyCodeDB = KeyCodeDB.getInstance(context)
        // The form code is looked up by quiz id together with the code read from the sheet, so a
        // misread quiz code gives no match.
        val formCode = keyCodeDB.getKeyByCode(quizID, quizCode)

        // Check if formCode is null or empty
        if (formCode.isNullOrEmpty()) {
            // Without a form code no keys can be fetched, so the sheet is abandoned before any
            // part is graded or drawn.
            return null
        }

        // Initialize scores and counts
        var correctCountPartOne = 0
        var scorePartOne = 0.0
        var scorePartTwo = 0.0
        var correctCountPartThree = 0
        var scorePartThree = 0.0

        // Answer keys of each part
        var keySetPartOne: MutableList<KeyP1>?
        var keySetPartTwo: MutableList<KeyP2>?
        var keySetPartThree: MutableList<KeyP3>?

        // Process Part 1 of the quiz
        if (formCode.isNullOrEmpty()) {
            return null
        }
        else {
            // Keys are fetched per part, using the part number (1, 2 or 3) and the row type for
            // that part.
            keySetPartOne = DATABASE.getKey(quizID, formCode, 1, KeyP1::class.java)
        }

        // Process each section of the first part of the quiz
        if (!keySetPartOne.isNullOrEmpty()) {
            // The block index picks a fixed crop region. Blocks past 4 (more than 40 questions)
            // match no branch of the when and are not graded.
            for (i in 1..partOnePageNumber) {
                when(i) {
                    1 -> {
                        // The number of questions in this block is the smaller of 10 and the
                        // questions not yet covered. For 25 questions, this block has 10.
                        val actualNumberPageOfQuestionPartOne = min(numberOfQuestionPart1LimitPerSection, numberOfQuestionPart1 - 0)
                        val partOneImage = separateSubImage.cropPartOne_1_10Image(mat).croppedImage
                        val partOneImageRect = separateSubImage.cropPartOne_1_10Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partOneImage)

                        // Get PartOne result and points from the cropped image
                        val partOneFirstResult = processAnswerPartOneImage.processAnswerPartOneImage(
                            partOneImage, keySetPartOne, 0, actualNumberPageOfQuestionPartOne, scorePerOnePart1)
                        // Each block's results are added to the running totals and shared lists in
                        // block order. As a result, part one's answers appear in the lists block
                        // by block.
                        correctCountPartOne += partOneFirstResult.correct
                        scorePartOne += partOneFirstResult.score
                        listQuestionAnswer.addAll(partOneFirstResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partOneFirstResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partOneFirstResult.transformedPoints, partOneImageRect))
                    }
                    2 -> {
                        // The 10 passed to the processor below is the number of questions before
                        // this block, the same value subtracted here. For 25 questions, this gives
                        // min(10, 15) = 10.
                        val actualNumberPageOfQuestionPartOne = min(numberOfQuestionPart1LimitPerSection, numberOfQuestionPart1 - numberOfQuestionPart1LimitPerSection)
                        val partOneImage = separateSubImage.cropPartOne_11_20Image(mat).croppedImage
                        val partOneImageRect = separateSubImage.cropPartOne_11_20Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partOneImage)

                        // Get PartOne result and points from the cropped image
                        val partOneSecondResult = processAnswerPartOneImage.processAnswerPartOneImage(
                            partOneImage, keySetPartOne, 10, actualNumberPageOfQuestionPartOne, scorePerOnePart1)
                        correctCountPartOne += partOneSecondResult.correct
                        scorePartOne += partOneSecondResult.score
                        listQuestionAnswer.addAll(partOneSecondResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partOneSecondResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partOneSecondResult.transformedPoints, partOneImageRect))
                    }
                    3 -> {
                        // For 25 questions, this gives min(10, 25 - 20) = 5, so the third block is
                        // graded for five questions.
                        val actualNumberPageOfQuestionPartOne = min(numberOfQuestionPart1LimitPerSection, numberOfQuestionPart1 - 2 * numberOfQuestionPart1LimitPerSection)
                        val partOneImage = separateSubImage.cropPartOne_21_30Image(mat).croppedImage
                        val partOneImageRect = separateSubImage.cropPartOne_21_30Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partOneImage)

                        // Get PartOne result and points from the cropped image
                        val partOneThirdResult = processAnswerPartOneImage.processAnswerPartOneImage(
                            partOneImage, keySetPartOne, 20, actualNumberPageOfQuestionPartOne, scorePerOnePart1)
                        correctCountPartOne += partOneThirdResult.correct
                        scorePartOne += partOneThirdResult.score
                        listQuestionAnswer.addAll(partOneThirdResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partOneThirdResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partOneThirdResult.transformedPoints, partOneImageRect))
                    }
                    4 -> {
                        // Reached only with more than 30 questions; for 40 questions, this gives
                        // min(10, 40 - 30) = 10.
                        val actualNumberPageOfQuestionPartOne = min(numberOfQuestionPart1LimitPerSection, numberOfQuestionPart1 - 3 * numberOfQuestionPart1LimitPerSection)
                        val partOneImage = separateSubImage.cropPartOne_31_40Image(mat).croppedImage
                        val partOneImageRect = separateSubImage.cropPartOne_31_40Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partOneImage)

                        // Get PartOne result and points from the cropped image
                        val partOneFourthResult = processAnswerPartOneImage.processAnswerPartOneImage(
                            partOneImage, keySetPartOne, 30, actualNumberPageOfQuestionPartOne, scorePerOnePart1)
                        correctCountPartOne += partOneFourthResult.correct
                        scorePartOne += partOneFourthResult.score
                        listQuestionAnswer.addAll(partOneFourthResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partOneFourthResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partOneFourthResult.transformedPoints, partOneImageRect))
                    }
                }
            }
        }

        // Get key set for part two from the database

        // Check if formCode is null or empty
        if (formCode.isNullOrEmpty()) {
            return null
        }
        else {
            keySetPartTwo = DATABASE.getKey(quizID, formCode, 2, KeyP2::class.java)
        }

        // Process each section of the second part of the quiz (two questions of four items per section)
        if (!keySetPartTwo.isNullOrEmpty()) {
            // Each block covers two questions in fixed regions. More than 4 blocks (over 32 items)
            // fall outside the when.
            for (i in 1..partTwoPageNumber) {
                when(i) {
                    1 -> {
                        // numberOfQuestionPart2 / 4 gives whole questions, capped at 2 per block.
                        // For 12 items there are 3 questions, so this block has min(2, 3) = 2.
                        val actualNumberPageOfQuestionPartTwo = min(2, numberOfQuestionPart2 / 4 - 0)
                        val partTwoImage = separateSubImage.cropPartTwo_1_2Image(mat).croppedImage
                        val partTwoImageRect = separateSubImage.cropPartTwo_1_2Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partTwoImage)

                        // Get PartTwo result and points from the cropped image
                        val partTwoFirstResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            partTwoImage, keySetPartTwo, 0, actualNumberPageOfQuestionPartTwo, scorePerPart2)
                        // When a block holds only one question, only correct1 and score1 are used,
                        // so that block adds a single result string.
                        if (actualNumberPageOfQuestionPartTwo == 2) {
                            partTwoResults.add("${partTwoFirstResult.correct1}/4")
                            partTwoResults.add("${partTwoFirstResult.correct2}/4")
                            scorePartTwo += partTwoFirstResult.score1
                            scorePartTwo += partTwoFirstResult.score2 //Cộng 2 số điểm
                        } else {
                            partTwoResults.add("${partTwoFirstResult.correct1}/4")
                            scorePartTwo += partTwoFirstResult.score1
                        }
                        listQuestionAnswer.addAll(partTwoFirstResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partTwoFirstResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partTwoFirstResult.transformedPoints, partTwoImageRect))
                    }
                    2 -> {
                        // For 12 items this is min(2, 3 - 2) = 1, so only the first question's
                        // result is recorded. The 2 passed below counts the questions in earlier
                        // blocks.
                        val actualNumberPageOfQuestionPartTwo = min(2, numberOfQuestionPart2 / 4 - 2)
                        val partTwoImage = separateSubImage.cropPartTwo_3_4Image(mat).croppedImage
                        val partTwoImageRect = separateSubImage.cropPartTwo_3_4Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partTwoImage)

                        // Get PartTwo result and points from the cropped image
                        val partTwoSecondResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            partTwoImage, keySetPartTwo, 2, actualNumberPageOfQuestionPartTwo, scorePerPart2)
                        if (actualNumberPageOfQuestionPartTwo == 2) {
                            partTwoResults.add("${partTwoSecondResult.correct1}/4")
                            partTwoResults.add("${partTwoSecondResult.correct2}/4")
                            scorePartTwo += partTwoSecondResult.score1
                            scorePartTwo += partTwoSecondResult.score2 //Cộng 2 số điểm
                        } else {
                            partTwoResults.add("${partTwoSecondResult.correct1}/4")
                            scorePartTwo += partTwoSecondResult.score1
                        }
                        listQuestionAnswer.addAll(partTwoSecondResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partTwoSecondResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partTwoSecondResult.transformedPoints, partTwoImageRect))
                    }
                    3 -> {
                        // Covers the fifth and sixth questions and is reached only with more than
                        // 16 items; 20 items gives min(2, 5 - 4) = 1.
                        val actualNumberPageOfQuestionPartTwo = min(2, numberOfQuestionPart2 / 4 - 4)
                        val partTwoImage = separateSubImage.cropPartTwo_5_6Image(mat).croppedImage
                        val partTwoImageRect = separateSubImage.cropPartTwo_5_6Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partTwoImage)

                        // Get PartTwo result and points from the cropped image
                        val partTwoThirdResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            partTwoImage, keySetPartTwo, 4, actualNumberPageOfQuestionPartTwo, scorePerPart2)
                        if (actualNumberPageOfQuestionPartTwo == 2) {
                            partTwoResults.add("${partTwoThirdResult.correct1}/4")
                            partTwoResults.add("${partTwoThirdResult.correct2}/4")
                            scorePartTwo += partTwoThirdResult.score1
                            scorePartTwo += partTwoThirdResult.score2 //Cộng 2 số điểm
                        } else {
                            partTwoResults.add("${partTwoThirdResult.correct1}/4")
                            scorePartTwo += partTwoThirdResult.score1
                        }
                        listQuestionAnswer.addAll(partTwoThirdResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partTwoThirdResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partTwoThirdResult.transformedPoints, partTwoImageRect))
                    }
                    4 -> {
                        // Reached only with more than 24 items; 32 items gives min(2, 8 - 6) = 2.
                        val actualNumberPageOfQuestionPartTwo = min(2, numberOfQuestionPart2 / 4 - 6)
                        val partTwoImage = separateSubImage.cropPartTwo_7_8Image(mat).croppedImage
                        val partTwoImageRect = separateSubImage.cropPartTwo_7_8Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partTwoImage)

                        // Get PartTwo result and points from the cropped image
                        val partTwoFourthResult = processAnswerPartTwoImage.processAnswerPartTwoImage(
                            partTwoImage, keySetPartTwo, 6, actualNumberPageOfQuestionPartTwo, scorePerPart2)
                        if (actualNumberPageOfQuestionPartTwo == 2) {
                            partTwoResults.add("${partTwoFourthResult.correct1}/4")
                            partTwoResults.add("${partTwoFourthResult.correct2}/4")
                            scorePartTwo += partTwoFourthResult.score1
                            scorePartTwo += partTwoFourthResult.score2 //Cộng 2 số điểm
                        } else {
                            partTwoResults.add("${partTwoFourthResult.correct1}/4")
                            scorePartTwo += partTwoFourthResult.score1
                        }
                        listQuestionAnswer.addAll(partTwoFourthResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partTwoFourthResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partTwoFourthResult.transformedPoints, partTwoImageRect))
                    }
                }
            }
        }
        else {
            scorePartTwo = 0.0
        }


        // Get key set for part three from the database

        // Check if formCode is null or empty
        if (formCode.isNullOrEmpty()) {
            return null
        }
        else {
            // Part three's keys are fetched with part number 3.
            keySetPartThree = DATABASE.getKey(quizID, formCode, 3, KeyP3::class.java)
        }

        // Process each section of the third part of the quiz
        if (!keySetPartThree.isNullOrEmpty()) {
            // Runs once per question, each with its own crop. Zero questions runs nothing, and
            // questions beyond 6 match no branch.
            for (i in 1..numberOfQuestionPart3) {
                when(i) {
                    1 -> {
                        val partThreeImage = separateSubImage.cropPartThree_1Image(mat).croppedImage
                        val partThreeImageRect = separateSubImage.cropPartThree_1Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partThreeImage)

                        // Get PartThree result and its points from the cropped image
                        val partThreeFirstResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            partThreeImage, keySetPartThree, 0, scorePerOnePart3)
                        correctCountPartThree += partThreeFirstResult.correct
                        scorePartThree += partThreeFirstResult.score
                        // Unlike parts one and two, part three's processor supplies its own
                        // display text, which is appended once per question.
                        partThreeResults.add(partThreeFirstResult.resultText)
                        listQuestionAnswer.addAll(partThreeFirstResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partThreeFirstResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partThreeFirstResult.transformedPoints, partThreeImageRect))
                    }
                    2 -> {
                        val partThreeImage = separateSubImage.cropPartThree_2Image(mat).croppedImage
                        val partThreeImageRect = separateSubImage.cropPartThree_2Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partThreeImage)

                        // Get PartThree result and its points from the cropped image
                        val partThreeSecondResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            partThreeImage, keySetPartThree, 1, scorePerOnePart3)
                        correctCountPartThree += partThreeSecondResult.correct
                        scorePartThree += partThreeSecondResult.score
                        partThreeResults.add(partThreeSecondResult.resultText)
                        listQuestionAnswer.addAll(partThreeSecondResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partThreeSecondResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partThreeSecondResult.transformedPoints, partThreeImageRect))
                    }
                    3 -> {
                        val partThreeImage = separateSubImage.cropPartThree_3Image(mat).croppedImage
                        val partThreeImageRect = separateSubImage.cropPartThree_3Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partThreeImage)

                        // Get PartThree result and its points from the cropped image
                        val partThreeThirdResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            partThreeImage, keySetPartThree, 2, scorePerOnePart3)
                        correctCountPartThree += partThreeThirdResult.correct
                        scorePartThree += partThreeThirdResult.score
                        partThreeResults.add(partThreeThirdResult.resultText)
                        listQuestionAnswer.addAll(partThreeThirdResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partThreeThirdResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partThreeThirdResult.transformedPoints, partThreeImageRect))
                    }
                    4 -> {
                        val partThreeImage = separateSubImage.cropPartThree_4Image(mat).croppedImage
                        val partThreeImageRect = separateSubImage.cropPartThree_4Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partThreeImage)

                        // Get PartThree result and its points from the cropped image
                        val partThreeFourthResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            partThreeImage, keySetPartThree, 3, scorePerOnePart3)
                        correctCountPartThree += partThreeFourthResult.correct
                        scorePartThree += partThreeFourthResult.score
                        partThreeResults.add(partThreeFourthResult.resultText)
                        listQuestionAnswer.addAll(partThreeFourthResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partThreeFourthResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partThreeFourthResult.transformedPoints, partThreeImageRect))
                    }
                    5 -> {
                        val partThreeImage = separateSubImage.cropPartThree_5Image(mat).croppedImage
                        val partThreeImageRect = separateSubImage.cropPartThree_5Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partThreeImage)

                        // Get PartThree result and its points from the cropped image
                        val partThreeFifthResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            partThreeImage, keySetPartThree, 4, scorePerOnePart3)
                        correctCountPartThree += partThreeFifthResult.correct
                        scorePartThree += partThreeFifthResult.score
                        partThreeResults.add(partThreeFifthResult.resultText)
                        listQuestionAnswer.addAll(partThreeFifthResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partThreeFifthResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partThreeFifthResult.transformedPoints, partThreeImageRect))
                    }
                    6 -> {
                        val partThreeImage = separateSubImage.cropPartThree_6Image(mat).croppedImage
                        val partThreeImageRect = separateSubImage.cropPartThree_6Image(mat).topLefPoint
                        GradeUtils.matToBitmap(partThreeImage)

                        // Get PartThree result and its points from the cropped image
                        val partThreeSixthResult = processAnswerPartThreeImage.processAnswerPartThreeImage(
                            partThreeImage, keySetPartThree, 5, scorePerOnePart3)
                        correctCountPartThree += partThreeSixthResult.correct
                        scorePartThree += partThreeSixthResult.score
                        partThreeResults.add(partThreeSixthResult.resultText)
                        listQuestionAnswer.addAll(partThreeSixthResult.questionAnswerList)
                        listQuestionSelectedAnswer.addAll(partThreeSixthResult.questionSelectedAnswerList)
                        listQuestionNumberCirclePoint.addAll(transformPointsToLargeImage.transformPointsToLargeImage(
                            partThreeSixthResult.transformedPoints, partThreeImageRect))
                    }
                }
            }
        }
        else {
            scorePartThree = 0.0
        }

        // Draw points on the large image
        val drawnSheetImageMat = drawPointOnLargeImage.drawPointOnLargeImage(
            mat,
            listQuestionNumberCirclePoint,
            correctCountPartOne,
            scorePartOne,
            numberOfQuestionPart1,
            partTwoResults,
            scorePartTwo,
            numberOfQuestionPart2,
            correctCountPartThree,
            scorePartThree,
            numberOfQuestionPart3)
        // The annotated sheet is converted to a Bitmap, and this is the image carried in the
        // result.
        val drawnSheetImage = GradeUtils.matToBitmap(drawnSheetImageMat)

        // Check formInfo that have Part2 and Part3
        val checkForm = CheckForm()
        // The per-part counts used for reordering come from CheckForm, given quiz.form and the
        // configured question counts.
        val formInfo = checkForm.checkFormInfo(quiz.form, numberOfQuestionPart1, numberOfQuestionPart2, numberOfQuestionPart3)
        val questionP1s = formInfo.questionP1s
        val questionP2s = formInfo.questionP2s
        val questionP3s = formInfo.questionP3s

        //Arrange listQuestionAnswer and listQuestionSelectedAnswer in ascending order
        if (questionP2s > 0) {
            // Copies are passed as ArrayLists, and the returned lists replace the accumulated
            // ones.
            listQuestionAnswer = ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(
                ArrayList(listQuestionAnswer),
                questionP1s,
                questionP2s,
                questionP3s
            )
            listQuestionSelectedAnswer =  ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(
                ArrayList(listQuestionSelectedAnswer),
                questionP1s,
                questionP2s,
                questionP3s
            )
        }

        // The correct counts for parts one and three are returned as strings. Part two's
        // per-question results are joined with commas and part three's with "; ". quizCode and
        // studentCode are returned exactly as read from the sheet.
        return AnswerSheetResult(
            quizCode,
            studentCode,
            drawnSheetImage,
            correctCountPartOne.toString(),
            scorePartOne,
            partTwoResults.joinToString(","),
            scorePartTwo,
            correctCountPartThree.toString(),
            scorePartThree,
            partThreeResults.joinToString(separator = "; "),
            listQuestionAnswer,
            listQuestionSelectedAnswer
        )
    }
}
