/*
 * Same shape as the part-1 result, but with two correct counts and two scores beside the image,
 * marker points and answer lists.
 */
package com.example.chamtn2025cs.utils_qm2025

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
