package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImageWriteAzota2025 {

    fun processAnswerPartOneImage(
        image: Mat,
        m : Mat?,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double
    ): ProcessAnswerResultPart1 {

        val warpImage = image
        GradeUtilsAzota2025.matToBitmap(warpImage)

        // Bước 5: Lấy ảnh Part 1 cắt ra
        val startX_Crop = 0.07274635439681838 * warpImage.width()
        val endX_Crop = 0.3454485196641626 * warpImage.width()

        // Both vertical margins use the same fraction, so the crop is centred vertically and about
        // 92.3% of the height remains.
        val startY_Crop = warpImage.height() * 0.03847165016212427
        val endY_Crop = warpImage.height() * 0.03847165016212427

        val width_Crop = warpImage.width() - startX_Crop - endX_Crop // Khoảng cách theo chiều ngang
        val height_Crop = warpImage.height() - startY_Crop - endY_Crop // Khoảng cách theo chiều dọc

        val startX = startX_Crop.toInt()
        val startY = startY_Crop.toInt()

        val part1Cropped = warpImage.submat(
            Rect(
                startX,
                startY,
                width_Crop.toInt(),
                height_Crop.toInt()
            )
        )
        // Bước 6: ThresHold Ảnh
        val thresh = GradeUtilsAzota2025.createThresh(part1Cropped)
        GradeUtilsAzota2025.matToBitmap(thresh)

        // Ảnh được chia thành 12 hàng; phần ngang còn lại chia đều cho 3 khoảng giữa các cột
        val squareSize = thresh.height().toDouble() / 12
        // There are twelve rows of squareSize here. Four cells span three equal column steps plus
        // one square, so the last cell ends at the thresholded width.
        val columnWidth = (thresh.width() - squareSize) / 3

        // Bước 8: Lấy map đáp án từ key P1
        val keyMap = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)

        val selectedMap = mutableMapOf<Int, Int?>()
        val answers: MutableList<Answer> = mutableListOf<Answer>()
        val selectedAnswers = mutableListOf<SelectedAnswer>()
        val circles: MutableList<CirclePoint> = mutableListOf<CirclePoint>()

        // Bước 7: Lấy vị trí tương đối từng ô tròn để mapping vào ảnh gốc cho việc kẻ vòng tròn
        var correctCount = 0
        for (i in 0 until numOfQuestions) {

            // Tạo 4 hình chữ nhật
            val squares: MutableList<Rect> = mutableListOf<Rect>()
            for (j in 0 until 4) {
                val square = Rect(
                    (j * columnWidth).toInt(),
                    (0 + i * squareSize).toInt(),
                    squareSize.toInt(),
                    squareSize.toInt()
                )
                squares.add(square)
                val part1ImageWithRect = thresh.clone()
                GradeUtilsAzota2025.matToBitmap(part1ImageWithRect)
                part1ImageWithRect.release()
                println("Dung")
            }
            // Lấy đáp án khách tô
            val selectedIndex = GradeUtilsAzota2025.checkFillQMP1(squares, thresh)

            // A value of -1 or -2 from checkFillQMP1 marks the question wrong with an empty
            // selected answer. It is recorded in selectedMap so the circle pass can add yellow.
            if (selectedIndex == -1 || selectedIndex == -2) {
                selectedMap[i] = selectedIndex
                answers.add(Answer(correct = false, questionNumber = startQuestion + i+ 1))
                selectedAnswers.add(SelectedAnswer(answer = "", questionNumber = startQuestion + i+ 1))

                continue
            } else {
                selectedMap[i] = selectedIndex
                var ansC: Boolean = false
                var ansS: String = selectedIndex.toString()

                // keyMap[i] is null when the key list has no entry at that offset. Such a question
                // is never counted as correct.
                if (keyMap[i] == selectedIndex) {
                    correctCount++
                    ansC = true
                }
                answers.add(Answer(correct = ansC, questionNumber = startQuestion + i+ 1))
                selectedAnswers.add(SelectedAnswer(answer = ansS, questionNumber = startQuestion + i+ 1))

            }
        }

        // Bước 9: Tạo danh sách circles để kẻ vòng tròn lên ảnh
        for (i in 0 until numOfQuestions) {
            for (k in 0 until 4){
                // in ra xanh những phần chọn đúng
                if(selectedMap[i] == k && keyMap[i] == k){
                    // The centre is the crop origin plus the cell centre, in warped-image pixels,
                    // because the inverse perspective step maps from that frame.
                    val cx = (startX + k * columnWidth + squareSize/2).toInt();  val cy = (startY + i * squareSize + squareSize/2).toInt()
                    circles.add(CirclePoint(cx,cy, "Green"))
                } else if (selectedMap[i] == k && keyMap[i] != k) {
                    // A wrong pick is marked red at the correct answer's column. Without a key
                    // entry, nothing is drawn for that question.
                    if(keyMap[i] != null){
                        // chọn sai: in ra đỏ tại vị trí đáp án đúng
                        val cx = (startX + keyMap[i]!! * columnWidth + squareSize/2).toInt();  val cy = (startY + i * squareSize + squareSize/2).toInt()
                        circles.add(CirclePoint(cx,cy, "Red"))}
                }
            }
            // Nếu không chọn đáp án mà đáp án vẫn có
            if (selectedMap[i] ==  -1 || selectedMap[i] == -2){
                if(keyMap[i] != null){
                    // in ra code vàng đáp án đúng chưa chọn
                    val cx = (startX + keyMap[i]!! * columnWidth + squareSize/2).toInt();  val cy = (startY + i * squareSize + squareSize/2).toInt()
                    circles.add(CirclePoint(cx,cy, "Yellow"))}
            }
        }

        //PART1 Answer result
        GradeUtilsAzota2025.matToBitmap(thresh)

        // Tính điểm phần1
        val score = correctCount * scorePerOneP1

        // m must be the invertible forward warp matrix, otherwise the inverse used to place the
        // circles is invalid.
        val correctedCircles = convertCirclePointsToOriginalImageSpace(circles, m)

        println("[INFO] score: ${"%.2f".format(score)}%")

        return ProcessAnswerResultPart1(
            warpImage,
            correctCount,
            score,
            correctedCircles,
            answers,
            selectedAnswers
        )

    }

    private fun convertKeyP1ListToMap(
        keyP1List: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int
    ): Map<Int, Int> {
        val keyMap = mutableMapOf<Int, Int>()
        // Keys are matched by list position: entries are dropped up to startQuestion, and the map
        // is indexed from 0 for each question in this block.
        keyP1List
            .drop(startQuestion)
            .take(numOfQuestions)
            .forEachIndexed { index, q -> keyMap[index] = q.answer }
        return keyMap
    }

    /**
     * Chuyển đổi tập hợp các điểm tròn từ hệ trục tọa độ của ảnh đã cắt/biến đổi phối cảnh
     * về hệ trục tọa độ của ảnh gốc ban đầu trước khi cắt/biến đổi.
     *
     * Quá trình này thực chất là áp dụng phép biến đổi ngược (inverse perspective transform) cho từng điểm.
     *
     * @param originalCircles Danh sách các đối tượng [CirclePoint] cần chuyển đổi.
     *                        Tọa độ của các điểm này phải thuộc hệ trục tọa độ của ảnh đã cắt/biến đổi.
     * @param forwardTransformMatrix Ma trận biến đổi phối cảnh (3x3) được sử dụng để biến đổi từ ảnh gốc
     *                               sang ảnh đã cắt/biến đổi (giống như ma trận `M` trong hàm `warpPerspective`).
     *
     * @return Một danh sách các đối tượng [CirclePoint] mới với tọa độ đã được chuyển đổi
     *         về hệ trục tọa độ của ảnh gốc. Màu sắc của các điểm được giữ nguyên.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        originalCircles: List<CirclePoint>,
        forwardTransformMatrix: Mat?
    ): List<CirclePoint> {

        // 1. Tính toán ma trận biến đổi ngược từ ma trận thuận.
        // Ma trận này sẽ biến đổi các điểm từ hệ trục tọa độ của ảnh đã cắt/biến đổi
        // về hệ trục tọa độ của ảnh gốc.
        val inverseTransformMatrix = Mat()
        // The inverse is computed once and reused for every point. A singular m gives an all-zero
        // result under the default LU method.
        Core.invert(forwardTransformMatrix, inverseTransformMatrix)

        val correctedCircles = mutableListOf<CirclePoint>()

        // 2. Lặp qua từng CirclePoint trong danh sách đầu vào
        for (originalCircle in originalCircles) {
            // Chuyển tọa độ (x, y) của CirclePoint sang đối tượng MatOfPoint2f.
            // Cần một đối tượng MatOfPoint2f chứa ít nhất 1 điểm 2D.
            val sourcePointsMat = MatOfPoint2f(
                Point(originalCircle.x.toDouble(), originalCircle.y.toDouble())
            )

            // Tạo một MatOfPoint2f để lưu trữ kết quả
            val destinationPointsMat = MatOfPoint2f()

            // 3. Áp dụng phép biến đổi phối cảnh ngược
            Core.perspectiveTransform(sourcePointsMat, destinationPointsMat, inverseTransformMatrix)

            // Lấy điểm đã được biến đổi (tọa độ mới trong ảnh gốc)
            val correctedPoint = destinationPointsMat.toArray()[0] // Lấy phần tử đầu tiên

            // 4. Tạo một CirclePoint mới với tọa độ đã được điều chỉnh
            correctedCircles.add(
                CirclePoint(
                    x = correctedPoint.x.toInt(), // Tọa độ x trong ảnh gốc
                    y = correctedPoint.y.toInt(), // Tọa độ y trong ảnh gốc
                    color = originalCircle.color
                )
            )
        }

        // Order and colours match the input, so callers can pair each result with its source
        // circle.
        return correctedCircles
    }


}
