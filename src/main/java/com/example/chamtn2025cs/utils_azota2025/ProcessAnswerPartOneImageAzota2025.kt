package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImageAzota2025 {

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
        /* Thực hiện cắt với tỉ lệ với ảnh gốc */
        val usedW: Double
        val usedH: Double
        if (startQuestion == 30) {
            usedW = 131.67
            usedH = 250.17
        } else {
            usedW = 177.75
            usedH = 296.25
        }

        // Both horizontal margins are scaled by the width over usedH, not usedW; for example, with
        // usedH 296.25 and width 592.5, the left margin is about 26 px and the right margin is
        // 355.5 px.
        val startX_Crop = 13.17 / usedH * warpImage.width()
        val endX_Crop = usedW / usedH * warpImage.width()

        // The top and bottom margins use the same fraction of the height, so the crop stays
        // vertically centred.
        val startY_Crop = warpImage.height() * 0.04546552974073946
        val endY_Crop = warpImage.height() * 0.04546552974073946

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

        // Ảnh được chia thành 10 hàng; phần ngang còn lại chia đều cho 3 khoảng giữa các cột
        val squareSize = thresh.height().toDouble() / 10
        // Four cells fit as three equal column steps plus one final square. The fourth cell starts
        // at 3 * columnWidth and ends at the thresholded width.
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

            // Both -1 and -2 from checkFillQMP1 are treated as no usable mark. The question is
            // scored wrong, and an empty selected answer is recorded.
            if (selectedIndex == -1 || selectedIndex == -2) {
                selectedMap[i] = selectedIndex
                answers.add(Answer(correct = false, questionNumber = startQuestion + i+ 1))
                selectedAnswers.add(SelectedAnswer(answer = "", questionNumber = startQuestion + i+ 1))

                continue
            } else {
                selectedMap[i] = selectedIndex
                var ansC: Boolean = false
                var ansS: String = selectedIndex.toString()

                // A question with no key entry makes keyMap[i] null, so it never counts as
                // correct.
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
                    // Circle centres are computed in warped-image coordinates: the crop offset
                    // plus the cell centre. This is the frame the inverse transform expects.
                    val cx = (startX + k * columnWidth + squareSize/2).toInt();  val cy = (startY + i * squareSize + squareSize/2).toInt()
                    circles.add(CirclePoint(cx,cy, "Green"))
                } else if (selectedMap[i] == k && keyMap[i] != k ) {
                    // A wrong choice puts its red circle on the key's column, not on the chosen
                    // one. At most one circle is added per question, because only one k equals the
                    // selection.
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

        // Passing a null or singular m leaves the inverse matrix unusable, so the circle positions
        // depend on m being a valid 3x3 forward warp.
        val correctedCircles = convertCirclePointsToOriginalImageSpace(circles, m)

        // The printed score is followed by a percent sign, but the value is correctCount times
        // scorePerOneP1.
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
        // The key list is indexed by its position, not by any question number inside KeyP1. The
        // first startQuestion entries are skipped, and the map is keyed from 0. A shorter list
        // leaves the later indices absent.
        val keyMap = mutableMapOf<Int, Int>()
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
        // Core.invert defaults to LU decomposition. For a singular matrix it fills the output with
        // zeros, so every circle would collapse to an invalid point.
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

        // The returned list has the same order and length as the input. Empty input gives an empty
        // list after the inversion still runs.
        return correctedCircles
    }


}
