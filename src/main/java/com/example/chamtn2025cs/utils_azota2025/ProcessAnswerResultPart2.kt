/*
 * Holds the outputs of one grading step: the processed image, a correct count, a score, marker
 * points, and the answer and selected-answer lists.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart2(
    val processedImage: Mat,
    val correct1: Int,
    val score1: Double,
    val transformedPoints : List<CirclePoint>,
    val questionAnswerList : List<Answer>,
    val questionSelectedAnswerList : List<SelectedAnswer>
)
