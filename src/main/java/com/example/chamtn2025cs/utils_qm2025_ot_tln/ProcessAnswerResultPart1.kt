/*
 * Holds the outcome of grading part one: the processed image, the count of correct questions with
 * its score, circle markers, and per-question correctness and selection lists.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart1(
    val processedImage: Mat,// ảnh đã xử lý
    val correct: Int,       // số câu đúng
    val score: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>,
)
