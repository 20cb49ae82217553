/*
 * Grades one or two true/false questions of the second part, each made of four statements a-d,
 * from a perspective-corrected sheet image. processAnswerPartTwoImage crops and thresholds a
 * region and splits it into four rows and four square-cell columns, with columns 0-1 for the first
 * question and 2-3 for the second. It then asks checkFillQMP2 which cell of each pair is filled.
 * The two convertKeyP2ListToMapQ helpers turn the flat key list into column indices keyed by
 * labels such as "1a" or "2c", and statements are counted correct against them. One marker per
 * statement is placed at the key's cell and mapped back through the inverse of m, and each
 * question's correct count is scored through scorePerOneP2.
 */
package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.checkFillQMP2
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.createThresh
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImageUnt2025 {
    fun processAnswerPartTwoImage(
        image: Mat,
        m: Mat?,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int,
        numOfQuestions: Int,
        scorePerOneP2: Map<Int, Double>
    ): ProcessAnswerResultPart2 {
        matToBitmap(image)
        var leftProportion = 0.10867637084572442
        var rightProportion = 0.18839672353524287
        // Margins are fractions of the image size, with another horizontal pair when
        // fromQuestionNum is 6. Example: a 1000-pixel-tall image is cropped from y = 63 with a
        // height of about 512 (1000 - 64.0 - 424.0).
        if(fromQuestionNum == 6){
            leftProportion = 0.12929054683135743
            rightProportion = 0.03444851343802371
        }
        val topProportion = 0.06399400956166118
        val bottomProportion = 0.4239963135764068
        val width = image.width() - (image.width() * leftProportion) - (image.width() * rightProportion)
        val height = image.height() - (image.height() * topProportion) - (image.height() * bottomProportion)
        val partTwoImage = image.submat(Rect((image.width() * leftProportion).toInt(), (image.height() * topProportion).toInt(),
            width.toInt(), height.toInt())
        )
        //begin part 2
        val thresh = createThresh(partTwoImage)
        matToBitmap(thresh)
        // keyP2s holds four statements per question, so the first question starts at index
        // fromQuestionNum * 4 and the second reads the next four. Example: fromQuestionNum 2 reads
        // entries 8-11, then 12-15.
        val currentQuestionNumIndex = fromQuestionNum*4
        var keyPart2I = convertKeyP2ListToMapQ1(keyP2s, currentQuestionNumIndex, 4)
        // With one question this map stays empty and no second-question step runs below.
        var keyPart2II = if (numOfQuestions == 2){
            convertKeyP2ListToMapQ2(keyP2s, currentQuestionNumIndex+4, 4)
        }else{
            HashMap<String, Int>()
        }

        val options = arrayOf("a","b","c","d")
        // Cells are squares of side heightPart2 and columns start widthPart2 apart, so column 3
        // ends exactly at the right edge. Example: a 200 x 230 threshold gives 50-pixel cells and
        // columns at x = 0, 60, 120, 180.
        val heightPart2 = thresh.height().toDouble() / 4 // 4 row abcd
        val widthPart2 = (thresh.width() - heightPart2) / 3 // 2 column, 1 cot abcd
        val selectedMapQ2 = mutableMapOf<String, Int>()
        val answerKeyQuestions2 = mutableListOf<Answer>()
        val selectedAnswerQuestions2 = mutableListOf<SelectedAnswer>()

        var totalCorrectQ1 = 0
        var totalCorrectQ2 = 0
        // begin part 2

        for(i in 0..3){ // row 0,1,2,3
            var result = "1"+options[i]
            var listRectPart2 = mutableListOf<Rect>()
            for(j in 0..1){ // column 0,1
                var rectPart2 = Rect((0.0+(j*widthPart2)).toInt(), (0.0+(i*heightPart2)).toInt(), heightPart2.toInt(), heightPart2.toInt())
                listRectPart2.add(rectPart2)
                matToBitmap(thresh)
                println("Tester")
            }
            // A result of 0 or 1 is compared directly with the key's 0 (true) or 1 (false). A
            // result of -1 or -2 is kept in selectedMapQ2 but recorded as an empty selection
            // string.
            val result1 = checkFillQMP2(listRectPart2, thresh) // can be -2 to 1
            val selectedQMP2 = when(result1){
                -1 -> ""
                -2 -> ""
                else -> result1.toString()
            }
            when(result1){
                -1 -> selectedMapQ2.put(result, result1)
                -2 -> selectedMapQ2.put(result, result1)
                else -> selectedMapQ2.put(result, result1)
            }
            // A statement counts only when its reading equals the key's column; a negative reading
            // or a missing key entry never does.
            var isCorrect = false
            if(keyPart2I != null && selectedMapQ2[result] != null && selectedMapQ2[result] == keyPart2I!![result]){
                ++totalCorrectQ1
                isCorrect = true
            }
            // Example: fromQuestionNum 0 numbers the first question's rows 1-4 and, with +5 below,
            // the second question's rows 5-8.
            val numQuestion = currentQuestionNumIndex+i
            selectedAnswerQuestions2.add(SelectedAnswer(selectedQMP2, numQuestion+1))
            answerKeyQuestions2.add(Answer(isCorrect, numQuestion+1))
            //end part 2, next part 2
            if(numOfQuestions == 2){
                result = "2"+options[i]
                listRectPart2 = mutableListOf<Rect>()
                for(j in 2..3){ // column 2,3
                    var rectPart2 = Rect((0.0+(j*widthPart2)).toInt(), (0.0+(i*heightPart2)).toInt(), heightPart2.toInt(), heightPart2.toInt())
                    listRectPart2.add(rectPart2)
                    matToBitmap(thresh)
                }
                // Columns 2 and 3 form this pair, and the 0/1 result is compared with the second
                // key map exactly as for the first question.
                val result1 = checkFillQMP2(listRectPart2, thresh) // can be -2 to 1
                val selectedQMP2 = when(result1){
                    -1 -> ""
                    -2 -> ""
                    else -> result1.toString()
                }
                when(result1){
                    -1 -> selectedMapQ2.put(result, result1)
                    -2 -> selectedMapQ2.put(result, result1)
                    else -> selectedMapQ2.put(result, result1)
                }
                var isCorrect = false
                if(keyPart2II != null && selectedMapQ2[result] != null && selectedMapQ2[result] == keyPart2II!![result]){
                    ++totalCorrectQ2
                    isCorrect = true
                }
                selectedAnswerQuestions2.add(SelectedAnswer(selectedQMP2, numQuestion+5))
                answerKeyQuestions2.add(Answer(isCorrect, numQuestion+5))
                //end part 2
            }

        }
        val circlePoints: MutableList<CirclePoint> = mutableListOf()
        //begin part 2
        for(i in 0..3){ // row 0,1,2,3
            var result = "1"+options[i]
            for(j in 0..1){ // column 0,1
                var offsetRow =  i*heightPart2
                if(selectedMapQ2[result] == keyPart2I?.get(result)) {
                    // draw
                    val offsetCol = keyPart2I?.get(result)!! * widthPart2
                    var offset = heightPart2/2
                    // The marker is the center of the key's cell in the crop, shifted by the crop
                    // origin into the coordinates of image. Example: with 50-pixel cells and
                    // widthPart2 60, key 1 on row 2 sits at crop point (85, 125).
                    val point = Point((image.width() * leftProportion)+offset+offsetCol, (image.height() * topProportion)+offset+offsetRow)
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))
                    break
                } else if(selectedMapQ2[result] != keyPart2I?.get(result) && (selectedMapQ2[result]==-1 || selectedMapQ2[result]==-2)){
                    // draw
                    var offsetCol = keyPart2I?.get(result)!! * widthPart2
                    var offset = heightPart2/2
                    val point = Point((image.width() * leftProportion)+offset+offsetCol, (image.height() * topProportion)+offset+offsetRow)
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                    break
                } else if(selectedMapQ2[result] != keyPart2I?.get(result)){
                    // draw
                    var offsetCol = keyPart2I?.get(result)!! * widthPart2
                    var offset = heightPart2/2
                    val point = Point((image.width() * leftProportion)+offset+offsetCol, (image.height() * topProportion)+offset+offsetRow)
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Red"))
                    break
                }else if(selectedMapQ2[result] == -1 || selectedMapQ2[result] == -2){
                    // draw
                    var offsetCol = keyPart2I?.get(result)!! * widthPart2
                    var offset = heightPart2/2
                    val point = Point((image.width() * leftProportion)+offset+offsetCol, (image.height() * topProportion)+offset+offsetRow)
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                    break
                }
            }
            if(numOfQuestions == 2){
                result = "2"+options[i]
                for(j in 2..3){ // column 2,3
                    var offsetRow =  i*heightPart2

                    if(selectedMapQ2[result] == keyPart2II?.get(result)) {
                        // draw
                        var offsetCol = (keyPart2II?.get(result)!!+2) * widthPart2
                        var offset = heightPart2/2

                        val point = Point((image.width() * leftProportion)+offset+offsetCol, (image.height() * topProportion)+offset+offsetRow)
                        circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))
                        break
                    } else if(selectedMapQ2[result] != keyPart2II?.get(result) && (selectedMapQ2[result] == -1 || selectedMapQ2[result] == -2)){
                        // draw
                        var offsetCol = (keyPart2II?.get(result)!!+2) * widthPart2
                        var offset = heightPart2/2
                        val point = Point((image.width() * leftProportion)+offset+offsetCol, (image.height() * topProportion)+offset+offsetRow)
                        circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                        break
                    } else if(selectedMapQ2[result] != keyPart2II?.get(result)){
                        // draw
                        var offsetCol = (keyPart2II?.get(result)!!+2) * widthPart2
                        var offset = heightPart2/2
                        val point = Point((image.width() * leftProportion)+offset+offsetCol, (image.height() * topProportion)+offset+offsetRow)
                        circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Red"))
                        break
                    }else if(selectedMapQ2[result] == -1 || selectedMapQ2[result] == -2){
                        // draw
                        var offsetCol = (keyPart2II?.get(result)!!+2) * widthPart2
                        var offset = heightPart2/2
                        val point = Point((image.width() * leftProportion)+offset+offsetCol, (image.height() * topProportion)+offset+offsetRow)
                        circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                        break
                    }
                }
            }

        }
        matToBitmap(thresh)
        //end part 2

        // convert point on coordinate plain of image get from camera to coordinate plain of original image
        val circleInformationOriginalWrapped = convertCirclePointsToOriginalImageSpace(circlePoints, m)
        // scorePerOneP2 maps a count of correct statements (0-4) to a question's score, and a
        // count with no entry scores 0.0. With one question totalCorrectQ2 stays 0, so score2 is
        // whatever the map holds for 0.
        val score1 = scorePerOneP2[totalCorrectQ1] ?: 0.0
        val score2 = scorePerOneP2[totalCorrectQ2] ?: 0.0
        return ProcessAnswerResultPart2(image, totalCorrectQ1, totalCorrectQ2,
            score1, score2, circleInformationOriginalWrapped, answerKeyQuestions2, selectedAnswerQuestions2)
    }
    // convert List<KeyP2> to Map<String, Int>: 1a..1d -> 0 when the answer is true, 1 when false
    private fun convertKeyP2ListToMapQ1(keyP2s: List<KeyP2>, startIndex: Int, size: Int): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        val lables = arrayOf("a", "b", "c", "d")
        // take(4) yields indexes 0-3, so index % 4 leaves them unchanged. If fewer than four
        // entries remain, the later labels get no key.
        for ((index, keyP2) in keyP2s.drop(startIndex).take(size).withIndex()) {
            // true -> column 0, false -> column 1
            val value = if(keyP2.answer == true){
                0
            }else{
                1
            }
            result["1"+lables[index % 4]] = value
        }
        return result
    }
    // convert List<KeyP2> to Map<String, Int>: 2a..2d -> 0 when the answer is true, 1 when false
    private fun convertKeyP2ListToMapQ2(keyP2s: List<KeyP2>, startIndex: Int, size: Int): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        val lables = arrayOf("a", "b", "c", "d")
        // The same mapping as for the first question, but labels start with "2" to match the keys
        // built for columns 2-3.
        for ((index, keyP2) in keyP2s.drop(startIndex).take(size).withIndex()) {
            // true -> column 0, false -> column 1
            val value = if(keyP2.answer == true){
                0
            }else{
                1
            }
            result["2"+lables[index % 4]] = value
        }
        return result
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Inverts the transform once, then maps each marker back with perspectiveTransform,
        // truncating to whole pixels and keeping its color.
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)
        return circlePoints.map { circlePoint ->
            val point = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val result = MatOfPoint2f()
            Core.perspectiveTransform(point, result, inverseMatrix)
            val transformedPoint = result.toArray()[0]
            CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), circlePoint.color)
        }
    }
}
