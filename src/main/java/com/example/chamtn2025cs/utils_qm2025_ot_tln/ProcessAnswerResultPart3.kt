/*
 * Carries the output of grading one part-three image: the annotated Mat, a text summary, the
 * correct count, the score, the circle points and both answer lists.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart3(
    val processedImage: Mat,
    val resultText: String,
    val correct: Int,
    val score: Double,
    val transformedPoints: List<CirclePoint>,
    val questionAnswerList : List<Answer>,
    val questionSelectedAnswerList : List<SelectedAnswer>
)
