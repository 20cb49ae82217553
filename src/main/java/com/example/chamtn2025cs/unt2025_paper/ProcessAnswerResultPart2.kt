/*
 * Holds a part-two grading result: separate correct counts and scores for two questions, plus
 * marker points and per-row answer lists.
 */
package com.example.chamtn2025cs.unt2025_paper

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
    val questionSelectedAnswerList: List<SelectedAnswer>) {
}
