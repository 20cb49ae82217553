/*
 * Reads one handwritten numeric answer of part three from an image in the space that m maps into,
 * and scores it against the answer key. The method crops margins whose ratios depend on
 * startQuestion, thresholds the crop and reads four columns of 12 square cells through
 * GradeUtilsAzota2025.checkFillQMP3. The single key answer is split into characters by
 * convertKeyP3ListToMap and compared per column to choose marker colours. Marker centres are
 * mapped back through the inverse of m before being returned with the read string, the 0/1 flag
 * and the score.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class ProcessAnswerPartThreeImageAzota2025 {
    /**
     * startQuestion selects the key by index in keyP3s and is reported as questionNumber
     * startQuestion + 1. m must be the matrix that produced image, because markers are mapped back
     * through its inverse.
     */
    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int,
        scorePerOneP3: Double,
    ): ProcessAnswerResultPart3 {
        GradeUtilsAzota2025.matToBitmap(image)
        // The top and bottom margins use slightly different fractions of the height.
        val cropTop = image.height() * 0.03847165016212427

        // For width 1000 and startQuestion 5, cropLeft ≈ 87.0 and cropRight ≈ 217.4, leaving
        // roiWidth ≈ 695.6; otherwise cropLeft ≈ 66.7 and cropRight = 400.0, leaving ≈ 533.3.
        val cropLeft = if(startQuestion == 5) {
            image.width() * (13.17/151.42)
        } else {
            13.17/197.5 * image.width()
        }
        val cropRight = if(startQuestion == 5) {
            image.width() * (32.92/151.42)
        } else {
            image.width() * (79.0/197.5)
        }

        val cropBottom = image.height() * 0.03847018925463643
        val roiWidth = image.width() - cropLeft - cropRight
        val roiHeight = image.height() - cropTop - cropBottom
        // crop khung hoi lớn sử dụng cho toàn bộ
        val mRoiInCamImage = image.submat(Rect(cropLeft.toInt(), cropTop.toInt(), roiWidth.toInt(), roiHeight.toInt()))
        val threshedGray = GradeUtilsAzota2025.createThresh(mRoiInCamImage)
        GradeUtilsAzota2025.matToBitmap(threshedGray)
        val rowsLength = 12.0
        val blockHeight = threshedGray.height().toDouble() / rowsLength
        val columnsLength = 3.0
        val blockWidth = (threshedGray.width() - blockHeight) / columnsLength
        // Row i of every column stands for keyCharacters[i], so this order must match the bubble
        // rows from top to bottom.
        val keyCharacters = arrayOf(
            "-",
            ",",
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
        )
        // Only the key at index startQuestion is taken, split by position; for example, "1.5"
        // becomes {0:"1", 1:",", 2:"5"}.
        val keyP3Map = convertKeyP3ListToMap(keyP3s, startQuestion, 1)

        val answers = mutableListOf<String>()
        val circlePointList = mutableListOf<CirclePoint>()
        val answerList = mutableListOf<Answer>()
        // The grid is drawn on a clone so threshedGray stays unmarked when checkFillQMP3 reads it.
        val selectedAnswers = mutableListOf<SelectedAnswer>()
        // Clone ảnh để vẽ lưới các ô lên.
        val imgCopyToDrawCircle = threshedGray.clone()
        for (j in 0..3) {
            run loop@ {
                val rectCharList = mutableListOf<Rect>()
                val startBlockX = 0.0
                // mỗi block của ô dạng -,0123456789 đều có 12 ký hiệu. Chạy từng ô một trong block này lưu vết lại cho việc lưu đáp án.
                for (i in 0..rowsLength.toInt() - 1) {
                    val rectChar = Rect(
                        (startBlockX + j * blockWidth).toInt(),
                        (blockHeight * i).toInt(),
                        blockHeight.toInt(),
                        blockHeight.toInt()
                    )
                    rectCharList.add(rectChar)
                    Imgproc.rectangle(
                        imgCopyToDrawCircle,
                        rectChar.tl(),
                        rectChar.br(),
                        Scalar(255.0, 255.0, 255.0),
                        1
                    )
                    GradeUtilsAzota2025.matToBitmap(imgCopyToDrawCircle)
                }
                val charAt = GradeUtilsAzota2025.checkFillQMP3(rectCharList, threshedGray, j)
                when(charAt) {
                    -1 -> {
                        answers.add(" ")
                    }
                    -2 -> {
                        answers.add("x")
                    }
                    else -> {
                        answers.add(keyCharacters[charAt])
                    }
                }
            }
        }
        // Đánh dấu ô theo đáp án: xanh = đúng, đỏ = sai, vàng = còn lại
        for (j in 0..3) {
            run loop@ {
                for (i in 0..rowsLength.toInt() - 1) {
                    // The centre of cell (j, i) is shifted by cropLeft and cropTop, so it is in
                    // image coordinates rather than crop coordinates, as the inverse mapping
                    // needs.
                    val keyPointInCamImage = Point(
                        cropLeft + j * blockWidth + blockHeight / 2,
                        cropTop + blockHeight * i + blockHeight / 2
                    )
                    // The rules are checked in this order. "x" or a blank read marks the key row
                    // yellow, and a read past the key's length marks the read row yellow. A
                    // matching read is marked green, and any other non-blank read marks the key
                    // row red. A blank read with no key character gets no marker.
                    if (answers[j] == "x" && keyP3Map[j] == keyCharacters[i]) {
                        circlePointList.add(CirclePoint(keyPointInCamImage.x.toInt(), keyPointInCamImage.y.toInt(), "Yellow"))
                        return@loop
                    }
                    if (j >= keyP3Map.size && answers[j] == keyCharacters[i]) {
                        circlePointList.add(CirclePoint(keyPointInCamImage.x.toInt(), keyPointInCamImage.y.toInt(), "Yellow"))
                        return@loop
                    }
                    if (answers[j] == keyCharacters[i] && keyP3Map[j] == keyCharacters[i]) {
                        circlePointList.add(CirclePoint(keyPointInCamImage.x.toInt(), keyPointInCamImage.y.toInt(), "Green"))
                        return@loop
                    }
                    if (answers[j] != keyCharacters[i] && answers[j] != " " && keyP3Map[j] == keyCharacters[i]) {
                        circlePointList.add(CirclePoint(keyPointInCamImage.x.toInt(), keyPointInCamImage.y.toInt(), "Red"))
                        return@loop
                    }
                    if (answers[j] == " " && keyP3Map[j] == keyCharacters[i]) {
                        circlePointList.add(CirclePoint(keyPointInCamImage.x.toInt(), keyPointInCamImage.y.toInt(), "Yellow"))
                        return@loop
                    }
                }
            }
        }
        GradeUtilsAzota2025.matToBitmap(imgCopyToDrawCircle)
        val circlePointsInImageSource = convertCirclePointsToOriginalImageSpace(circlePointList,m)

        // The read answer is compared with the key joined back together. It counts only on an
        // exact match after trailing blanks are dropped, so correct is 0 or 1 and the score is 0
        // or scorePerOneP3.
        val answer = answers.joinToString(separator = "").trimEnd()
        val correct = if(answer == keyP3Map.values.toMutableList().joinToString(separator = "")) 1 else 0
        // The selected answer keeps the untrimmed four-character string.
        selectedAnswers.add(SelectedAnswer(answer = answers.joinToString(separator = ""), questionNumber = startQuestion + 1))
        answerList.add(Answer(correct = correct == 1, questionNumber = startQuestion + 1))
        return ProcessAnswerResultPart3(
            image,
            answer,
            correct,
            correct * scorePerOneP3,
            circlePointsInImageSource,
            answerList,
            selectedAnswers,
        )
    }

    private fun convertKeyP3ListToMap(
        keyP3s: List<KeyP3>,
        start: Int,
        num: Int
    ): Map<Int, String> {
        val keyP3Map = mutableMapOf<Int, String>()
        // With num 1 at most one key is kept; if keyP3s has no element at index start, the !!
        // below throws NullPointerException.
        keyP3s.drop(start).take(num).forEachIndexed { index, keyP3 ->
            keyP3Map[index] = keyP3.answer
        }
        // Tách đáp án đầu tiên thành từng ký tự, đổi '.' thành ','
        return buildMap<Int, String> {
            putAll(
                keyP3Map[0]?.trim()?.replace(".",",")?.split("")?.filter { it.isNotEmpty() }?.mapIndexed { index, item ->
                    index to item
                }!!
            )
        }
    }

    /**
     * Chuyển đổi tọa độ của các điểm (circlePointList) từ ảnh đã xử lý (trong cropped space)
     * về tọa độ trong không gian của ảnh gốc dựa trên ma trận biến đổi perspective (transformMatrix).
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Tìm ma trận nghịch đảo của transformMatrix.
        val inverseMatrix = Mat()
        // Core.invert needs a square matrix; inverting the 3×3 perspective matrix gives the
        // mapping from the corrected image back to the source photo.
        Core.invert(transformMatrix, inverseMatrix)

        val transformedCirclePoints = mutableListOf<CirclePoint>()
        for (circlePoint in circlePoints) {
            // Tạo MatOfPoint2f cho điểm cần biến đổi
            val src = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val dst = MatOfPoint2f()  // sẽ chứa kết quả
            // Biến đổi tọa độ từ cropped space về original space
            Core.perspectiveTransform(src, dst, inverseMatrix)
            // Lấy điểm đã chuyển đổi
            val origPoint = dst.toArray()[0]
            transformedCirclePoints.add(CirclePoint(origPoint.x.toInt(), origPoint.y.toInt(), circlePoint.color))
        }
        return transformedCirclePoints
    }
}
