/*
 * Holds an OpenCV image, a result string, one correct count and score, a list of circle points,
 * and the answer and selected-answer lists.
 */
package com.example.chamtn2025cs.utils

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart3(
    val processedImage: Mat,
    val resultText: String,
    val correct: Int,
    val score: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>
)
