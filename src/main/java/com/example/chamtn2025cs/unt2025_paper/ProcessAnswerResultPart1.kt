/*
 * Holds one part-one grading result: the image, its correct count and score, marker points, and
 * per-question answer lists.
 */
package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart1(
    val processedImage: Mat,
    val correct: Int,
    val score: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>) {
}
