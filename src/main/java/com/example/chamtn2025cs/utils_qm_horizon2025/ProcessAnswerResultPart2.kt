/*
 * Result type returned by processAnswerPartTwoImage.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

/**
 * correct1 counts correct rows, score1 is its table score, transformedPoints are source-image
 * markers.
 */
data class ProcessAnswerResultPart2(
    val processedImage: Mat,
    val correct1: Int,
    val score1: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,

    val questionSelectedAnswerList: List<SelectedAnswer>
)
