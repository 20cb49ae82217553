/*
 * Carries the outcome of a single-count grading pass: processed image, correct count, score,
 * marker points, expected answers and selected answers.
 */
package com.example.chamtn2025cs.utils_qm2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart1(
    val processedImage: Mat,
    val correct: Int,
    val score: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>
)
