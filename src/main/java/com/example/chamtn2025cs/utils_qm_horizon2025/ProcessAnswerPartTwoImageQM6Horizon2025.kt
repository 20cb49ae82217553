/*
 * Grades a block of four true/false statements from an already warped answer-sheet image. It crops
 * the block by fixed proportions and thresholds it, then reads which of two side-by-side bubbles
 * is filled in each row. Each reading is checked against a 0/1 key derived from boolean `KeyP2`
 * answers. The number of matching rows selects the score from `scorePerOneP2`, and per-row markers
 * are mapped back to the original photo through the inverse of `m`.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025.checkFillQMP2
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025.createThresh
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartTwoImageQM6Horizon2025 {

    /**
     * `fromQuestionNum` is a block index. Its statements are `keyP2s[4*fromQuestionNum .. +3]`,
     * numbered `4*fromQuestionNum+1` to `+4`.
     */
    fun processAnswerPartTwoImage(
        image: Mat,
        m: Mat?,
        keyP2s: List<KeyP2>,
        fromQuestionNum: Int,
        numOfQuestions: Int,
        scorePerOneP2: Map<Int, Double>
    ): ProcessAnswerResultPart2 {
        matToBitmap(image)

        val chooseWidth = 2.94
        var coordWidth = 25.13
        var rightWidth = 12.56
        val widthImg: Double
        val heightImg: Double
        val percentageX: Double
        val percentageY: Double
        val percentageWidth: Double
        val percentageHeight: Double

        // Block 3 uses a different right margin and reference width, and measures on the image
        // width minus 30 pixels.
        widthImg = if (fromQuestionNum == 3) {
            rightWidth = 14.67
            coordWidth = 27.23
            (image.width() - 30).toDouble()
        } else {
            image.width().toDouble()
        }
        heightImg = image.height().toDouble()

        // Worked example, default case, image 1000x1000: x = 2.94/25.13*1000 ≈ 116.99, giving 116.
        // y = 180.69, giving 180. w = 1000 − 116.99 − 499.8 ≈ 383, and h = 1000 − 180.69 − 399.96
        // ≈ 419.
        percentageX = chooseWidth / coordWidth * widthImg
        percentageY = 0.1806887532693984 * heightImg
        percentageWidth = widthImg - percentageX - (rightWidth / coordWidth * widthImg)
        percentageHeight = heightImg - percentageY - (0.39995640802092414 * heightImg)
        // Rect(x, y, w, h)
        val x = percentageX.toInt()
        val y = percentageY.toInt()
        val w = percentageWidth.toInt()
        val h = percentageHeight.toInt()
        val roi = Rect(x, y, w, h)
        val croppedImage = image.submat(roi)

        val thresh = createThresh(croppedImage)

        matToBitmap(thresh)

        var countX = 0

        val widthOfImg = thresh.width().toDouble()

        val solutionList = arrayOf("a", "b", "c", "d")

        // Cells are square with side height/4. The second bubble starts at width − side, so it
        // ends at the right edge of the crop.
        val heightOfCell = thresh.height().toDouble() / 4

        val widthOfCell = (widthOfImg - heightOfCell) / 1

        val xy = 0.0

        val map = mutableMapOf<String, Int>()

        // Expected bubble per row, keyed "1a".."1d".
        val keyChooseListQ1 = convertKeyP2ListToMapQ1(keyP2s, 4*fromQuestionNum, 4)

        val selectedAnswers = ArrayList<SelectedAnswer>()
        val correctAnswer = ArrayList<Answer>()

        // Each statement row has two bubbles side by side
        for (j in 0 until 4) {
            // The same key names as in `convertKeyP2ListToMapQ1` let the read value and the
            // expected value be compared per row.
            val key = "1" + solutionList[j]
            val roiRec = ArrayList<Rect>()
            for (i in 0 until 2) {
                val x = i * widthOfCell + xy
                var y = xy
                y += j * heightOfCell
                roiRec.add(Rect(x.toInt(), y.toInt(), heightOfCell.toInt(), heightOfCell.toInt()))
                matToBitmap(thresh)
                println("Dung")
            }
            // 0 or 1 is the filled bubble. −1 and −2 are stored as-is and count as blank or
            // invalid.
            val cnt: Int = checkFillQMP2(roiRec, thresh)
            val selected: String
            var isCorrect = false

            if (cnt == -2 || cnt == -1) {
                map[key] = cnt
                selected = ""
            } else {
                map[key] = cnt
                selected = cnt.toString()
                val keyAnswer = keyChooseListQ1[key]
                // Only readable rows can count; a row whose key is missing never counts.
                if (keyAnswer != null && map[key] == keyAnswer) {
                    countX++
                    isCorrect = true
                }
            }

            // The selection is "" for blank or invalid rows, otherwise "0" or "1".
            selectedAnswers.add(SelectedAnswer(selected, (fromQuestionNum*4 )+ j + 1))
            correctAnswer.add(Answer(isCorrect, (fromQuestionNum*4 )+ j + 1))
        }

        val answerRois = mutableListOf<CirclePoint>()
        var color: String
        var point: org.opencv.core.Point
        // Mark the expected bubble of each row: green when matched, red when wrong, yellow when blank or invalid
        for (i in 0 until 4) {
            val key = "1" + solutionList[i]
            // Every branch breaks, and the position depends on the key rather than `k`, so each
            // row gets exactly one marker at the expected bubble. A missing key for a row makes
            // `!!` throw.
            for (k in 0 until 2) {
                val rowY = i * heightOfCell
                if (map[key] == keyChooseListQ1[key]) {
                    color = "Green"
                    // `x` and `y` here are the crop origin from above. The centre is origin + half
                    // a cell + column offset (0 or widthOfCell) + row offset.
                    val colX = keyChooseListQ1[key]!!.toDouble() * widthOfCell
                    point = org.opencv.core.Point(
                        x + heightOfCell / 2 + colX,
                        y + heightOfCell / 2 + rowY
                    )
                    answerRois.add(CirclePoint(point.x.toInt(), point.y.toInt(), color))
                    break
                } else if (map[key] != keyChooseListQ1[key] && map[key] != -1 && map[key] != -2) {
                    // A readable wrong answer is marked red at the expected bubble, not at the one
                    // filled.
                    color = "Red"
                    val colX = keyChooseListQ1[key]!!.toDouble() * widthOfCell
                    point = org.opencv.core.Point(
                        x + heightOfCell / 2 + colX,
                        y + heightOfCell / 2 + rowY
                    )
                    answerRois.add(
                        CirclePoint(point.x.toInt(), point.y.toInt(), color)
                    )
                    break
                } else if (map[key] == -1 || map[key] == -2) {
                    // Blank or invalid rows get a yellow marker showing where the answer should
                    // have been.
                    color = "Yellow"
                    val colX = keyChooseListQ1[key]!!.toDouble() * widthOfCell
                    point = org.opencv.core.Point(
                        x + heightOfCell / 2 + colX,
                        y + heightOfCell / 2 + rowY
                    )
                    answerRois.add(
                        CirclePoint(point.x.toInt(), point.y.toInt(), color)
                    )
                    break
                }
            }
        }

        matToBitmap(thresh)

        val realMappingRois = convertCirclePointsToOriginalImageSpace(answerRois, m)

        // The score depends on how many of the four rows matched, not on each row separately. A
        // count absent from the map scores 0.0.
        val points = scorePerOneP2[countX] ?: 0.0

        return ProcessAnswerResultPart2(
            processedImage = image,
            correct1 = countX,
            score1 = points,
            transformedPoints = realMappingRois,
            questionAnswerList = correctAnswer,
            questionSelectedAnswerList = selectedAnswers
        )
    }

    /**
     * A true statement maps to bubble 0 and a false one to bubble 1, e.g. [true,false,false,true]
     * gives {1a:0,1b:1,1c:1,1d:0}. With fewer than four entries available, the later rows have no
     * key.
     */
    private fun convertKeyP2ListToMapQ1(keyP2List: List<KeyP2>, startIndex: Int, count: Int): MutableMap<String, Int> {
        val result = mutableMapOf<String, Int>()
        val solutionList = arrayOf("a", "b", "c", "d")

        keyP2List
            .drop(startIndex)
            .take(count)
            .forEachIndexed { index, keyP2 ->
                val point = if (!keyP2.answer) 1 else 0
                val key = "1" + solutionList[index % 4]
                result[key] = point
            }

        return result
    }

    private fun convertCirclePointsToOriginalImageSpace(circlePoints: List<CirclePoint>, transformMatrix: Mat?): List<CirclePoint> {
        // Step 1: Invert the transformation matrix

        val inverseM = Mat()
        // The inverse maps marker points from the warped image back to the source photo. Each is
        // truncated to Int after transformation.
        Core.invert(transformMatrix, inverseM)

        // Step 2: Convert circlePoints to MatOfPoint2f
        val realMappingRois = mutableListOf<CirclePoint>()

        circlePoints.forEach { point ->
            val srcPoint = MatOfPoint2f(org.opencv.core.Point(point.x.toDouble(), point.y.toDouble()))
            val dstPoint = MatOfPoint2f()

            // Step 3: Apply perspective transformation to convert the points
            Core.perspectiveTransform(srcPoint, dstPoint, inverseM)
            // Step 4: Extract the transformed point
            val transformedPoint = dstPoint.toArray()[0]

            // Add the transformed coordinates back to the result
            realMappingRois.add(
                CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), point.color)
            )
        }

        return realMappingRois
    }
}
