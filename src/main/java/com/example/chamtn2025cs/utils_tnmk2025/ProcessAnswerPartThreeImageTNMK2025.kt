/*
 * Reads one written answer of up to four symbols from a bubble grid and grades it against a key.
 * processAnswerPartThreeImage crops the grid out of image using fixed fractions of the page,
 * thresholds it, and splits it into 4 columns of 12 cells, one cell per symbol. checkFillQMP3
 * picks the filled cell in each column. The read string is compared as a whole with the key built
 * by convertKeyP3ListToMap. Marker points, placed in image's coordinates, are then mapped back
 * through the inverse of m by convertCirclePointsToOriginalImageSpace.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.utils_tnmk2025.GradeUtilsTNMK2025.checkFillQMP3
import com.example.chamtn2025cs.utils_tnmk2025.GradeUtilsTNMK2025.createThresh
import com.example.chamtn2025cs.utils_tnmk2025.GradeUtilsTNMK2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class ProcessAnswerPartThreeImageTNMK2025 {
    /**
     * Returns the read text, a correctness of 0 or 1, and a score of either 0 or scorePerOneP3. It
     * also returns one Answer and one SelectedAnswer, both numbered startQuestion + 1, and the
     * coloured marker points. The key used is the single KeyP3 at index startQuestion.
     */
    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion: Int,
        scorePerOneP3: Double
    ): ProcessAnswerResultPart3 {
        matToBitmap(image)
        // Crop the part 3 answer grid; margins are fractions of the page size
        val paddingLeftToTrapezoidAPart3 = image.width() * 0.1305444961588067
        val paddingRightToTrapezoidBPart3 = image.width() * 0.04446812089945606
        val paddingTopToTrapezoidAPart3 = image.height() * 0.20817170933540213
        val paddingBottomToTrapezoidBPart3 = image.height() * 0.08185633864454656

        val x = paddingLeftToTrapezoidAPart3.toInt()
        val y = paddingTopToTrapezoidAPart3.toInt()
        val w = (image.width() - paddingLeftToTrapezoidAPart3 - paddingRightToTrapezoidBPart3).toInt()
        val h = (image.height() - paddingTopToTrapezoidAPart3 - paddingBottomToTrapezoidBPart3).toInt()

        val cropped = image.submat(Rect(x, y, w, h))

        val thresh: Mat = createThresh(cropped)

        matToBitmap(thresh)

        val gridRows = 12 // One row per symbol: '-', ',' and the digits 0-9
        val gridCols = 4  // Total columns for placing digits, '-' and ','

        // Cells are square. For a 400x600 threshold image the side is 600/12 = 50, and columns
        // start every (400 - 50)/3 ≈ 116.7 pixels, at 0, 116, 233 and 350, so the last cell ends
        // at x = 400.
        val singleSquareHeight = thresh.height() / gridRows.toDouble()
        // The last column starts one square before the right edge
        val singleSquareWidth = (thresh.width() - singleSquareHeight) / (gridCols - 1)

        val fullTColumnAnswerList =
            arrayOf("-", ",", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")

        // Only one key entry is read (endIndex 1). The map goes from column index to one key
        // character, so its size is the key's length, and columns past it have no key.
        val keyAnswerMap = convertKeyP3ListToMap(keyP3s, startQuestion, 1)
        val studentAnswerList = mutableListOf<String>()
        val answerList = mutableListOf<Answer>()
        val selectedAnswerList = mutableListOf<SelectedAnswer>()

        val circlePoints = mutableListOf<CirclePoint>()

        // Grid outlines are drawn on a copy so that the white lines never enter thresh, which
        // checkFillQMP3 reads.
        val imageWithDrawnLines = thresh.clone()
        for (col in 0 until 4) {
            val allBoxesForCurrentColumn = mutableListOf<Rect>()

            for (row in 0 until 12) {
                val currentBox = Rect(
                    (col.toDouble() * singleSquareWidth).toInt(),
                    (row.toDouble() * singleSquareHeight).toInt(),
                    singleSquareHeight.toInt(),
                    singleSquareHeight.toInt()
                )

                // Add the square to the list of boxes for this column.
                allBoxesForCurrentColumn.add(currentBox)

                Imgproc.rectangle(
                    imageWithDrawnLines,
                    currentBox.tl(),
                    currentBox.br(),
                    Scalar(255.0, 255.0, 255.0),
                    1
                )

                matToBitmap(imageWithDrawnLines)
            }

            // The column's 12 boxes are passed top to bottom. A result from 0 to 11 indexes
            // fullTColumnAnswerList, while -1 is stored as a blank and -2 as "x".
            val result = checkFillQMP3(allBoxesForCurrentColumn, thresh, col)

            when (result) {
                -1 -> studentAnswerList.add(" ")
                -2 -> studentAnswerList.add("x")
                else -> studentAnswerList.add(fullTColumnAnswerList[result])
            }
        }

        // Mark one cell per column: green if matched, red if wrong, yellow if blank, unreadable or beyond the key
        for (col in 0 until 4) {
            // Rows are scanned top to bottom, and the first matching branch adds a single marker
            // and stops. A column that lies beyond the key and was read as blank matches no branch
            // and gets no marker.
            for (row in 0 until 12) {
                val pointX = col * singleSquareWidth
                val pointY = row * singleSquareHeight

                // Marker centres add the crop margins back, so they are in image's coordinates,
                // not thresh's.
                val posX = pointX + paddingLeftToTrapezoidAPart3 + singleSquareHeight / 2
                val posY = pointY + paddingTopToTrapezoidAPart3 + singleSquareHeight / 2

                // Branch order matters. An "x" column is marked yellow at the key's cell before
                // the red test, which would otherwise also match it. Beyond the key,
                // keyAnswerMap[col] is null, so the student's own cell is marked instead.
                if (studentAnswerList[col] == "x" && keyAnswerMap[col] == fullTColumnAnswerList[row]) {
                    circlePoints.add(CirclePoint(posX.toInt(), posY.toInt(), "Yellow"))
                    break
                } else if (col >= keyAnswerMap.size && studentAnswerList[col] == fullTColumnAnswerList[row]) {
                    circlePoints.add(CirclePoint(posX.toInt(), posY.toInt(), "Yellow"))
                    break
                } else if (studentAnswerList[col] == fullTColumnAnswerList[row] && keyAnswerMap[col] == fullTColumnAnswerList[row]) {
                    circlePoints.add(CirclePoint(posX.toInt(), posY.toInt(), "Green"))
                    break
                } else if (studentAnswerList[col] != fullTColumnAnswerList[row] && studentAnswerList[col] != " " && keyAnswerMap[col] == fullTColumnAnswerList[row]) {
                    circlePoints.add(CirclePoint(posX.toInt(), posY.toInt(), "Red"))
                    break
                } else if (studentAnswerList[col] == " " && keyAnswerMap[col] == fullTColumnAnswerList[row]) {
                    circlePoints.add(CirclePoint(posX.toInt(), posY.toInt(), "Yellow"))
                    break
                }
            }
        }

        matToBitmap(imageWithDrawnLines)

        val circlePointsInOriginalImage = convertCirclePointsToOriginalImageSpace(circlePoints, m)

        // trimEnd drops only trailing blanks, so an answer read as "1,5 " still equals the key
        // "1,5". A blank or "x" before or inside the symbols makes the whole answer wrong.
        // keyAnswerMap keeps insertion order, so joining its values rebuilds the key string.
        val studentAnswerStringified = studentAnswerList.joinToString("").trimEnd()
        val keyAnswerStringified = keyAnswerMap.values.joinToString("")
        val correctCountQ =
            if (studentAnswerStringified == keyAnswerStringified) 1 else 0
        val totalScoreQ = correctCountQ * scorePerOneP3

        val answer = Answer(
            correct = correctCountQ == 1,
            questionNumber = startQuestion + 1
        )

        // The stored selection keeps the untrimmed four-character string, with blanks included.
        val selectedAnswer = SelectedAnswer(
            answer = studentAnswerList.joinToString(""),
            questionNumber = startQuestion + 1
        )
        selectedAnswerList.add(selectedAnswer)
        answerList.add(answer)

        val answerResult = ProcessAnswerResultPart3(
            processedImage = image,
            resultText = studentAnswerStringified,
            correct = correctCountQ,
            score = totalScoreQ,
            transformedPoints = circlePointsInOriginalImage,
            questionAnswerList = answerList,
            questionSelectedAnswerList = selectedAnswerList
        )

        return answerResult
    }

    private fun convertKeyP3ListToMap(question: List<KeyP3>, startIndex: Int, endIndex: Int): Map<Int, String> {
        // drop(startIndex).take(endIndex) keeps at most endIndex entries starting at startIndex.
        // idx restarts at 0, so with endIndex 1 the only key is 0.
        val answerMapQ1x = question.drop(startIndex).take(endIndex).withIndex()
            .associate { (idx, p3) ->
                idx to p3.answer
            }

        val answerMapQ1 = mutableMapOf<Int, String>()

        // Split the first key answer into single characters, with '.' written as ','
        val p3Item = answerMapQ1x[0]
        // For example, " 1.5 " becomes "1,5", and split("") yields empty strings at both ends that
        // the filter removes, leaving {0:"1", 1:",", 2:"5"}. If there is no entry at startIndex,
        // p3Item is null and the !! below throws.
        val newP3Item = p3Item?.trim()?.replace(".",",")?.split("")?.filter { it.isNotEmpty() }?.toTypedArray()
        // Now, loop through the items and add them to the map.
        newP3Item!!.forEachIndexed { index, item ->
            answerMapQ1[index] = item
        }

        return answerMapQ1
    }

    /**
     * Each marker is mapped through the inverse of transformMatrix with a perspective transform
     * and truncated to Int, keeping its colour and order. transformMatrix must be an invertible
     * 3x3 matrix, the form perspectiveTransform needs for 2D points.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseMatrix = Mat()
        Core.invert(transformMatrix, inverseMatrix)

        val circlePointsInOriginalImage = mutableListOf<CirclePoint>()
        for (originalPoint in circlePoints) {
            val srcPoints = MatOfPoint2f(Point(originalPoint.x.toDouble(), originalPoint.y.toDouble()))
            val transformedPoints = MatOfPoint2f()
            Core.perspectiveTransform(srcPoints, transformedPoints, inverseMatrix)
            circlePointsInOriginalImage.add(
                CirclePoint(
                    transformedPoints.toArray()[0].x.toInt(),
                    transformedPoints.toArray()[0].y.toInt(),
                    originalPoint.color
                )
            )
        }

        return circlePointsInOriginalImage
    }
}
