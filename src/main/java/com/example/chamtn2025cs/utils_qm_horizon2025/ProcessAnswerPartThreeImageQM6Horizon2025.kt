/*
 * Grades one numeric fill-in answer from an already warped answer-sheet image. It crops the answer
 * box by fixed proportions and thresholds it, then reads one filled symbol from each of four
 * 12-row bubble columns. The result is compared as a string with the key text for this question,
 * which gives all or nothing of the score. Each column gets a coloured marker point placed in the
 * full image, and the points are mapped back to the original photo through the inverse of `m`.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025.checkFillQMP3
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025.createThresh
import com.example.chamtn2025cs.utils_qm_horizon2025.GradeUtilsQMHorizon2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class ProcessAnswerPartThreeImageQM6Horizon2025 {

    /**
     * Expects `image` to be the perspective-corrected sheet, and `m` the 3x3 matrix that produced
     * it, since the markers are inverted through `m`. `keyP3s` must have an entry at index
     * `startQuestion`.
     */
    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int,
        scorePerOneP3: Double,
    ): ProcessAnswerResultPart3 {
        matToBitmap(image)

        val chooseWidth = 2.94
        var coordWidth = 25.13
        var rightWidth = 2.94
        var widthOfFinalImg = image.width()
        val heightOfFinalImg: Int

        // Question index 5 uses a different right margin and reference width, and measures
        // proportions on the image width minus 30 pixels.
        if (startQuestion == 5) {
            rightWidth = 5.04
            coordWidth = 27.23
            widthOfFinalImg = image.width() - 30
        }

        heightOfFinalImg = image.height()
        // Worked example, default case, image 1000x834: percentageX = 2.94/25.13*1000 ≈ 116.99, so
        // x = 116. y = 0.047*834 ≈ 39.2, so y = 39. w = 1000 − 116.99 − 116.99 ≈ 766, and h = 834
        // − 2*39.2 ≈ 755.
        val percentageX = chooseWidth / coordWidth * widthOfFinalImg
        val percentageY = 0.04700239808153477

        // Crop away the side margins and the top/bottom bands of the part
        val x = percentageX.toInt()
        val y = percentageY.times(heightOfFinalImg).toInt()

        val w = (widthOfFinalImg - percentageX - rightWidth / coordWidth * widthOfFinalImg).toInt()
        val h = (heightOfFinalImg - percentageY.times(heightOfFinalImg) - percentageY.times(heightOfFinalImg)).toInt()
        val roi = Rect(x, y, w, h)
        val croppedImage = image.submat(roi)

        val thresh = createThresh(croppedImage)

        matToBitmap(thresh)

        // Cells are square with side height/12. Columns step by (width − side)/3, so the fourth
        // column's square ends exactly at the right edge of the crop.
        val heightOfACell = thresh.height().toDouble() / 12
        val widthOfACell = (thresh.width().toDouble() - heightOfACell) / 3

        val xy = 0.0

        // One symbol per column. " " means blank and "x" means the column could not be read as a
        // single mark.
        val answerList = Array(4) { " " }

        val numberOfColumns = 4
        val numberOfRows = 12

        var coordX = xy

        // Symbol of each bubble row, top to bottom
        val key = "-,0123456789"

        var cnt = -1

        // Turns the key text into a map from column index to a single character, e.g. "-1,5" gives
        // {0:"-",1:"1",2:",",3:"5"}.
        val keyChooseList = convertKeyP3ListToMap(keyP3s, startQuestion, 1)

        val correctAnswer = ArrayList<Answer>()
        val selectedAnswers = ArrayList<SelectedAnswer>()

        var color: String

        val answerRois = ArrayList<CirclePoint>()


        // Grid rectangles are drawn on this copy only, so `checkFillQMP3` still reads the undrawn
        // `thresh`.
        val thresHold = thresh.clone()

        for (i in 0 until numberOfColumns) {
            val roiRec = ArrayList<Rect>()
            for (row in 0 until numberOfRows) {
                var y = xy
                val x = i * widthOfACell + coordX
                y += row * heightOfACell
                roiRec.add(Rect(x.toInt(), y.toInt(), heightOfACell.toInt(), heightOfACell.toInt()))

                Imgproc.rectangle(
                    thresHold,
                    roiRec[row].tl(),
                    roiRec[row].br(),
                    Scalar(255.0, 255.0, 255.0),
                    1
                )

                matToBitmap(thresHold)
            }

            // A result of 0..11 is the row index into `key`: 0 gives "-", 1 gives ",", and 2..11
            // give the digits 0..9. Any other value outside −2/−1 would index past `key`.
            cnt = checkFillQMP3(roiRec, thresh, i)

            when (cnt) {
                -2 -> { answerList[i] = "x" }
                -1 -> { answerList[i] = " " }
                else -> { answerList[i] = key[cnt].toString() }
            }
        }

        // Mark the expected bubble of each column: green when matched, red when wrong, yellow when blank or invalid
        for (i in 0 until numberOfColumns) {
            // At most one marker per column, because every branch breaks. A column beyond the
            // key's length that is blank or "x" gets no marker.
            for (j in 0 until numberOfRows) {

                var Y = coordX
                Y += j * heightOfACell

                if (answerList[i] == "x" && keyChooseList[i] == key[j].toString()) {
                    color = "Yellow"
                    // Marker centre in full-image coordinates: the crop origin (percentageX,
                    // percentageY*height) plus the cell's offset plus half a cell side.
                    val point = org.opencv.core.Point(
                        percentageX + i * widthOfACell + heightOfACell / 2,
                        percentageY * heightOfFinalImg + Y + heightOfACell / 2
                    )

                    answerRois.add(CirclePoint(point.x.toInt(), point.y.toInt(), color))

                    break
                } else if ( i >= keyChooseList.size && answerList[i] == key[j].toString()) {
                    // The student filled a column the key has no character for. A yellow marker
                    // goes on the student's own row, since there is no expected row to mark.
                    answerRois.add(CirclePoint(
                        (percentageX + i * widthOfACell + heightOfACell / 2).toInt(),
                        (percentageY * heightOfFinalImg + Y + heightOfACell / 2).toInt(),
                        "Yellow"
                    ))
                    break
                } else if (answerList[i] == key[j].toString() && keyChooseList[i] == key[j].toString()) {
                    color = "Green"

                    answerRois.add(CirclePoint(
                        (percentageX + i * widthOfACell + heightOfACell / 2).toInt(),
                        (percentageY * heightOfFinalImg + Y + heightOfACell / 2).toInt(),
                        color
                    ))

                    break
                } else if (answerList[i] != key[j].toString() && answerList[i] != " " && keyChooseList[i] == key[j].toString()) {
                    // A non-blank, readable symbol that differs from the key is marked red at the
                    // expected row, not at the row the student filled.
                    color = "Red"
                    val point = org.opencv.core.Point(
                        percentageX + i * widthOfACell + heightOfACell / 2,
                        percentageY * heightOfFinalImg + Y + heightOfACell / 2
                    )
                    answerRois.add(CirclePoint(point.x.toInt(), point.y.toInt(), color))
                    break
                }
                else if (answerList[i] == " " && keyChooseList[i] == key[j].toString()) {
                    color = "Yellow"
                    val point = org.opencv.core.Point(
                        percentageX + i * widthOfACell + heightOfACell / 2,
                        percentageY * heightOfFinalImg + Y + heightOfACell / 2
                    )
                    answerRois.add(CirclePoint(point.x.toInt(), point.y.toInt(), color))
                    break
                }
            }
        }

        matToBitmap(thresHold)

        // Converts marker centres from warped-image space to original photo space.
        val realMappingRois = convertCirclePointsToOriginalImageSpace(answerRois, m)

        // Only trailing blanks are dropped. A leading or inner blank stays, so " 1,5" does not
        // equal "1,5", and any "x" makes the answer wrong.
        val s = answerList.joinToString("").trimEnd()

        // `toMap` keeps insertion order, so the values join back into the key text in column
        // order.
        val isCorrect = if (s == keyChooseList.values.joinToString("")) 1 else 0
        correctAnswer.add(Answer(isCorrect != 0, startQuestion + 1))

        val selectedAns = answerList.joinToString("")
        // Unlike `s`, the stored selection keeps all four characters, trailing blanks included.
        selectedAnswers.add(SelectedAnswer(selectedAns, startQuestion + 1))

        // The score is either 0 or the full `scorePerOneP3`; there is no partial credit per
        // column.
        return ProcessAnswerResultPart3(
            processedImage = image,
            resultText = s,
            correct = isCorrect,
            score = isCorrect * scorePerOneP3,
            transformedPoints = realMappingRois,
            questionAnswerList = correctAnswer,
            questionSelectedAnswerList = selectedAnswers
        )
    }

    private fun convertKeyP3ListToMap(keyP3List: List<KeyP3>, startIndex: Int, count: Int): Map<Int, String> {
        val answerList = keyP3List.drop(startIndex).take(count).mapIndexed { index, keyP2 -> index to keyP2.answer }.toMap()
        // "." is normalised to "," to match the sheet's comma row. `split("")` yields empty
        // strings at both ends, which the filter removes. If there is no key at `startIndex`, `!!`
        // throws NullPointerException.
        return answerList[0]?.trim()?.replace(".", ",")?.split("")?.filter { it.isNotEmpty() }?.toTypedArray()!!.mapIndexed { index, s -> index to s }.toMap()
    }

    private fun convertCirclePointsToOriginalImageSpace(circlePoints: List<CirclePoint>, transformMatrix: Mat?): List<CirclePoint> {
        // Step 1: Invert the transformation matrix

        val inverseM = Mat()
        // The inverse maps points in the warped image back to the source photo.
        Core.invert(transformMatrix, inverseM)

        // Step 2: Convert circlePoints to MatOfPoint2f
        val realMappingRois = mutableListOf<CirclePoint>()

        // Points are transformed one at a time and truncated to Int. The input order and colours
        // are kept.
        circlePoints.forEach { point ->
            val srcPoint = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))
            val dstPoint = MatOfPoint2f()

            // Step 3: Apply perspective transformation to convert the points
            Core.perspectiveTransform(srcPoint, dstPoint, inverseM)

            // Step 4: Extract the transformed point
            val transformedPoint = dstPoint.toArray()[0]

            // Add the transformed coordinates back to the result
            realMappingRois.add(CirclePoint(transformedPoint.x.toInt(), transformedPoint.y.toInt(), point.color))
        }

        return realMappingRois
    }
}
