/*
 * A student's result for a quiz and key code, with correctness and chosen answers per question.
 */
package com.example.chamtn2025cs.model

data class QuestionAnswer(
    val quizId: String,
    val keyCode: String,
    val fileNameStudent: String?,
    val score: String?,
    val stdCode: String,
    val questionAnswer: ArrayList<Answer>,
    val questionSelectedAnswer: ArrayList<SelectedAnswer>
)
