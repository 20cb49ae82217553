/*
 * Carries one block's grading outcome: the image, the correct count and score, the marker points,
 * and the per-question correctness and selected-choice lists.
 */
package com.example.chamtn2025cs.utils_azota2025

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
