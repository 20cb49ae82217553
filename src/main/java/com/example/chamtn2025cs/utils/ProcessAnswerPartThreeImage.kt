/*
 * Grades one part-three numeric answer from a photographed sheet and works out where colored
 * circles should go on that photo. The image is warped to a flat paper view and thresholded. A
 * grid of 4 columns by 12 rows is then laid out from fixed ratios, and each column is checked once
 * and turned into one character of answerChars. The joined characters are compared with the key
 * string for all-or-nothing credit. Circle centers are computed in the warped view and then mapped
 * back through the inverse warp into the input image's coordinates.
 */
package com.example.chamtn2025cs.utils

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.SelectedAnswer
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartThreeImage {
    fun processAnswerPartThreeImage(image: Mat, keyP3s: List<KeyP3>, startQuestion: Int, scorePerOneP3: Double): ProcessAnswerResultPart3 {
        GradeUtils.matToBitmap(image)

        // Transform perspective
        val paper = PerspectiveTransformPaper()
        val imgWarpColored = paper.getPerspectiveTransformPaper(image).warpedImage
        GradeUtils.matToBitmap(imgWarpColored)
        // create thresh
        val imgThresh = GradeUtils.createThresh(imgWarpColored)
        GradeUtils.matToBitmap(imgThresh)

        // Process if only check correct answer
        val w = imgWarpColored.width()
        val h = imgWarpColored.height()
        val widthBgr = 180.955
        val heightBgr = 372.6
        // Example: with a warped width of 362 px, widthRatio is about 2.0, so chuaX1 is about 110.3 and
        // boxW is about 31.
        val widthRatio = w/widthBgr      // Ratio in width
        val heightRatio = h/heightBgr    // Ratio in height
        val chuaX1 = 55.15*widthRatio    // Starting point of first box
        val chuaY1 = 23.26*heightRatio    // Starting point of first box
        val boxW = 15.5*widthRatio       // Size of each box
        val wBox = (w - 35.6*widthRatio - chuaX1)/3
        // Example: a warped height of 745.2 px gives heightRatio 2.0, chuaY1 46.52 and hBox (745.2
        // - 35.16 - 46.52) / 11, about 60.3 px between row centers, since 11 gaps span the 12
        // rows.
        val hBox = (h - heightRatio*17.58 - chuaY1)/11

        // Row j of the grid is read as answerChars[j], so a column's result indexes straight into
        // this array.
        val answerChars = arrayOf("-",",","0","1","2","3","4","5","6","7","8","9")//part3 question
        // Only the key at index startQuestion is used; its characters are keyed by column 0, 1, 2,
        // and so on, and correctChars joins them back into the expected string.
        val keyMap = convertKeyP3ListToMap(keyP3s, startQuestion ,1)
        val studentChars = mutableListOf<String>()

        val correctChars = keyMap.values.joinToString("")

        val answers = mutableListOf<Answer>()
        val selectedAnswers = mutableListOf<SelectedAnswer>()

        val pointsCircle = mutableListOf<CirclePoint>()
        for (i in 0 until 4) {
            val rects = mutableListOf<Rect>()
            for (j in 0 until 12) {
                // Each rect is a square centered on (chuaX1 + i*wBox, chuaY1 + j*hBox), padded 4
                // px on each side; with chuaX1 110.3 and boxW 31, column 0 starts at x 90 and is
                // 39 px wide.
                val x = chuaX1 - boxW / 2 - 4 + i * wBox
                val y = chuaY1 - boxW / 2 - 4 + j * hBox

                rects.add(Rect(x.toInt(), y.toInt(), (8 + boxW).toInt(), (8 + boxW).toInt()))
                GradeUtils.matToBitmap(imgThresh)
            }

            // A result of -2 is stored as "x" and -1 as a blank; any other value is a row index
            // into answerChars.
            val getIndex = GradeUtils.checkFillQMP3(rects, imgThresh, i)

            if (getIndex != -2) {
                if (getIndex != -1) {
                    studentChars.add(answerChars[getIndex])
                } else {
                    studentChars.add(" ")
                }
            } else {
                studentChars.add("x")
            }
        }

        // Each column gets at most one circle, because the first matching branch adds it and
        // breaks. An "x" or blank column circles the key's row in yellow, a match is green, and a
        // different mark puts red on the key's row. A column past the key's length circles the
        // student's own mark in yellow, or gets nothing if blank. Example: key "1,5" with column 0
        // read as "1" gives a green circle at row 3.
        for (i in 0 until studentChars.size) {
            for (j in answerChars.indices) {
                val xDis = i * wBox
                val yDis = j * hBox
                if (studentChars[i] == "x" && keyMap[i] == answerChars[j]) {
                    // Circle correct answer with yellow for no answer slice
                    val point = Point(chuaX1 + xDis, chuaY1 + yDis)
                    pointsCircle.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                    break
                } else if (i >= keyMap.size && studentChars[i] == answerChars[j]) {
                    // Circle no answer slice with yellow
                    val point = Point(chuaX1 + xDis, chuaY1 + yDis)
                    pointsCircle.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                    break
                } else if (studentChars[i] == answerChars[j] && keyMap[i] == answerChars[j]) {
                    // Circle correct answer with green
                    val point = Point(chuaX1 + xDis, chuaY1 + yDis)
                    pointsCircle.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))
                    break
                } else if (studentChars[i] != answerChars[j] && studentChars[i] != " " && keyMap[i] == answerChars[j]) {
                    // Circle correct answer with red for wrong answer
                    val point = Point(chuaX1 + xDis, chuaY1 + yDis)
                    pointsCircle.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Red"))
                    break
                } else if (studentChars[i] == " " && keyMap[i] == answerChars[j]) {
                    // Circle correct answer with yellow for no answer
                    val point = Point(chuaX1 + xDis, chuaY1 + yDis)
                    pointsCircle.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                    break
                }
            }
        }

        // The warp matrix comes from a fresh call on the same input image, and its LU inverse maps
        // each circle center from warped coordinates back to the photo.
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

        GradeUtils.matToBitmap(imgThresh)
        imgWarpColored.release()

        // Trailing blank columns are dropped before comparing, so a student "1,5 " matches key
        // "1,5", while any "x" or inner blank fails.
        val isCorrect = if(studentChars.joinToString("").trimEnd() == correctChars) 1 else 0
        val resultScore = isCorrect * scorePerOneP3
        selectedAnswers.add(SelectedAnswer(studentChars.joinToString(""), startQuestion+1))
        answers.add(Answer(isCorrect == 1, startQuestion+1))
        return ProcessAnswerResultPart3(imgWarpColored, studentChars.joinToString("").trimEnd(), isCorrect, resultScore, secondPointsCircle, answers, selectedAnswers)
    }



    /**
     * Example: key " -1.5" is trimmed, its dot becomes a comma, and it becomes {0:"-", 1:"1",
     * 2:",", 3:"5"}; the filter removes the empty ends that split("") yields. A missing entry at
     * startQuestion leaves charList null, and the !! then throws.
     */
    private fun convertKeyP3ListToMap(keyP3s: List<KeyP3>, startQuestion: Int, range: Int): Map<Int, String> {
        val map = mutableMapOf<Int, String>()

        keyP3s.drop(startQuestion).take(range).forEachIndexed { index, keyP3 ->
            map[index] = keyP3.answer
        }

        // Split the key of the first question into single characters
        val mapConvert = mutableMapOf<Int, String>()
        val charList = map[0]?.trim()?.replace(".", ",")?.split("")?.filter { it.isNotEmpty() }?.toTypedArray()

        for (i in 0 until  charList!!.size) {
            mapConvert[i] = charList[i]
        }
        return mapConvert
    }
}
