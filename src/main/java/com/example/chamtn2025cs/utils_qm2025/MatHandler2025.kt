/*
 * Grades one photographed answer sheet held in an OpenCV Mat and returns its codes, per-part
 * scores, an annotated image and the answer lists. It first locates fixed reference points on the
 * sheet, then crops each region between those points, namely the quiz code, the student code and
 * the blocks of parts 1, 2 and 3, and hands each crop to its own processor. Every processor's
 * detected circles are mapped back into full-image coordinates and collected for drawing. The quiz
 * code must be read before anything else is graded, because the answer keys in the databases are
 * looked up by quiz id and that code.
 */
package com.example.chamtn2025cs.utils_qm2025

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
 * Holds the quiz whose layout and scoring drive grading, and the Context used to open the key and
 * score databases.
 */
class MatHandler2025(
    private val context: Context,
    private val quiz: Quiz
) {
  /**
   * Returns null when no answer key is stored for the exam code read from the sheet, so nothing is
   * drawn and no totals are produced in that case.
   */
  fun matProcess(mat: Mat): AnswerSheetResult? {
    GradeUtils2025.matToBitmap(mat)

    // KHỞI TẠO CÁC HÀM CẦN DÙNG ============================
    val positionPointsData = PositionPointsData()
    val separateSubImage = SeparateSubImage2025()
    val processQuizCodeImage2025 = ProcessQuizCodeImage2025()
    val processStudentCodeImage2025 = ProcessStudentCodeImage2025()
    val processAnswerPartOneImage2025 = ProcessAnswerPartOneImage2025()
    val processAnswerPartTwoImage2025 = ProcessAnswerPartTwoImage2025()
    val processAnswerPartThreeImage2025 = ProcessAnswerPartThreeImage2025()
    val transformPointsToLargeImage2025 = TransformPointsToLargeImage2025()
    val drawPointOnLargeImage2025 = DrawPointOnLargeImage2025()
    val scoreDB = ScoreDB.getInstance(context)
    val keyCodeDB = KeyCodeDB.getInstance(context)


    // LẤY TỌA ĐỘ ==============
    positionPointsData.convertCoordinateOfPoint(mat, AnchorPoint(1, 0.0, 0.0))
    // The four corner anchors span 0 to 1185 horizontally and 0 to 1671 vertically in the
    // reference layout; k1, k2 and k3 are the corners at (1185,0), (1185,1671) and (0,1671), used
    // as crop corners below.
    val k1 = positionPointsData.convertCoordinateOfPoint(mat, AnchorPoint(2, 1185.0, 0.0))
    val k2 = positionPointsData.convertCoordinateOfPoint(mat, AnchorPoint(3, 1185.0, 1671.0))
    val k3 = positionPointsData.convertCoordinateOfPoint(mat, AnchorPoint(4, 0.0, 1671.0))
    // The w points sit at x 860.3 or 1061.1 and y 107.4 or 491.9 and bound the student-code and
    // quiz-code boxes.
    val w0 = positionPointsData.getCenter(mat, AnchorPoint(5, 860.3, 107.4))
    val w1 = positionPointsData.getCenter(mat, AnchorPoint(6, 860.3, 491.9))
    val w2 = positionPointsData.getCenter(mat, AnchorPoint(7, 1061.1, 107.4))
    val w3 = positionPointsData.getCenter(mat, AnchorPoint(8, 1061.1, 491.9))
    // Each row letter shares one y value (a at 522.6, d at 917.6, e at 1166.8, b at 1671.0), so
    // neighbouring points of two rows form the four corners of a block.
    val a0 = positionPointsData.getCenter(mat, AnchorPoint(9, 0.0, 522.6))
    val a1 = positionPointsData.getCenter(mat, AnchorPoint(10, 296.3, 522.6))
    val a2 = positionPointsData.getCenter(mat, AnchorPoint(11, 592.5, 522.6))
    val a3 = positionPointsData.getCenter(mat, AnchorPoint(12, 1185.0, 522.6))
    val d0 = positionPointsData.getCenter(mat, AnchorPoint(13, 0.0, 917.6))
    val d1 = positionPointsData.getCenter(mat, AnchorPoint(14, 296.3, 917.6))
    val d2 = positionPointsData.getCenter(mat, AnchorPoint(15, 592.5, 917.6))
    val d3 = positionPointsData.getCenter(mat, AnchorPoint(16, 888.8, 917.6))
    val d4 = positionPointsData.getCenter(mat, AnchorPoint(17, 1185.0, 917.6))
    val e0 = positionPointsData.getCenter(mat, AnchorPoint(18, 0.0, 1166.8))
    val e1 = positionPointsData.getCenter(mat, AnchorPoint(19, 296.3, 1166.8))
    val e2 = positionPointsData.getCenter(mat, AnchorPoint(20, 592.5, 1166.8))
    val e3 = positionPointsData.getCenter(mat, AnchorPoint(21, 888.8, 1166.8))
    val e4 = positionPointsData.getCenter(mat, AnchorPoint(22, 1185.0, 1166.8))
    val b0 = positionPointsData.getCenter(mat, AnchorPoint(23, 197.5, 1671.0))
    val b1 = positionPointsData.getCenter(mat, AnchorPoint(24, 395.0, 1671.0))
    val b2 = positionPointsData.getCenter(mat, AnchorPoint(25, 592.5, 1671.0))
    val b3 = positionPointsData.getCenter(mat, AnchorPoint(26, 790.0, 1671.0))
    val b4 = positionPointsData.getCenter(mat, AnchorPoint(27, 987.5, 1671.0))
    val f0 = positionPointsData.getCenter(mat, AnchorPoint(28, 197.5, 1166.8))
    val f1 = positionPointsData.getCenter(mat, AnchorPoint(29, 395.5, 1166.8))
    val f2 = positionPointsData.getCenter(mat, AnchorPoint(30, 790.5, 1166.8))
    val f3 = positionPointsData.getCenter(mat, AnchorPoint(31, 987.5, 1166.8))


    /** CÁC BIẾN CHUNG **/
    val quiz_id = quiz.id
    // Ceiling division gives one block per 10 part-1 questions, e.g. 25 questions give (24)/10+1 =
    // 3 blocks; 0 questions still give 1 block because -1/10 truncates to 0.
    val part1_block = (quiz.numberOfQuestionPart1 - 1) / 10 + 1
    // Each block covers 8 part-2 items, i.e. 2 questions of 4 items each, e.g. 12 items give
    // 11/8+1 = 2 blocks.
    val part2_block = (quiz.numberOfQuestionPart2 - 1) / 8 + 1
    // Part 3 uses one block per question.
    val part3_block = quiz.numberOfQuestionPart3
    val score_part_1 = quiz.scorePerOnePart1
    // Part-2 scores are passed to the processor as a map keyed 1 to 4.
    val score_part_21_map = mapOf(
      1 to quiz.scorePerOnePart21,
      2 to quiz.scorePerOnePart22,
      3 to quiz.scorePerOnePart23,
      4 to quiz.scorePerOnePart24
    )
    val score_part_3 = quiz.scorePerOnePart3

    /** Các BIẾN kết quả */
    var total_score_part_1 = 0.0
    var total_correct_part_1 = 0
    var total_score_part_2 = 0.0
    val total_correct_part_2 = mutableListOf<String>()
    var total_score_part_3 = 0.0
    var total_correct_part_3 = 0
    val total_correct_text_p3 = mutableListOf<String>()
    // Collects every detected circle, already in full-image coordinates, for the final drawing
    // step.
    val total_transformed_points = arrayListOf<CirclePoint>()
    val quiz_question_answers = mutableListOf<Answer>()
    val quiz_question_selected_answers = mutableListOf<SelectedAnswer>()

    // The same zero origin is passed to every transform call below.
    val origin = Point(0.0, 0.0)
    // XỬ LÝ MÃ ĐỀ THI ==================
    val quiz_code_crop = separateSubImage.cropQuizCodeImage2025(mat, w2, k1, a3, w3)
    val quiz_code_img = quiz_code_crop.warpedImage
    val quiz_code_trans_mat = quiz_code_crop.transformMatrix
    GradeUtils2025.matToBitmap(quiz_code_img)
    val quiz_code_result = processQuizCodeImage2025.processQuizCodeImage2025(quiz_code_img, quiz_code_trans_mat)
    val exam_code = quiz_code_result.result
    // lưu tọa độ điểm của mã đề thi
    total_transformed_points.addAll(transformPointsToLargeImage2025.transformPointsToLargeImage(quiz_code_result.transformedPoints, origin))
    // XỬ LÝ MÃ HỌC SINH ==================================
    val student_code_crop = separateSubImage.cropStudentCodeImage2025(mat, w0, w2, w3, w1)
    val student_code_img = student_code_crop.warpedImage
    val student_code_trans_mat = student_code_crop.transformMatrix
    var student_code = ""
    // The student code is read only when hasStdCode is 1; otherwise it stays empty and none of its
    // points are drawn, though the crop is still made.
    if (quiz.hasStdCode == 1) {
      GradeUtils2025.matToBitmap(student_code_img)
      val studentCodeResult = processStudentCodeImage2025.processStudentCodeImage(student_code_img, student_code_trans_mat)
      student_code = studentCodeResult.result
      // lưu các điểm mã sinh viên
      total_transformed_points.addAll(transformPointsToLargeImage2025.transformPointsToLargeImage(studentCodeResult.transformedPoints, origin))
    }
    // LẤY ĐÁP ÁN TỪ MÃ ĐỀ THI ============================
    val key_code = keyCodeDB.getKeyByCode(quiz_id, exam_code)
    if (key_code.isNullOrEmpty()) {
      return null
    }
    // PHẦN 1 =======================================
    val key_p1 = scoreDB.getKey(quiz_id, key_code, 1, KeyP1::class.java)

    // An empty part-1 key skips part 1, leaving its totals at zero and adding no answers.
    if (!key_p1.isNullOrEmpty()) {
      for (i: Int in 1..part1_block) {
        // Cắt ảnh
        val part1_crop = when (i) {
          1 -> separateSubImage.cropPartOne_1_10Image(mat, a0, a1, d1, d0)
          2 -> separateSubImage.cropPartOne_11_20Image(mat, a1, a2, d2, d1)
          3 -> separateSubImage.cropPartOne_21_30Image(mat, a2, w1, d3, d2)
          4 -> separateSubImage.cropPartOne_31_40Image(mat, w1, a3, d4, d3)
          else -> continue
        }
        val part1_img = part1_crop.warpedImage
        val part1_trans_mat = part1_crop.transformMatrix

        GradeUtils2025.matToBitmap(part1_img)
        // For 25 questions, block 3 starts at 20 and 20+10 > 25, so it grades 5 questions.
        val start_index = (i-1) * 10
        val num_question = if (start_index + 10 <= quiz.numberOfQuestionPart1) 10 else (quiz.numberOfQuestionPart1 - start_index)
        val part1Result = processAnswerPartOneImage2025.processAnswerPartOneImage(
          part1_img, part1_trans_mat, key_p1, start_index, num_question, score_part_1
        )

        total_correct_part_1 += part1Result.correct
        total_score_part_1 += part1Result.score
        total_transformed_points.addAll(transformPointsToLargeImage2025.transformPointsToLargeImage(part1Result.transformedPoints, origin))
        quiz_question_answers.addAll(part1Result.questionAnswerList)
        quiz_question_selected_answers.addAll(part1Result.questionSelectedAnswerList)
      }
    }

    // PHẦN 2 ===========================================================
    if (key_code.isNullOrEmpty()) {
      return null
    }
    val key_p2 = scoreDB.getKey(quiz_id, key_code, 2, KeyP2::class.java)
    if (!key_p2.isNullOrEmpty()) {
      for (i: Int in 1..part2_block) {
        val part2_crop = when (i) {
          1 -> {
            separateSubImage.cropPartTwo_1_2Image(mat, d0, d1, e1, e0)
          }

          2 -> {
            separateSubImage.cropPartTwo_3_4Image(mat, d1, d2, e2, e1)
          }

          3 -> {
            separateSubImage.cropPartTwo_5_6Image(mat, d2, d3, e3, e2)
          }

          4 -> {
            separateSubImage.cropPartTwo_7_8Image(mat, d3, d4, e4, e3)
          }

          else -> {
            continue
          }
        }
        val part2_img = part2_crop.warpedImage
        val part2_trans_mat = part2_crop.transformMatrix
        GradeUtils2025.matToBitmap(part2_img)
        // numberOfQuestionPart2/4 is the question count; with 12 items there are 3 questions, and
        // block 2 starts at 2 where 2+2 > 3, so it grades 1 question.
        val question_start_index = (i - 1) * 2
        val check = question_start_index + 2 <= quiz.numberOfQuestionPart2 / 4
        val num_question = if (check) 2 else (quiz.numberOfQuestionPart2 / 4 - question_start_index)
        val part2Result = processAnswerPartTwoImage2025.processAnswerPartTwoImage(
          part2_img, part2_trans_mat, key_p2, question_start_index, num_question, score_part_21_map
        )
        // Each graded question adds one "correct/4" entry, so the list holds one string per part-2
        // question in block order.
        if (num_question == 2) {
          total_correct_part_2.add("${part2Result.correct1}/4")
          total_correct_part_2.add("${part2Result.correct2}/4")
          total_score_part_2 += part2Result.score1
          total_score_part_2 += part2Result.score2
        } else {
          total_correct_part_2.add("${part2Result.correct1}/4")
          total_score_part_2 += part2Result.score1
        }
        total_transformed_points.addAll(transformPointsToLargeImage2025.transformPointsToLargeImage(part2Result.transformedPoints, origin))
        quiz_question_answers.addAll(part2Result.questionAnswerList)
        quiz_question_selected_answers.addAll(part2Result.questionSelectedAnswerList)
      }
    }
    // PHẦN 3 ===========================================================
    if (key_code.isNullOrEmpty()) {
      return null
    }
    val key_p3 = scoreDB.getKey(quiz_id, key_code, 3, KeyP3::class.java)

    if (!key_p3.isNullOrEmpty()) {
      // Six crop regions exist; later blocks are skipped, and i-1 is passed as the question index
      // of the block.
      for (i: Int in 1..part3_block) {
        val part3_crop = when (i) {
          1 -> {
            separateSubImage.cropPartThree_1Image(mat, e0, f0, b0, k3)
          }

          2 -> {
            separateSubImage.cropPartThree_2Image(mat, f0, f1, b1, b0)
          }

          3 -> {
            separateSubImage.cropPartThree_3Image(mat, f1, e2, b2, b1)
          }

          4 -> {
            separateSubImage.cropPartThree_4Image(mat, e2, f2, b3, b2)
          }

          5 -> {
            separateSubImage.cropPartThree_5Image(mat, f2, f3, b4, b3)
          }

          6 -> {
            separateSubImage.cropPartThree_6Image(mat, f3, e4, k2, b4)
          }

          else -> {
            continue
          }
        }
        val part3_img = part3_crop.warpedImage
        val part3_trans_mat = part3_crop.transformMatrix
        GradeUtils2025.matToBitmap(part3_img)


        val part3Result = processAnswerPartThreeImage2025.processAnswerPartThreeImage(
          part3_img, part3_trans_mat, key_p3, (i - 1), score_part_3
        )
        total_correct_part_3 += part3Result.correct
        total_score_part_3 += part3Result.score
        // One result text per part-3 question, later joined with "; ".
        total_correct_text_p3.add(part3Result.resultText)
        total_transformed_points.addAll(transformPointsToLargeImage2025.transformPointsToLargeImage(part3Result.transformedPoints, origin))
        quiz_question_answers.addAll(part3Result.questionAnswerList)
        quiz_question_selected_answers.addAll(part3Result.questionSelectedAnswerList)
      }
    }
    // VẼ LÊN ẢNH CUỐI CÙNG
    val drawnImage =
      GradeUtils2025.matToBitmap(drawPointOnLargeImage2025.drawPointOnLargeImage(
        mat,
        total_transformed_points,
        total_correct_part_1,
        total_score_part_1,
        quiz.numberOfQuestionPart1,
        total_correct_part_2,
        total_score_part_2,
        quiz.numberOfQuestionPart2,
        total_correct_part_3,
        total_score_part_3,
        quiz.numberOfQuestionPart3
      ))
    // Sắp xếp lại câu hỏi nếu có
    val totalP1 = quiz.numberOfQuestionPart1
    val totalP2 = quiz.numberOfQuestionPart2
    val totalP3 = quiz.numberOfQuestionPart3
    // The per-part counts returned for the quiz's form decide whether and how the answer lists are
    // reordered.
    val formInfo = CheckForm().checkFormInfo(quiz.form, totalP1, totalP2, totalP3)
    val questionsP1 = formInfo.questionP1s
    val questionsP2 = formInfo.questionP2s
    val questionsP3 = formInfo.questionP3s

    var questionListToSave: MutableList<Answer> = quiz_question_answers
    var questionSelectedListToSave: MutableList<SelectedAnswer> = quiz_question_selected_answers
    // Reordering happens only when the form has part-2 questions; the arranger receives copies,
    // and otherwise the lists keep crop order.
    if (questionsP2 > 0) {
      val arranger = ArrangeQuestionAnswer()
      questionListToSave = arranger.arrangeQuestionAnswerAsc(
        ArrayList(quiz_question_answers), questionsP1, questionsP2, questionsP3
      )
      questionSelectedListToSave = arranger.arrangeQuestionSelectedAnswerAsc(
        ArrayList(quiz_question_selected_answers), questionsP1, questionsP2, questionsP3
      )
    }

    // Part-2 counts are joined with commas, e.g. "3/4,4/4", while parts 1 and 3 report a single
    // count as text.
    return AnswerSheetResult(
      exam_code,
      student_code,
      drawnImage,
      total_correct_part_1.toString(),
      total_score_part_1,
      total_correct_part_2.joinToString(","),
      total_score_part_2,
      total_correct_part_3.toString(),
      total_score_part_3,
      total_correct_text_p3.joinToString("; "),
      questionListToSave, // Sử dụng danh sách đã sắp xếp lại
      questionSelectedListToSave // Sử dụng danh sách đã sắp xếp lại
    )
  }
}
