/*
 * Grades true/false statements read from a grid of 4 rows, in one or two groups of four
 * statements, with two bubbles per statement in each group. processAnswerPartTwoImage crops a
 * fixed-proportion region and thresholds it, then asks GradeUtils2025.checkFillQMP2 for each row
 * which of the group's two boxes is marked. That index is compared with the key maps from
 * convertKeyP2ListToMapQ1 and convertKeyP2ListToMapQ2, where 0 stands for a true answer and 1 for
 * false. An Answer and a SelectedAnswer are recorded per statement, then one coloured marker per
 * statement is placed on the key's box and mapped back through the inverse of m. Each group is
 * scored by looking up its count of correct statements in scorePerOneP2.
 */
package com.example.chamtn2025cs.utils_qm2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImage2025 {

    // Hàm xử lý chính phần 2
    fun processAnswerPartTwoImage(
        image: Mat,
        m: Mat?,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int, // chỉ số nhóm câu bắt đầu
        numOfQuestions: Int, // 1-2
        scorePerOneP2: Map<Int, Double>
    ): ProcessAnswerResultPart2 {

        GradeUtils2025.matToBitmap(image)

        // Tính toán tỷ lệ khu vực cần xử lý
        val croppedPercentLeft = 0.18549747048903878
        // Margins are fixed fractions of the image size; they must leave a positive width and
        // height for the Rect given to submat.
        val croppedPercentRight = 0.0893760539629005
        val croppedPercentTop = 0.4134055789684929
        val croppedPercentBottom = 0.12040939193257073

        // Tính toán kích thước ROI
        var roiWidth = image.width() - image.width() * croppedPercentLeft - image.width() * croppedPercentRight
        var roiHeight = image.height() - image.height() * croppedPercentTop - image.height() * croppedPercentBottom

        // The crop origin is kept so markers can later be shifted from crop coordinates into the
        // coordinates of image.
        val roiX = (image.width() * croppedPercentLeft).toInt()
        val roiY = (image.height() * croppedPercentTop).toInt()

        // Cắt vùng quan tâm từ ảnh gốc
        val roiImage = image.submat(Rect(
            roiX,
            roiY,
            roiWidth.toInt(),
            roiHeight.toInt()
        ))

        // Tạo ảnh nhị phân từ vùng quan tâm
        val croppedQ2Image = GradeUtils2025.createThresh(roiImage)


        GradeUtils2025.matToBitmap(croppedQ2Image)

        // Chuyển đáp án thành map
        val fromQuesLoop = fromQuestionNum * 4
        val answerKeyMap1_4 = convertKeyP2ListToMapQ1(keyP2s, fromQuesLoop, 4)
        // With one group the second key map is empty, and columns 2–3 are never read or marked.
        val answerKeyMap5_8 = if (numOfQuestions == 2)
            convertKeyP2ListToMapQ2(keyP2s, (fromQuesLoop+4), 4)
        else mapOf()

        // Tính kích thước ô
        val characters = arrayOf("a","b","c","d")
        val numberOfSection = 4
        val numberOfColumnInSection = 2
        // Rows are height/4 tall and boxes are squares of that side. The width is split into 3
        // steps, giving 4 box positions: columns 0–1 for the first group and 2–3 for the second.
        // For a 500×200 crop, boxSize = 50 and spaceWidthPerIter = 150, so boxes start at x = 0,
        // 150, 300 and 450.
        val sectionHeightWithSpace = croppedQ2Image.height().toDouble() / numberOfSection
        val boxSize = sectionHeightWithSpace
        val spaceWidthPerIter = (croppedQ2Image.width() - boxSize) / (numberOfColumnInSection + 1)

        // Keys "1a".."1d" and "2a".."2d" hold the box index read for each row, or the raw -1/-2
        // code; every processed row gets an entry.
        val studentAnswerMap: MutableMap<String, Int> = mutableMapOf()
        val answers = mutableListOf<Answer>()
        val selectedAnswers = mutableListOf<SelectedAnswer>()
        // Counts of correct statements per group, each 0..4, later used as keys into
        // scorePerOneP2.
        var correctCountPart1 = 0
        var correctCountPart2 = 0
        // Xử lý câu 1-4
        for (i in 0..3) {
            val quesID1 = "1${characters[i]}"
            var quesRects = mutableListOf<Rect>()
            for (j in 0..1) {
                val currentX = 0.0 + j * spaceWidthPerIter
                val currentY = 0.0 + i * sectionHeightWithSpace
                val rect = Rect(
                    currentX.toInt(),
                    currentY.toInt(),
                    boxSize.toInt(),
                    boxSize.toInt())
                quesRects.add(rect)

                GradeUtils2025.matToBitmap(croppedQ2Image)
                println("Dung")
            }     // Kiểm tra ô được tô

            // checkFillQMP2 sees only this group's two boxes, so an index is 0 or 1 within the
            // group. -1 and -2 are treated alike as an unanswered statement, scored false with an
            // empty selection.
            val indexFilled = GradeUtils2025.checkFillQMP2(quesRects, croppedQ2Image)
            if (indexFilled != -1 && indexFilled != -2) {
                studentAnswerMap[quesID1] = indexFilled

                val questionNumber = indexFilled.toString()
                val correctAnswer = if (studentAnswerMap[quesID1] == answerKeyMap1_4[quesID1]) 1 else 0
                correctCountPart1 += correctAnswer
                // Statements are numbered from 1 after fromQuesLoop: with fromQuesLoop = 4, rows
                // 0..3 become 5..8.
                selectedAnswers.add(SelectedAnswer(questionNumber, fromQuesLoop  + (i+1)))
                answers.add(Answer(correctAnswer == 1, fromQuesLoop  + (i+1)))
            } else {
                studentAnswerMap[quesID1] = indexFilled
                selectedAnswers.add(SelectedAnswer("",  fromQuesLoop  + (i+1)))
                answers.add(Answer(false, (fromQuesLoop  + (i+1))))
            }
            // Nếu numOfQuestions = 2 thì câu ở cột thứ 2 được đánh số cộng thêm 4
            val quesAtSection2nd = if(numOfQuestions == 2) 4 else 0
            // Xử lý câu 5-8 nếu có
            if(numOfQuestions == 2){
                val quesID2 = "2${characters[i]}"
                quesRects = mutableListOf<Rect>()
                // Columns 2 and 3 belong to the second group; the returned index is still 0 or 1
                // within these two boxes, matching the values of answerKeyMap5_8.
                for (j in 2..3) {
                    val currentX = 0.0 + j * spaceWidthPerIter
                    val currentY = 0.0 + i * sectionHeightWithSpace
                    val rect = Rect(
                        currentX.toInt(),
                        currentY.toInt(),
                        boxSize.toInt(),
                        boxSize.toInt())
                    quesRects.add(rect)

                    GradeUtils2025.matToBitmap(croppedQ2Image)
                }     // Kiểm tra ô được tô

                val indexFilled = GradeUtils2025.checkFillQMP2(quesRects, croppedQ2Image)
                if (indexFilled != -1 && indexFilled != -2) {
                    studentAnswerMap[quesID2] = indexFilled

                    val questionNumber = indexFilled.toString()
                    val correctAnswer = if (studentAnswerMap[quesID2] == answerKeyMap5_8[quesID2]) 1 else 0
                    correctCountPart2 += correctAnswer
                    // The second group is numbered four past the first: with fromQuesLoop = 4,
                    // rows 0..3 become 9..12.
                    selectedAnswers.add(SelectedAnswer(questionNumber, (i+1+quesAtSection2nd) + fromQuesLoop))
                    answers.add(Answer(correctAnswer == 1, (i+1+quesAtSection2nd)  + fromQuesLoop))
                } else {
                    studentAnswerMap[quesID2] = indexFilled
                    selectedAnswers.add(SelectedAnswer("", (i+1+quesAtSection2nd) + fromQuesLoop))
                    answers.add(Answer(false, (i+1+quesAtSection2nd) + fromQuesLoop))
                }
            }

        }

        val tmpCirclePoint = mutableListOf<CirclePoint>()

        // Xử lý mapping màu: điểm tròn đặt tại ô của đáp án đúng
        for (i in 0..3) {
            val quesID1 = "1${characters[i]}"
             for (j in 0..1) {
                val currentY = 0.0 + i * sectionHeightWithSpace
                if (studentAnswerMap[quesID1] != null && studentAnswerMap[quesID1] == answerKeyMap1_4[quesID1]){
                    // Key index times the step gives the box's left edge, and half a box side
                    // centres the marker. With step 150 and box 50, a key of 1 puts it at roiX +
                    // 175. The !! throws if keyP2s had no entry for this row.
                    val currentX = answerKeyMap1_4[quesID1]!! * spaceWidthPerIter
                    val adjustedPoint = Point(roiX + sectionHeightWithSpace / 2 + currentX, roiY + sectionHeightWithSpace / 2 + currentY)
                    tmpCirclePoint.add(CirclePoint(
                        adjustedPoint.x.toInt(),
                        adjustedPoint.y.toInt(),
                        "Green"
                    ))
                    break
                }

                else if (studentAnswerMap[quesID1] != answerKeyMap1_4[quesID1] && ((studentAnswerMap[quesID1]  == -1 || studentAnswerMap[quesID1]  == -2))){
                    val currentX = answerKeyMap1_4[quesID1]!! * spaceWidthPerIter
                    val adjustedPoint = Point(roiX + sectionHeightWithSpace / 2 + currentX, roiY + sectionHeightWithSpace / 2 + currentY)
                    tmpCirclePoint.add(CirclePoint(
                        adjustedPoint.x.toInt(),
                        adjustedPoint.y.toInt(),
                        "Yellow"
                    ))
                    break
                }
                else if(studentAnswerMap[quesID1] != answerKeyMap1_4[quesID1] ){
                    val currentX = answerKeyMap1_4[quesID1]!! * spaceWidthPerIter
                    val adjustedPoint = Point(roiX + sectionHeightWithSpace / 2 + currentX, roiY + sectionHeightWithSpace / 2 + currentY)
                    tmpCirclePoint.add(CirclePoint(
                        adjustedPoint.x.toInt(),
                        adjustedPoint.y.toInt(),
                        "Red"
                    ))
                    break
                }
            }
            //☢️Part2: Mapping màu cho câu 5-8 (cột 2-3)
            if(numOfQuestions == 2){
                val quesID2 = "2${characters[i]}"
                for (j in 2..3) {
                    val currentY = 0.0 + i * sectionHeightWithSpace
                    if (studentAnswerMap[quesID2] != null && studentAnswerMap[quesID2] == answerKeyMap5_8[quesID2]){
                        // Adding 2 shifts the key index onto columns 2–3 of the second group.
                        val currentX = (answerKeyMap5_8[quesID2]!! + 2) * spaceWidthPerIter
                        val adjustedPoint = Point(roiX + sectionHeightWithSpace / 2 + currentX, roiY + sectionHeightWithSpace / 2 + currentY)
                        tmpCirclePoint.add(CirclePoint(
                            adjustedPoint.x.toInt(),
                            adjustedPoint.y.toInt(),
                            "Green"
                        ))
                        break
                    }
                    else if (studentAnswerMap[quesID2] != answerKeyMap5_8[quesID2] && ((studentAnswerMap[quesID2]  == -1 || studentAnswerMap[quesID2]  == -2))){
                        val currentX = (answerKeyMap5_8[quesID2]!! + 2) * spaceWidthPerIter
                        val adjustedPoint = Point(roiX + sectionHeightWithSpace / 2 + currentX, roiY + sectionHeightWithSpace / 2 + currentY)
                        tmpCirclePoint.add(CirclePoint(
                            adjustedPoint.x.toInt(),
                            adjustedPoint.y.toInt(),
                            "Yellow"
                        ))
                        break
                    }
                    else if(studentAnswerMap[quesID2] != answerKeyMap5_8[quesID2] ){
                        val currentX = (answerKeyMap5_8[quesID2]!! + 2) * spaceWidthPerIter
                        val adjustedPoint = Point(roiX + sectionHeightWithSpace / 2 + currentX, roiY + sectionHeightWithSpace / 2 + currentY)
                        tmpCirclePoint.add(CirclePoint(
                            adjustedPoint.x.toInt(),
                            adjustedPoint.y.toInt(),
                            "Red"
                        ))
                        break
                    }
                }
            }
        }

        GradeUtils2025.matToBitmap(croppedQ2Image)

        // Chuyển tọa độ về không gian ảnh gốc
        val adjustedCirclePoints = convertCirclePointsToOriginalImageSpace(tmpCirclePoint, m)


        return ProcessAnswerResultPart2(
            processedImage = image,
            correct1 = correctCountPart1,
            correct2 = correctCountPart2,
            score1 = scorePerOneP2[correctCountPart1] ?: 0.0,
            score2 = scorePerOneP2[correctCountPart2] ?: 0.0,
            transformedPoints = adjustedCirclePoints,
            questionAnswerList = answers,
            questionSelectedAnswerList = selectedAnswers
        )
    }

    // Chuyển đổi danh sách KeyP2 thành Map câu 1-4
    private fun convertKeyP2ListToMapQ1(keyP2s: List<KeyP2>, start: Int, num: Int): Map<String, Int> {
        val answerKeyMap = mutableMapOf<String, Int>()
        // Entries start..start+num-1 of keyP2s fill rows a..d, and fewer entries leave later rows
        // without a key. A true answer maps to box 0 and false to box 1.
        keyP2s.drop(start).take(num).onEachIndexed { index, dapAn ->
            val characters = arrayOf("a", "b", "c", "d")
            val keyIndexCode = "1${characters[index % 4]}"

            answerKeyMap[keyIndexCode] = if (!dapAn.answer) 1 else 0
        }
        return answerKeyMap
    }

    // Chuyển đổi danh sách KeyP2 thành Map câu 5-8
    private fun convertKeyP2ListToMapQ2(keyP2s: List<KeyP2>, start: Int, num: Int): Map<String, Int> {
        val answerKeyMap = mutableMapOf<String, Int>()
        // Same mapping as convertKeyP2ListToMapQ1, but keyed "2a".."2d" for the second group.
        keyP2s.drop(start).take(num).onEachIndexed { index, dapAn ->
            val characters = arrayOf("a", "b", "c", "d")
            val keyIndexCode = "2${characters[index % 4]}"

            answerKeyMap[keyIndexCode] = if (!dapAn.answer) 1 else 0
        }
        return answerKeyMap
    }

    // Chuyển đổi tọa độ điểm tròn về không gian ảnh gốc
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseTransformMatrix = Mat()
        // transformMatrix is inverted once and applied to every marker with perspectiveTransform,
        // which needs an invertible 3×3 matrix; results are truncated to integer pixels.
        Core.invert(transformMatrix, inverseTransformMatrix)

        val adjustedCirclePoints = mutableListOf<CirclePoint>()
        for (circlePoint in circlePoints) {
            // Tạo điểm gốc
            val originalPoint = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))

            // Chuyển đổi về hệ tọa độ gốc
            val transformedPoint = MatOfPoint2f()
            Core.perspectiveTransform(originalPoint, transformedPoint, inverseTransformMatrix)

            // Lấy tọa độ đã chuyển đổi
            val adjustedPoint = transformedPoint.toArray()[0]

            // Tạo điểm mới trên không gian ảnh gốc
            val adjustedCirclePoint = CirclePoint(adjustedPoint.x.toInt(), adjustedPoint.y.toInt(), circlePoint.color)
            adjustedCirclePoints.add(adjustedCirclePoint)
        }

        return adjustedCirclePoints
    }
}
