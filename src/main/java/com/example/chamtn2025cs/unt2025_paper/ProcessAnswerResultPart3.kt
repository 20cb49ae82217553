package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Mat

/**
 * Holds one graded sheet: the image, the result string, the correct count and score, the marked
 * bubble points, and the answer key and the selected answers.
 */
data class ProcessAnswerResultPart3(
    val processedImage: Mat, // Ảnh đã xử lý (mat)
    val resultText: String, // Chuỗi kết quả (SBD & mã đề & đáp án)
    val correct: Int, // Số câu đúng
    val score: Double, // Điểm số
    val transformedPoints: List<CirclePoint>, // Danh sách tọa độ CirclePoint đã biến đổi
    val questionAnswerList: List<Answer>,
    val questionSelectedAnswerList: List<SelectedAnswer>
)
