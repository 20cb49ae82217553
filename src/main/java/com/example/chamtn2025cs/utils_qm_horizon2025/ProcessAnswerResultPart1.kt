/*
 * Holds the outcome of one grading pass as a single immutable value.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

/**
 * correct counts right answers; transformedPoints are colored marker positions.
 */
data class ProcessAnswerResultPart1(
    val processedImage: Mat,
    val correct: Int,
    val score: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList: List<Answer>,

    val questionSelectedAnswerList: List<SelectedAnswer>
)
