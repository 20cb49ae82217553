/*
 * Grades a part-two block of true/false statements from a photographed sheet: one or two
 * questions, each with statements a to d, laid out as four rows with two columns per question.
 * After warping and thresholding, each row's column pair is checked and compared with a key where
 * 0 means true and 1 means false. The count of correct statements per question picks a score from
 * scorePerOneP2. A second pass places one colored circle per statement on the key's column, and
 * those centers are mapped back to the input photo through the inverse warp.
 */
package com.example.chamtn2025cs.utils

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImage {
    fun processAnswerPartTwoImage(image: Mat, keyP2s: List<KeyP2>, fromQuestionNum: Int, numOfQuestions: Int, scorePerOneP2: Map<Int, Double>): ProcessAnswerResultPart2 {
        GradeUtils.matToBitmap(image)

        // Transform perspective
        val paper = PerspectiveTransformPaper()
        val imgWarpColored = paper.getPerspectiveTransformPaper(image).warpedImage
        GradeUtils.matToBitmap(imgWarpColored)
        // create thresh
        val imgThresh = GradeUtils.createThresh(imgWarpColored)
        GradeUtils.matToBitmap(imgThresh)

        //Process if check correct answer
        val w = imgWarpColored.width()
        val h = imgWarpColored.height()
        val widthBgr = 241.27
        val heightBgr = 199.86
        val widthRatio = w/widthBgr      // Ratio in width
        val heightRatio = h/heightBgr    // Ratio in height
        val chuaX1 = 60.99*widthRatio       // Starting point of first box
        val chuaY1 = 88.38*heightRatio       // Starting point of first box
        val boxW = 15.5*widthRatio        // Size of each box
        // Example: a warped width of 482.54 px gives widthRatio 2.0, chuaX1 121.98 and wBox
        // (482.54 - 59.2 - 121.98) / 3, about 100.5 px between the four column centers.
        val wBox = (w - 29.6*widthRatio - chuaX1)/3
        // Example: with h=200, heightRatio is about 1.0, chuaY1 is about 88.4 and hBox is (200 - 25 -
        // 88.4) / 3, about 28.9 px.
        val hBox = (h - heightRatio*25 - chuaY1)/3

        val statementLetters = arrayOf("a","b","c","d")//Part 2 question
        var csDung1 = 0
        var csDung2 = 0

        // Holds each statement's raw check result under keys "1a" to "1d" and "2a" to "2d",
        // including -1 and -2, so the circle pass can tell those results apart from a wrong mark.
        val selectedByStatement = mutableMapOf<String, Int>()
        // Statements are taken four per question: with fromQuestionNum 1, question one reads
        // keyP2s[4..7] and question two reads keyP2s[8..11].
        val keyMapQ1 = convertKeyP2ListToMapQ1(keyP2s, fromQuestionNum * 4, 4)
        // cong them cho part 2
        val keyMapQ2: Map<String, Int>
        if(numOfQuestions == 2){
            keyMapQ2 = convertKeyP2ListToMapQ2(keyP2s, fromQuestionNum * 4 + 4, 4)
        }else{
            keyMapQ2 = mapOf()
        }
        val correctAnswers = mutableListOf<Answer>()
        val studentAnswers = mutableListOf<SelectedAnswer>()
        for (i in 0 until 4) {
            var isCorrect = false
            var selectedAnswer = ""
            // Chon 1 trong 4 cau
            val rects = mutableListOf<Rect>()
            var csKey = "1" + statementLetters[i]
            for (j in 0 until 2) {
                // Question one uses columns 0 and 1 of row i; each rect is a square around the box
                // center, padded 4 px on each side.
                val x = chuaX1 - boxW / 2 - 4 + j * wBox
                val y = chuaY1 - boxW / 2 - 4 + i * hBox

                rects.add(Rect(x.toInt(), y.toInt(), (8 + boxW).toInt(), (8 + boxW).toInt()))
                GradeUtils.matToBitmap(imgThresh)
            }

            // -1 and -2 both count as no usable mark; any other result is compared directly with
            // the key's 0 or 1, and csDung1 counts the matches.
            val getIndex = GradeUtils.checkFillQMP2(rects, imgThresh)

            if (getIndex != -1 && getIndex != -2) {
                selectedByStatement[csKey] = getIndex
                selectedAnswer = getIndex.toString()
                if (keyMapQ1[csKey] != null) {
                    isCorrect = selectedByStatement[csKey] == keyMapQ1[csKey]
                    if(isCorrect){
                        csDung1++
                    }
                }
            }else{
                selectedByStatement[csKey] = getIndex
            }
            // Statement numbers are 1-based across the block: fromQuestionNum 1 reports 5 to 8
            // here and 9 to 12 for question two, and a row without a usable mark is stored with an
            // empty selection.
            studentAnswers.add(SelectedAnswer(selectedAnswer, fromQuestionNum * 4 + i+1))
            correctAnswers.add(Answer(isCorrect, fromQuestionNum * 4 + i+1))

            // Chon 1 trong 4 cau
            if (numOfQuestions == 2){
                isCorrect = false
                selectedAnswer = ""
                val rects2 = mutableListOf<Rect>()
                csKey = "2" + statementLetters[i]
                // Question two reads columns 2 and 3 of the same row, and its result is checked
                // against keyMapQ2 in the same way, counted in csDung2.
                for (j in 2 until 4) {
                    val x = chuaX1 - boxW / 2 - 4 + j * wBox
                    val y = chuaY1 - boxW / 2 - 4 + i * hBox

                    rects2.add(Rect(x.toInt(), y.toInt(), (8 + boxW).toInt(), (8 + boxW).toInt()))
                    GradeUtils.matToBitmap(imgThresh)
                }
                val getIndex2 = GradeUtils.checkFillQMP2(rects2, imgThresh)

                if (getIndex2 != -1 && getIndex2 != -2) {
                    selectedByStatement[csKey] = getIndex2
                    selectedAnswer = getIndex2.toString()
                    if (keyMapQ2[csKey] != null) {
                        isCorrect = selectedByStatement[csKey] == keyMapQ2[csKey]
                        if (isCorrect) {
                            csDung2++
                        }
                    }
                }else{
                    selectedByStatement[csKey] = getIndex2
                }
                studentAnswers.add(SelectedAnswer(selectedAnswer, fromQuestionNum * 4 + i+5))
                correctAnswers.add(Answer(isCorrect, fromQuestionNum * 4 + i+5))
            }


        }

        val pointsCircle = mutableListOf<CirclePoint>()
        for (i in 0 until 4) {
            var csKey = "1" + statementLetters[i]
            // Each branch breaks, so one circle is placed per statement, always on the key's
            // column: green when the stored result equals the key, yellow for -1 or -2, red
            // otherwise. A statement with no key entry reaches the !! and throws, because its
            // stored result never equals null.
            for (j in 0 until 2){
                val yDis = i * hBox
                if (selectedByStatement[csKey] == keyMapQ1[csKey]) {
                    val xDis = (keyMapQ1[csKey]!! + 0) * wBox
                    val pointFinal = Point(chuaX1 + xDis, chuaY1 + yDis)
                    pointsCircle.add(CirclePoint(pointFinal.x.toInt(), pointFinal.y.toInt(), "Green"))
                    break
                } else if (selectedByStatement[csKey] != keyMapQ1[csKey]) {
                    if (selectedByStatement[csKey] == -1 || selectedByStatement[csKey] == -2) {
                        val xDis = (keyMapQ1[csKey]!! + 0) * wBox
                        val pointFinal = Point(chuaX1 + xDis, chuaY1 + yDis)
                        pointsCircle.add(CirclePoint(pointFinal.x.toInt(), pointFinal.y.toInt(), "Yellow"))
                        break
                    } else {
                        val xDis = (keyMapQ1[csKey]!! + 0) * wBox
                        val pointFinal = Point(chuaX1 + xDis, chuaY1 + yDis)
                        pointsCircle.add(CirclePoint(pointFinal.x.toInt(), pointFinal.y.toInt(), "Red"))
                        break
                    }
                }
            }


            // Chon 1 trong 4 cau
            if (numOfQuestions == 2){
                csKey = "2" + statementLetters[i]
                for (j in 2 until 4){
                    val yDis = i * hBox
                    if (selectedByStatement[csKey] == keyMapQ2[csKey]) {
                        // Question two's columns start at 2, so key 1 (false) for "2c" puts the
                        // circle at column 3, row 2.
                        val xDis = (keyMapQ2[csKey]!! + 2) * wBox
                        val pointFinal = Point(chuaX1 + xDis, chuaY1 + yDis)
                        pointsCircle.add(CirclePoint(pointFinal.x.toInt(), pointFinal.y.toInt(), "Green"))
                        break
                    } else if (selectedByStatement[csKey] != keyMapQ2[csKey]) {
                        if (selectedByStatement[csKey] == -1 || selectedByStatement[csKey] == -2) {
                            val xDis = (keyMapQ2[csKey]!! + 2) * wBox
                            val pointFinal = Point(chuaX1 + xDis, chuaY1 + yDis)
                            pointsCircle.add(CirclePoint(pointFinal.x.toInt(), pointFinal.y.toInt(), "Yellow"))
                            break
                        } else {
                            val xDis = (keyMapQ2[csKey]!! + 2) * wBox
                            val pointFinal = Point(chuaX1 + xDis, chuaY1 + yDis)
                            pointsCircle.add(CirclePoint(pointFinal.x.toInt(), pointFinal.y.toInt(), "Red"))
                            break
                        }
                    }
                }
            }

        }
        // The LU inverse of the warp matrix comes from a fresh call on the input image, and each
        // circle center is sent through Core.perspectiveTransform alone to get photo coordinates.
        val matrixTransform = paper.getPerspectiveTransformPaper(image).transformMatrix
        //invert 2dMatrixTransform
        val matrixTransformInverse = Mat()
        Core.invert(matrixTransform, matrixTransformInverse, Core.DECOMP_LU)

        //reverse perspective
        val secondPointsCircle = mutableListOf<CirclePoint>()
        for (i in pointsCircle.indices) {
            val pucha = MatOfPoint2f(Point(pointsCircle[i].x.toDouble(), pointsCircle[i].y.toDouble()))
            val result = MatOfPoint2f()
            Core.perspectiveTransform(pucha, result, matrixTransformInverse)
            val angleCorr2Array = result.toArray()
            val x = angleCorr2Array[0].x
            val y = angleCorr2Array[0].y

            secondPointsCircle.add(CirclePoint(x.toInt(), y.toInt(), pointsCircle[i].color))
        }

        GradeUtils.matToBitmap(imgWarpColored)
        imgWarpColored.release()

        // scorePerOneP2 is keyed by the number of correct statements, so 3 correct gives
        // scorePerOneP2[3], and a count with no entry scores 0.0. With one question csDung2 stays
        // 0, so resultScoreP2 is the entry for 0.
        val resultScoreP1 = scorePerOneP2[csDung1] ?: 0.0
        val resultScoreP2 = scorePerOneP2[csDung2] ?: 0.0
        return ProcessAnswerResultPart2(imgWarpColored, csDung1, csDung2, resultScoreP1, resultScoreP2, secondPointsCircle, correctAnswers, studentAnswers)
    }

    /**
     * Maps each key statement to the column that should be filled, true to 0 and false to 1, under
     * keys "1a" to "1d" in the order the statements appear.
     */
    private fun convertKeyP2ListToMapQ1(keyP2s: List<KeyP2>, startQuestion: Int, range: Int): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        val csList = arrayOf("a", "b", "c", "d")
        keyP2s.drop(startQuestion).take(range).forEachIndexed { index, keyP2 ->
            map["1" + csList[index%4]] = if (keyP2.answer) 0 else 1
        }
        return map
    }

    /**
     * Same mapping as for question one, but under keys "2a" to "2d", so both maps can share the
     * lookups in selectedByStatement.
     */
    private fun convertKeyP2ListToMapQ2(keyP2s: List<KeyP2>, startQuestion: Int, range: Int): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        val csList = arrayOf("a", "b", "c", "d")
        keyP2s.drop(startQuestion).take(range).forEachIndexed { index, keyP2 ->
            map["2" + csList[index%4]] = if (keyP2.answer) 0 else 1
        }
        return map
    }
}
