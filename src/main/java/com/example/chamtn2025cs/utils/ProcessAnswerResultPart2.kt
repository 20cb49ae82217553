/*
 * Holds an OpenCV image, two separate correct counts with two matching scores, a list of circle
 * points, and the answer and selected-answer lists.
 */
package com.example.chamtn2025cs.utils

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart2(
    val processedImage: Mat,
    val correct1: Int,
    val correct2: Int,
    val score1: Double,
    val score2: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>
)
