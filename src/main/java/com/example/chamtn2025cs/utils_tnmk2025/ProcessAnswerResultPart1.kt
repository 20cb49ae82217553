/*
 * Bundles one grading pass: the image Mat, a correct count, a Double score, circle points, and the
 * answer and selected-answer lists.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

data class ProcessAnswerResultPart1(val processedImage: Mat,val correct: Int, val score:Double, val transformedPoints:List<CirclePoint>, val  questionAnswerList: List<Answer>, val questionSelectedAnswerList: List<SelectedAnswer>)
