/*
 * Grades one part-three numeric answer from a warped sheet image. The image is trimmed by margins
 * that depend on startQuestion, thresholded, and split into a grid of 4 columns by 12 rows whose
 * rows stand for the symbols in answerMap; GradeUtilsQM2025OTTLN.checkFillQMP3 picks one symbol
 * per column. The picked string is compared as a whole against the key entry at startQuestion,
 * which gives all-or-nothing credit. At most one colored marker per column is computed, shifted
 * back to uncropped coordinates and mapped through the inverse of m into the original photo.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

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

class ProcessAnswerPartThreeImageQM2025OTTLN {

    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int, // ĐÁP ÁN CÂU HỎI BẮT ĐẦU
        scorePerOneP3: Double
    ): ProcessAnswerResultPart3 {

        GradeUtilsQM2025OTTLN.matToBitmap(image)

        // Left and right trims are wCrop1/wCrop2 and wCropRight/wCrop2 of the width; e.g. with the
        // defaults on a 1000-px image both are about 117 px, which leaves a 766-px-wide grid.
        // startQuestion 0 and 9 use their own ratios.
        var wCrop1 = 2.94
        var wCrop2 = 25.13
        var wCropRight = 2.94

        when (startQuestion) {
            0  ->  { // dành cho phần 3 câu 1
                wCrop1 = 3.25
                wCrop2 = 25.44
            }
            9 -> { // dành cho phần 3 câu 10
                wCropRight = 1.41
                wCrop2 = 23.6
            }
        }

        val xCrop = wCrop1 / wCrop2 * image.width()
        val xCropRight = wCropRight / wCrop2 * image.width()
        // The same vertical margin is removed from the top and the bottom.
        val yCrop = image.height() * 0.04700239808153477
        val cropSize =
            intArrayOf(
                xCrop.toInt(),
                yCrop.toInt(),
                (image.width() - xCrop - xCropRight).toInt(),
                (image.height() - yCrop - yCrop).toInt()
            )

        var twoImageSplit =  image.submat(Rect(
            cropSize[0], cropSize[1], cropSize[2], cropSize[3]))

        val threshImage = GradeUtilsQM2025OTTLN.createThresh(twoImageSplit)

        GradeUtilsQM2025OTTLN.matToBitmap(threshImage)

        // w is the row pitch and also the side of every square cell; h is the column pitch, chosen
        // so the fourth column starts at width - w and its cell ends at the right edge.
        var w = threshImage.height().toDouble() / 12
        var h = (threshImage.width().toDouble() - w) / 3
        val ketoan = w.toInt()

        val answerMap = arrayOf("-", ",", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        val keyAnswerMapAsList =
            convertKeyP3ListToMap(keyP3s, startQuestion, 1)
        val selectedAnswerList = ArrayList<String>()

        val speUserChoiceAnswerList = ArrayList<Answer>()
        val speUserSelectedAnswerList = ArrayList<SelectedAnswer>()
        val transformedPoints = ArrayList<CirclePoint>() // Đây là mảng chứa điểm ảnh hiệu chỉnh

        // convert img gray without draw -> for draw
        val copyThreshImageSpli = threshImage.clone()

        for (q in 0 until 4) {
            val rows = ArrayList<Rect>()

            // Vẽ bên ảnh gray
            for (p in 0 until 12){
                val ox = 0.0 + (q * h)
                val oy = 0.0 + (p * w)
                val rect = Rect(ox.toInt(), oy.toInt(), ketoan, ketoan)
                rows.add(rect)

                Imgproc.rectangle(
                    copyThreshImageSpli,
                    rect.tl(),
                    rect.br(),
                    Scalar(255.0, 255.0, 255.0), 1
                )

                GradeUtilsQM2025OTTLN.matToBitmap(copyThreshImageSpli)
            }

            // A result of -2 is stored as "x" and -1 as a blank; any other value indexes
            // answerMap, so it must be in 0..11.
            val selectedAnswer = GradeUtilsQM2025OTTLN.checkFillQMP3(rows, threshImage, q)

            if (selectedAnswer == -2) { // khong chon dap an nao
                selectedAnswerList.add("x")
            }
            else if (selectedAnswer == -1) { // Xem như đúng không show
                selectedAnswerList.add(" ")
            }
            else { // Chọn đáp án bình thường
                selectedAnswerList.add(answerMap[selectedAnswer])
            }
        }

        // The scan stops at the first row that matches a branch. Yellow marks the key row when the
        // column is blank or unpicked, or marks the picked row when the column lies past the key's
        // length. Green marks a correct pick, and red marks the key row when a different symbol
        // was picked. Map lookups past the key's length return null, so only the second branch can
        // fire there, and an unpicked column past the key gets no marker.
        for (col in 0 until 4) {
            for (row in 0 until 12) {
                val ox = ( col * h)
                val oy = ( row * w)

                if (selectedAnswerList[col] == "x" && keyAnswerMapAsList[col] == answerMap[row]) { // Không chọn đúng đáp án thì tô màu vàng
                    // Centers are placed in the uncropped warped image: the crop offset is added
                    // back, and half a cell moves the point to the cell's center.
                    val centerX = xCrop + ox + w / 2
                    val centerY = yCrop + oy + w / 2

                    val center = Point(centerX, centerY)
                    val inverseCircle = CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow")
                    transformedPoints.add(inverseCircle)

                    break
                } else if (col >= keyAnswerMapAsList.size && selectedAnswerList[col] == answerMap[row]) { // ô không có đáp án thì tô màu vàng
                    val centerX = xCrop + ox + w / 2
                    val centerY = yCrop + oy + w / 2

                    val center = Point(centerX, centerY)
                    val inverseCircle = CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow")
                    transformedPoints.add(inverseCircle)

                    break
                } else if (selectedAnswerList[col] == " " && keyAnswerMapAsList[col] == answerMap[row]){ // left ô không có thì tô màu vàng
                    val centerX = xCrop + ox + w / 2
                    val centerY = yCrop + oy + w / 2

                    val center = Point(centerX, centerY)
                    val inverseCircle = CirclePoint(center.x.toInt(), center.y.toInt(), "Yellow")
                    transformedPoints.add(inverseCircle)

                    break
                } else if (selectedAnswerList[col] == answerMap[row] && keyAnswerMapAsList[col] == answerMap[row] ) {
                    val centerX = xCrop + ox + w / 2
                    val centerY = yCrop+oy + w / 2
                    // Tạo điểm (Point) trong hệ tọa độ của khung bè
                    val center = Point(centerX, centerY)
                    val inverseCircle = CirclePoint(center.x.toInt(), center.y.toInt(), "Green")
                    transformedPoints.add(inverseCircle)

                    break

                } else if (selectedAnswerList[col] != answerMap[row] && selectedAnswerList[col] != " "&& keyAnswerMapAsList[col] == answerMap[row]) {
                    val centerX = xCrop+ox + w / 2
                    val centerY = yCrop+oy + w / 2
                    // Tạo điểm (Point) trong hệ tọa độ của khung bè
                    val center = Point(centerX, centerY)
                    val inverseCircle = CirclePoint(center.x.toInt(), center.y.toInt(), "Red")
                    transformedPoints.add(inverseCircle)
                    break
                }
            }
        }


        GradeUtilsQM2025OTTLN.matToBitmap(copyThreshImageSpli)


        val correctTransformedPoints = convertCirclePointsToOriginalImageSpace(transformedPoints, m)

        // trimEnd drops trailing blanks, so a key "1.5" (mapped to "1,5") matches the picks ["1",
        // ",", "5", " "]; any other difference, including an "x", scores 0.
        val selectedAnswerStr = selectedAnswerList.joinToString("").trimEnd()
        val keyAnswerStr = keyAnswerMapAsList.values.joinToString("")

        val correct = if (selectedAnswerStr == keyAnswerStr) {
            1
        } else {
            0
        }

        val score = correct * scorePerOneP3

         // Both lists hold a single entry numbered startQuestion + 1, and the stored selection
         // string is untrimmed, unlike selectedAnswerStr.
         speUserChoiceAnswerList.add(Answer(correct == 1, startQuestion + 1))
         speUserSelectedAnswerList.add(SelectedAnswer(selectedAnswerList.joinToString(""), startQuestion + 1))

        // The input image is returned without drawing on it; the markers travel only as
        // coordinates.
        return ProcessAnswerResultPart3(image, selectedAnswerStr, correct, score, correctTransformedPoints, speUserChoiceAnswerList, speUserSelectedAnswerList)
    }

    /**
     * Takes the first answer of the selected window of the keyAnswers list (commas replacing dots)
     * and returns a Map<Int, String> from each character position to that character.
     *
     * @param keyAnswers List of KeyP3 objects.
     * @return A Map with character index keys and single-character values.
     */
    private fun convertKeyP3ListToMap(
        keyAnswers: List<KeyP3>,
        questionStartIndex: Int,
        count: Int,
    ): Map<Int, String> {

        // Only the first entry of the window is used; with count 1 that is
        // keyAnswers[questionStartIndex]. If the list is too short, the answer is null and the !!
        // below throws a NullPointerException.
        val firstElements = keyAnswers.drop(questionStartIndex).take(count)
        val mapKeyP3 = firstElements.mapIndexed { i, item -> i to item.answer }.toMap()

        // split("") yields empty strings around the characters, which the filter removes, leaving
        // one string per character; e.g. " 2.5 " becomes ["2", ",", "5"].
        val answerParts = mapKeyP3[0]?.trim()?.replace(".", ",")
            ?.split("")?.filter { it.isNotEmpty() }?.toTypedArray()

        val result = LinkedHashMap<Int, String>()
        answerParts!!.forEachIndexed { subIndex, subAnswer -> result[subIndex] = subAnswer }
        return result
    }


    /**
     * Converts transformed circle points back to the original image space using a perspective transform matrix.
     * Each point consists of coordinates and a color.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        transformedPoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseTransformMatrix = Mat()
        // The inverse of m takes points from the warped sheet back to the source photo; each
        // mapped coordinate is truncated to Int and keeps its color.
        Core.invert(transformMatrix, inverseTransformMatrix)

        val mOriginalPoints = ArrayList<CirclePoint>()
        for (point in transformedPoints) {
            val srcPoint = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val dstPoint = MatOfPoint2f()
            Core.perspectiveTransform(srcPoint, dstPoint, inverseTransformMatrix)
            val correctedPoint = dstPoint.toArray()[0]
            val correctedCirclePoint = CirclePoint(correctedPoint.x.toInt(), correctedPoint.y.toInt(), point.color)
            mOriginalPoints.add(correctedCirclePoint)
        }
        return mOriginalPoints
    }

}
