/*
 * Reads one numeric-entry answer from a warped sheet region laid out as four columns of twelve
 * bubbles, one per symbol in listAnswer. The crop margins switch between two preset pairs
 * depending on startQuestion. The crop is then binarized and checkFillQMP3 picks the filled row in
 * each column, giving one character per column. convertKeyP3ListToMap turns the key answer string
 * into a column-to-character map. The whole read string must equal the key to score, while
 * per-column comparisons produce coloured markers that are mapped back through the inverse of m.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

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

class ProcessAnswerPartThreeImage2025HSG301010 {

    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int,
        scorePerOneP3: Double
    ): ProcessAnswerResultPart3 {

        /* 0. Lấy kích thước ảnh gốc -------------------------- */
        GradeUtils2025KHTN10.matToBitmap(image)

        val W = image.width()
        val H = image.height()


        val Mid = Pair(853.38,115.23)
        val End = Pair(813.38,75.23)
        // Questions from index 5 on use the End pair, earlier ones the Mid pair. With H=1000, Mid
        // gives startY≈49.5 and endY≈135.0, and End gives startY≈51.9 and endY≈92.5.
        val faX = if (startQuestion >= 5) End.first else Mid.first
        val faY = if (startQuestion >= 5) End.second else Mid.second

        /* 1. Tính cạnh ô khoanh ---------------------------------- */
        val startX = 0.11289223303617675*W          // toạ độ bắt đầu vùng bảng
        val endX = 0.25465499850058615*W                // chừa lề phải
        val startY = 42.21 / faX*H                  // toạ độ bắt đầu vùng bảng
        val endY = faY / faX*H           // chừa lề dưới

        val croppedX = W - startX - endX
        val croppedY = H - startY - endY

        /* 2. Binarize & crop ------------------------------------ */
        val optionBox = image.submat(
            Rect(startX.toInt(), startY.toInt(), croppedX.toInt(), croppedY.toInt())
        )
        val thresh = GradeUtils2025KHTN10.createThresh(optionBox)
        GradeUtils2025KHTN10.matToBitmap(thresh)

        /* 3. Lưới ô nhỏ ---------- */
        val colBox = thresh.height() / 12.0              // 12 hàng
        val rowBox = (thresh.width() - colBox) / 3.0f
        // Row index k in each column corresponds to listAnswer[k], which is how a selected row
        // becomes a character.
        val listAnswer = arrayOf("-",",","0","1","2","3","4","5","6","7","8","9")
        /* 4. Dữ liệu tham chiếu --------------------------------- */
        val correctAnswerMap: Map<Int, String> = convertKeyP3ListToMap(keyP3s, startQuestion, 1)
        val isAnswerList = mutableListOf<String>()
        var score: Double
        val pointsForDrawing = mutableListOf<CirclePoint>()
        val answers    = mutableListOf<Answer>()
        val selectedAnswers = mutableListOf<SelectedAnswer>()

        // Outlines are drawn on a copy so the thresh passed to checkFillQMP3 stays unmarked.
        val clonedThresh = thresh.clone()

        /* 5. Duyệt tất cả ô nhỏ --------------------------------- */
        for (col in 0 until 4) {
            val question_opts = mutableListOf<Rect>()

            for (row in 0 until 12) {
                // tạo vùng ô
                val rect = Rect(
                    (col * rowBox).toInt(),
                    (row * colBox).toInt(),
                    colBox.toInt(),
                    colBox.toInt()
                )
                question_opts.add(rect)

                // vẽ khung trắng lên BẢN SAO (clonedThresh)
                Imgproc.rectangle(
                    clonedThresh,
                    rect.tl(),
                    rect.br(),
                    Scalar(255.0, 255.0, 255.0), // trắng
                    1                             // thickness
                )
                GradeUtils2025KHTN10.matToBitmap(clonedThresh)
            }

            /* --- 5.1 Kiểm tra tô đậm trong cột ----------------------- */
            val optSelected = GradeUtils2025KHTN10.checkFillQMP3(question_opts, thresh, col) // -1 nếu chưa tô

            // Each column adds exactly one entry, so isAnswerList always has four: a symbol, " "
            // for blank or "x" for several filled.
            when(optSelected) {
                -1 -> isAnswerList.add(" ")   // chưa tô
                -2 -> isAnswerList.add("x")   // tô nhiều ô
                else -> isAnswerList.add(listAnswer[optSelected])
            }

        }
        /* 6. So khớp + tạo danh sách điểm ----------------------- */
        var n_Eqaul = 0

        // For each column the rows are scanned top-down, and the first matching branch adds one
        // marker and breaks, so a column gets at most one marker. Branch order matters: "x" would
        // also satisfy the red branch, but the earlier yellow branch wins. A blank column beyond
        // the key length matches no branch and gets no marker, because a missing key compares
        // unequal to every symbol.
        for (j in 0 until 4) {
            for(k in 0 until 12)
            {
                when {
                    // j: cột 0..3, k: hàng ứng với listAnswer[k]

                    // tô đúng
                    isAnswerList[j]==listAnswer[k]&&correctAnswerMap[j]==listAnswer[k]->{
                        val toaDoTam = k*colBox
                        val boXungToaDo = startX+j*rowBox
                        val center = Point(
                            boXungToaDo + colBox / 2,
                            startY + toaDoTam + colBox/ 2
                        )
                        pointsForDrawing.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Green"))
                        break
                    }
                    // Đáp án không có cột j
                    j>=correctAnswerMap.size&&isAnswerList[j]==listAnswer[k]->{
                        val toaDoTam = k*colBox
                        val boXungToaDo = startX+j*rowBox
                        val center = Point(
                            boXungToaDo + colBox / 2,
                            startY + toaDoTam + colBox/ 2
                        )
                        pointsForDrawing.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                        break
                    }

                    // tô nhiều ô
                    isAnswerList[j]=="x"&&correctAnswerMap[j]==listAnswer[k]->{
                        val toaDoTam = k*colBox
                        val boXungToaDo = startX+j*rowBox
                        val center = Point(
                            boXungToaDo + colBox / 2,
                            startY + toaDoTam + colBox/ 2
                        )
                        pointsForDrawing.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                        break
                    }
                    // tô sai
                    isAnswerList[j]!=listAnswer[k]&&isAnswerList[j]!=" "&&correctAnswerMap[j]==listAnswer[k]->{
                        val toaDoTam = k*colBox
                        val boXungToaDo = startX+j*rowBox
                        val center = Point(
                            boXungToaDo + colBox / 2,
                            startY + toaDoTam + colBox/ 2
                        )
                        pointsForDrawing.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Red"))
                        break
                    }
                    // Bỏ trống
                    isAnswerList[j]==" "&&correctAnswerMap[j]==listAnswer[k]->{
                        val toaDoTam = k*colBox
                        val boXungToaDo = startX+j*rowBox
                        val center = Point(
                            boXungToaDo + colBox / 2,
                            startY + toaDoTam + colBox/ 2
                        )
                        pointsForDrawing.add(CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow"))
                        break
                    }

                    else -> Unit
                }
            }
        }

        /* 7. Vẽ hình tròn & tính điểm -------------------------- */
        GradeUtils2025KHTN10.matToBitmap(clonedThresh)              // debug
        val originalImagePoints = convertCirclePointsToOriginalImageSpace(pointsForDrawing, m)


        // trimEnd drops trailing blank columns so a short answer can match a short key; leading or
        // inner blanks and "x" remain. For key "1.5", correctString is "1,5", so a reading of "1,5
        // " matches and n_Eqaul becomes 1.
        val AnsString = isAnswerList.joinToString("").trimEnd()
        val correctString = correctAnswerMap.values.joinToString("")
        if(AnsString == correctString)
        {
            n_Eqaul++
        }
        score = n_Eqaul*scorePerOneP3
        val true_false_Answer = AnsString == correctString
        // The reported selection keeps every column, including blanks and "x".
        val selectedAnswerText = isAnswerList.joinToString("")
        // The single question's 1-based index is startQuestion+1.
        val questionIndex = 0+startQuestion+1
        selectedAnswers.add(SelectedAnswer(selectedAnswerText,questionIndex))
        answers.add(Answer(true_false_Answer,questionIndex))

        /* 8. Trả về kết quả ------------------------------------- */
        return ProcessAnswerResultPart3(
            processedImage    = image,
            resultText   = AnsString,
            correct           = n_Eqaul,
            score             = score,
            transformedPoints = originalImagePoints,
            questionAnswerList = answers,
            questionSelectedAnswerList = selectedAnswers
        )
    }
    private fun convertKeyP3ListToMap(
        keyP3s: List<KeyP3>,
        start: Int,
        num: Int
    ): Map<Int, String> {
        // This requires keyP3s to hold an element at index start, otherwise tmp[0]!! throws.
        val tmp = keyP3s.drop(start).take(num)
            .mapIndexed { index, item ->
                index to item.answer
            }
            .toMap()

        val key: MutableMap<Int,String> = mutableMapOf<Int,String>()

        // Turns the key string into single characters. Dots become commas to match the ',' bubble,
        // and the empty strings that split("") produces at the ends are filtered out. For example,
        // " -1.5" becomes keys 0..3 as "-", "1", ",", "5". The map keeps insertion order, which
        // correctString relies on.
        for((i,j) in tmp[0]!!
            .trim().replace(".",",").split("")
            .filter { it.isNotEmpty() }.withIndex()
        )
        {
            key[i]=j
        }
        return key
    }
    /**
     * Maps the markers back the same way as part one: the inverse perspective is applied per
     * point, coordinates are truncated to Int, and the colour is unchanged.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,   // tọa độ trong ảnh warped
        transformMatrix: Mat?             // matrix dùng để warp (original -> warped)
    ): List<CirclePoint> {
        // 1. Tính ma trận nghịch đảo
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        // 2. Chuyển mỗi điểm về ảnh gốc, giữ nguyên color
        val convertedPoints = mutableListOf<CirclePoint>()

        for (cp in circlePoints) {
            val srcPoint = MatOfPoint2f(Point(cp.x.toDouble(), cp.y.toDouble()))
            val dstPoint = MatOfPoint2f()

            Core.perspectiveTransform(srcPoint, dstPoint, inverseMatrix)

            val newPoint = dstPoint.toArray()[0]

            convertedPoints.add(
                CirclePoint(
                    x = newPoint.x.toInt(),
                    y = newPoint.y.toInt(),
                    color = cp.color // <-- giữ nguyên màu
                )
            )
        }

        return convertedPoints
    }

}
