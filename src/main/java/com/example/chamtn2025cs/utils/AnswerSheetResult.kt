/*
 * Groups one graded answer sheet: the quiz and student code texts, the processed image, and a
 * correct-answer string and score for each of three parts.
 */
package com.example.chamtn2025cs.utils

import android.graphics.Bitmap
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer

/**
 * Only part 3 has an extra result text, and the two lists keep the answer key next to the selected
 * answers.
 */
data class AnswerSheetResult(
    val quizCodeText: String,
    val studentCodeText: String,
    val processedImage: Bitmap,

    // Answer results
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
