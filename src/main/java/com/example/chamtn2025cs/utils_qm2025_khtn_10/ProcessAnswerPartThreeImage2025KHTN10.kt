/*
 * Grades one numeric-answer question by reading a fixed region of an already warped answer sheet.
 * The region is cropped and thresholded, then split into 4 columns of 12 square bubble cells. Each
 * column yields one symbol through checkFillQMP3. The joined symbols are compared with the key
 * text as a single all-or-nothing answer. Coloured marker points are built in the warped image and
 * mapped back into the original photo through the inverse of `m`, so `m` must be the invertible
 * transform that produced `image`.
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

class ProcessAnswerPartThreeImage2025KHTN10 {
    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int,
        scorePerOneP3: Double,
        ): ProcessAnswerResultPart3 {

        GradeUtils2025KHTN10.matToBitmap(image)
        // The crop drops fixed fractions of the image from the left, top, right and bottom. For a
        // 1000x1000 image this gives Rect(280, 229, 584, 686).
        val newImage = image.submat(
            Rect(
                (image.width() * 0.28076409364683347).toInt(),
                (image.height() * 0.2292427322425941).toInt(),
                (image.width() - (image.width() * 0.28076409364683347) - (image.width() * 0.1346236233965878)).toInt(),
                (image.height() - (image.height() * 0.2292427322425941) - (image.height() * 0.08410467938976494)).toInt()
            )
        )
        val newThresh: Mat = GradeUtils2025KHTN10.createThresh(newImage)
        GradeUtils2025KHTN10.matToBitmap(newThresh)
        // There are 12 rows, one per entry of listAnswerP3Symbol, and cells are squares of side
        // deltaRowP3. The column pitch is (width - one cell) / 3, so the cell in column 3 ends at
        // the right edge. With a 584x686 crop, the cell side is about 57.2 and the pitch about
        // 175.6.
        val deltaRowP3: Double = (newThresh.height().toDouble() / 12)
        val deltaQuestionP3: Double = ((newThresh.width() - deltaRowP3) / 3)
        // Row j holds symbol j. A non-negative result from checkFillQMP3 is used directly as an
        // index into this array.
        val listAnswerP3Symbol = arrayOf("-", ",", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        // Holds the character position of the single key at index startQuestion mapped to its
        // character, for example {0:"1", 1:",", 2:"5"}.
        val keyQ1P3 = convertKeyP3ListToMap(keyP3s, startQuestion,1)
        val listAnswerP3 = mutableListOf<String>()
        val answerList = mutableListOf<Answer>()
        val selectedAnswerList: MutableList<SelectedAnswer> = mutableListOf()
        val circlePointsPart3: MutableList<CirclePoint> = mutableListOf()
        // Grid rectangles are drawn only on this copy, so the white outlines never reach
        // newThresh, which is used for fill detection.
        val tempImage: Mat = newThresh.clone()

        for (i in 0..3){
            val listRect: MutableList<Rect> = mutableListOf()
            for (j in 0..11){
                var rect = Rect(
                    (0.0 + i*deltaQuestionP3).toInt(),
                    (0.0 + j*deltaRowP3).toInt(),
                    deltaRowP3.toInt(),
                    deltaRowP3.toInt(),
                )
                listRect.add(rect)
                Imgproc.rectangle(
                    tempImage, // Hình ảnh đầu vào
                    rect.tl(),        // Điểm trên bên trái của hình chữ nhật
                    rect.br(),        // Điểm dưới bên phải của hình chữ nhật
                    Scalar(255.0, 255.0, 255.0), // Màu của hình chữ nhật (trắng)
                    1                 // Độ dày của đường viền của hình chữ nhật
                )
                GradeUtils2025KHTN10.matToBitmap(tempImage)
            }
            // The returned value is mapped as follows: -2 becomes "x", -1 becomes a space, and any
            // other value becomes the symbol at that row.
            var temp =  GradeUtils2025KHTN10.checkFillQMP3(listRect, newThresh, i)

            when (temp){
                -2 -> listAnswerP3.add("x")
                -1 -> listAnswerP3.add(" ")
                else -> listAnswerP3.add(listAnswerP3Symbol[temp])
            }
        }
        // For each column, rows are scanned from the top. The first branch that matches adds one
        // marker and breaks, so a column gets at most one marker. Each marker centre is the crop
        // offset plus the column and row offsets plus half a cell, in warped-image coordinates.
        for(i in 0..3) {
            for (j in 0..11) {
                // Yellow at the key's row when the column read as "x".
                if (listAnswerP3[i] == "x" && keyQ1P3[i] == listAnswerP3Symbol[j]) {
                    circlePointsPart3.add(
                        CirclePoint(
                            (image.width()*0.28076409364683347 + (i * deltaQuestionP3) + (deltaRowP3/2)).toInt(),
                            (image.height()*0.2292427322425941 + (j * deltaRowP3) + (deltaRowP3/2)).toInt(),
                            "Yellow"
                        )
                    )
                    break
                } else if (i >=keyQ1P3.size && listAnswerP3[i] == listAnswerP3Symbol[j]) {
                    circlePointsPart3.add(
                        CirclePoint(
                            (image.width()*0.28076409364683347 + (i * deltaQuestionP3) + (deltaRowP3/2)).toInt(),
                            (image.height()*0.2292427322425941 + (j * deltaRowP3) + (deltaRowP3/2)).toInt(),
                            "Yellow"
                        )
                    )
                    break
                } else if (listAnswerP3[i] == listAnswerP3Symbol[j] && keyQ1P3[i] == listAnswerP3Symbol[j]) {
                    circlePointsPart3.add(
                        CirclePoint(
                            (image.width()*0.28076409364683347 + (i * deltaQuestionP3) + (deltaRowP3/2)).toInt(),
                            (image.height()*0.2292427322425941 + (j * deltaRowP3) + (deltaRowP3/2)).toInt(),
                            "Green"
                        )
                    )
                    break
                } else if (listAnswerP3[i] != listAnswerP3Symbol[j] && listAnswerP3[i] != " " && keyQ1P3[i] == listAnswerP3Symbol[j]) {
                    circlePointsPart3.add(
                        CirclePoint(
                            (image.width()*0.28076409364683347 + (i * deltaQuestionP3) + (deltaRowP3/2)).toInt(),
                            (image.height()*0.2292427322425941 + (j * deltaRowP3) + (deltaRowP3/2)).toInt(),
                            "Red"
                        )
                    )
                    break
                } else if (listAnswerP3[i] == " " && keyQ1P3[i] == listAnswerP3Symbol[j]) {
                    circlePointsPart3.add(
                        CirclePoint(
                            (image.width()*0.28076409364683347 + (i * deltaQuestionP3) + (deltaRowP3/2)).toInt(),
                            (image.height()*0.2292427322425941 + (j * deltaRowP3) + (deltaRowP3/2)).toInt(),
                            "Yellow"
                        )
                    )
                    break
                }
            }
        }
        GradeUtils2025KHTN10.matToBitmap(tempImage)

        // Markers are mapped back into the original photo so they can be drawn there.
        val originalCirclePointsPart3 = convertCirclePointsToOriginalImageSpace(circlePointsPart3, m)

        // trimEnd removes trailing blank columns, so a read of "1", ",", "5", " " gives "1,5".
        // That equals a key of "1.5" after its dot becomes a comma, and the answer scores 1.
        val answerPart3String = listAnswerP3.joinToString("").trimEnd()
        // associate keeps insertion order, so values join in character order.
        val key3NumberCorrect = if (answerPart3String == keyQ1P3.values.joinToString("")) 1 else 0
        selectedAnswerList.add(
            SelectedAnswer(
                answer = "${listAnswerP3.joinToString("")}",
                startQuestion + 1
            )
        )
        answerList.add(
            Answer(
                key3NumberCorrect != 0, startQuestion + 1
            )
        )
        return ProcessAnswerResultPart3(
           processedImage = image,
            resultText = answerPart3String,
            correct = key3NumberCorrect,
            score = key3NumberCorrect * scorePerOneP3,
            transformedPoints = originalCirclePointsPart3, questionAnswerList = answerList, questionSelectedAnswerList = selectedAnswerList
        )
    }

    /**
     * Only the key at startIndex (entry 0) is used. It is trimmed, dots become commas, and
     * split("") gives one string per character plus empty ends, which are filtered out. If no key
     * exists at startIndex, the !! throws NullPointerException.
     */
    private fun convertKeyP3ListToMap(keyP3s: List<KeyP3>, startIndex: Int, numberQuestion: Int): Map<Int, String> {
        val fromToKeyP3 = keyP3s.drop(startIndex).take(numberQuestion).withIndex().associate { (index, keyP3) ->
            index to keyP3.answer
        }
        var temp: Int = 0
        val resultKey = fromToKeyP3[0]
            ?.trim()
            ?.replace(".", ",")
            ?.split("")?.filter { it.isNotEmpty() }
            ?.toTypedArray()!!.toList().associate { letter ->
                temp++ to letter
            }

        return resultKey
    }

    /**
     * Inverts transformMatrix, pushes each point through perspectiveTransform, truncates the
     * result to Int and keeps the colour.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseTransformMatrix = Mat()
        Core.invert(transformMatrix, inverseTransformMatrix)

        val originalCirclePoints = mutableListOf<CirclePoint>()
        for (circle in circlePoints) {
            val point = MatOfPoint2f(Point(circle.x.toDouble(), circle.y.toDouble()))
            val transformedPoint = MatOfPoint2f()
            Core.perspectiveTransform(point, transformedPoint, inverseTransformMatrix)
            val originalPoint = transformedPoint.toArray()[0]
            originalCirclePoints.add(CirclePoint(originalPoint.x.toInt(), originalPoint.y.toInt(), circle.color))
        }
        return originalCirclePoints
    }

}
