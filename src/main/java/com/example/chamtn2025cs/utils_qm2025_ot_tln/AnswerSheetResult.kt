package com.example.chamtn2025cs.utils_qm2025_ot_tln

import android.graphics.Bitmap
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer

/**
 * Holds the results after scanning the answer sheet.
 *
 * This class bundles the extracted codes, processed image, individual score parts,
 * and detailed answer lists for further processing or display.
 */
data class AnswerSheetResult(
    val quizCodeText: String, // Extracted quiz code from the answer sheet.
    val studentCodeText: String, // Extracted student ID from the answer sheet.
    val processedImage: Bitmap, // Bitmap of the processed/cropped answer sheet image.
    val correctP1: String, // Correct-count text for section P1.
    val scoreP1: Double, // Score for section P1.
    val correctP2: String, // Correct-count text for section P2.
    val scoreP2: Double, // Score for section P2.
    val correctP3: String, // Correct-count text for section P3.
    val scoreP3: Double, // Score for section P3.
    val resultTextP3: String, // Result text for section P3.
    val quizQuestionAnswerList: MutableList<Answer>, // List of answers.
    val quizQuestionSelectedAnswerList: MutableList<SelectedAnswer> // List containing selected answer details.
)
