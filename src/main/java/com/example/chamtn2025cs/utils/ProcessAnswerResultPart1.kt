/*
 * Holds an OpenCV image together with one correct count, one score, a list of circle points, and
 * lists of answers and selected answers.
 */
package com.example.chamtn2025cs.utils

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
