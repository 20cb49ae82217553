/*
 * Carries the quiz code and student code as text, the processed bitmap, three correct-answer
 * strings each paired with a score, a separate part-three result text, and lists of answers and
 * selected answers.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import android.graphics.Bitmap

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer

data class AnswerSheetResult(
    val quizCodeText: String,
    val studentCodeText: String,
    val processedImage: Bitmap,
    val correctP1: String, val scoreP1: Double,       // Phần I ("2468")
    val correctP2: String, val scoreP2: Double,       // Phần II ("Đ S S Đ")
    val correctP3: String,val scoreP3: Double,        // Phần III ("5,7")
    val resultTextP3: String,
    val quizQuestionAnswerList: List<Answer>,
    val quizQuestionSelectedAnswerList: List<SelectedAnswer>

    )
