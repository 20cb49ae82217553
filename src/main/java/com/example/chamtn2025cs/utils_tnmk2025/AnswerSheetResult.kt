/*
 * Carries one sheet's outcome as read-only values: quiz and student code text, the processed
 * bitmap, correct-answer strings and scores for three parts, extra text for part three, and the
 * answer lists.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import android.graphics.Bitmap
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer

data class AnswerSheetResult(
    val quizCodeText: String,
    val studentCodeText: String,
    val processedImage: Bitmap,
    val correctP1: String,
    val scoreP1: Double,
    val correctP2: String,
    val scoreP2: Double,
    val correctP3: String,
    val scoreP3: Double,
    val resultTextP3: String,
    val quizQuestionAnswerList: List<Answer>,
    val quizQuestionSelectedAnswerList: List<SelectedAnswer>
)
