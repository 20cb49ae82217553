package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

/**
 * Result class for answer processing
 *
 * @property processedImage Processed image as a Mat
 * @property resultText String representation of selected answers
 * @property correct Number of correct answers
 * @property score Calculated score based on correct answers
 * @property transformedPoints List of CirclePoint objects representing marked answers
 * @property questionAnswerList List of correct answers as model.Answer objects.
 * @property questionSelectedAnswerList List of selected answers as model.SelectedAnswer objects.
 */
data class ProcessAnswerResultPart3(
    val processedImage: Mat,
    val resultText: String,
    val correct: Int,
    val score: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>
)
