/*
 * Carries part-two grading output: the processed image, correct1 and score1 values, circle
 * markers, and per-question correctness and selected-answer lists.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart2(
    val processedImage: Mat,
    val correct1: Int,
    val score1: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>,
)
