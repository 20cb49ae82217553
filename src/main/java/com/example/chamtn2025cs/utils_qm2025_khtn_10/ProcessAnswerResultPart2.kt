/*
 * Bundles the outcome of one grading pass: the processed image, the correct count and score,
 * marker points, and the lists of answers and selected answers.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart2(
    val processedImage: Mat,
    val correct1: Int,
    val score1: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>
)
