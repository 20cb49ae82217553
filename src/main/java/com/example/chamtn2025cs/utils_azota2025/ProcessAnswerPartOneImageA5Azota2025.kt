/*
 * Grades one block of four-option questions on a straightened sheet image and returns the score
 * plus colored marker positions mapped back into the photo. processAnswerPartOneImage crops the
 * answer area by fixed margins, thresholds it, splits it into grid cells of ten rows and asks
 * checkFillQMP1 which option each row marks. Marks are compared with the key slice built by
 * convertKeyP1ListToMap. A second pass places green, red or yellow markers, and
 * convertCirclePointsToOriginalImageSpace maps them through the inverse of m.
 */
package com.example.chamtn2025cs.utils_azota2025

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.checkFillQMP1
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.createThresh
import com.example.chamtn2025cs.utils_azota2025.GradeUtilsAzota2025.matToBitmap
import org.opencv.core.Core.invert
import org.opencv.core.Core.perspectiveTransform
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

class ProcessAnswerPartOneImageA5Azota2025 {
    fun processAnswerPartOneImage(
        image: Mat,
        m: Mat?,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double
    ): ProcessAnswerResultPart1 {
        matToBitmap(image)
        // apply thresh
        var cellWidth: Double
        // Starting at question 30 selects the narrower right margin. cellWidth is read once for
        // marginRight and is later reused as half a cell, so the margin must be computed before
        // that reuse.
        if (startQuestion == 30) {
            cellWidth = 16.19
        } else {
            cellWidth = 32.54
        }

        // margins around the answer area, relative to the image size
        val marginLeft = 0.09255888355673232 * image.width()
        val marginRight = cellWidth / 181.29 * image.width()
        val marginTop = image.height() * 0.04639332024662004
        val marginBottom = image.height() * 0.04639332024662004
        val bboxX = marginLeft.toInt()
        val bboxY = marginTop.toInt()
        // The crop keeps the area between the margins. Its origin (bboxX, bboxY) is added back
        // when marker centers are placed.
        val bboxWidth = image.width() - marginLeft - marginRight
        val bboxHeight = image.height() - marginTop - marginBottom
        val thresh_rotated =
            createThresh(
                image.submat(Rect(bboxX, bboxY, bboxWidth.toInt(), bboxHeight.toInt()))
            )
        matToBitmap(thresh_rotated)
        // Rows are one tenth of the crop height, and cells are squares of that side. The fourth
        // column starts at width - widthJump, so the column step is the remaining width divided by
        // three. Example: a 300x500 crop gives rows of 50 and a step of 83.33, so columns start at
        // 0, 83, 166 and 250.
        val widthJump = (thresh_rotated.height()).toDouble() / 10
        val widthJumpCircle = (thresh_rotated.width() - widthJump) / 3

        // Map keys are 0-based offsets within this block, matching i below. A question with no key
        // entry reads null and is never counted as correct.
        val keyP1sMap = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)
        var correctCount = 0
        var scorePartOne = 0.0
        val selectedAnswerMap: MutableMap<Int, Int> = mutableMapOf()
        var questionList = mutableListOf<Answer>()
        var selectedAnswerDataList = mutableListOf<SelectedAnswer>()
        val circlePoints: MutableList<CirclePoint> = mutableListOf()
        // Rows are spaced for ten per crop, so numOfQuestions above ten places zones below the
        // crop.
        for (i in 0..<numOfQuestions) {
            val currectZone = mutableListOf<Rect>()
            for (j in 0..3) {
                currectZone.add(
                    Rect(
                        (j * (widthJumpCircle + 0.0)).toInt(),
                        ((i + 0.0) * widthJump).toInt(),
                        widthJump.toInt(),
                        widthJump.toInt()
                    )
                )
                val imgCrop = thresh_rotated.clone()
                matToBitmap(imgCrop)
                imgCrop.release()
                println("Dung")
            }
            // A result equal to a column index j is treated as that option, both for the
            // correctness check and in the marker pass below.
            val markedanswer = checkFillQMP1(currectZone, thresh_rotated)
            selectedAnswerMap[i] = markedanswer
            // -1 and -2 mean no valid mark and never count as correct
            val trueFalse = markedanswer != -1 && markedanswer != -2 &&
                selectedAnswerMap[i]?.let { keyP1sMap[i] == it } == true
            if (trueFalse == true){ correctCount+=1
            }
            // Blank or invalid rows are stored as an empty string. Question numbers are i +
            // startQuestion + 1, so with startQuestion 10 row 0 is question 11.
            selectedAnswerDataList.add(
                SelectedAnswer(
                    if (markedanswer == -1 || markedanswer == -2) "" else markedanswer.toString(),
                    i + startQuestion + 1
                )
            )
            questionList.add(
                Answer(
                    trueFalse,
                    i + startQuestion + 1
                )
            )
        }
        // Marker pass: a correct pick gets a green marker on it. A wrong pick gets a red marker on
        // the key's column, not on the pick. A blank or invalid row gets a yellow marker on the
        // key's column. Rows without a key get no red or yellow marker.
        for (i in 0..<numOfQuestions) {
            for (j in 0..3) {
                val markedanswer = selectedAnswerMap[i]
                if (markedanswer == j && keyP1sMap[i] == markedanswer) {
                    //green
                    cellWidth = (widthJump / 2)
                    // Center = crop origin + column start + half a cell. With bboxX 46, j = 2,
                    // step 83.33 and a row of 50, x is 46 + 166.67 + 25 = 237.67, truncated to
                    // 237.
                    val centerOfThisAnswer = Point(
                        bboxX + j * widthJumpCircle + cellWidth,
                        bboxY + i * widthJump + cellWidth
                    )
                    circlePoints.add(
                        CirclePoint(
                            centerOfThisAnswer.x.toInt(),
                            centerOfThisAnswer.y.toInt(),
                            "Green"
                        )
                    )
                } else if (markedanswer == j) {
                    if (keyP1sMap[i] != j) {
                        if (keyP1sMap[i] != null) {
                            //red
                            cellWidth = (widthJump / 2)
                            val centerOfThisAnswer = Point(
                                bboxX + keyP1sMap[i]!! * widthJumpCircle + cellWidth,
                                bboxY + i * widthJump + cellWidth
                            )
                            circlePoints.add(
                                CirclePoint(
                                    centerOfThisAnswer.x.toInt(),
                                    centerOfThisAnswer.y.toInt(),
                                    "Red"
                                )
                            )
                        }
                    }
                }
            }
            if (selectedAnswerMap[i] == -1
                || selectedAnswerMap[i] == -2
            ) {
                //yellow
                if (keyP1sMap[i] != null) {
                    cellWidth = (widthJump / 2)
                    val centerOfThisAnswer = Point(
                        bboxX + keyP1sMap[i]!! * widthJumpCircle + cellWidth,
                        bboxY + i * widthJump + cellWidth
                    )
                    circlePoints.add(
                        CirclePoint(
                            centerOfThisAnswer.x.toInt(),
                            centerOfThisAnswer.y.toInt(),
                            "Yellow"
                        )
                    )
                }
            }

        }
        matToBitmap(thresh_rotated)
        // Example: 7 correct at 0.25 each scores 1.75.
        scorePartOne = correctCount * scorePerOneP1
        // Markers are in the coordinates of image, so m must be the matrix that produced image
        // from the photo, such as PerspectiveTransformResult.transformMatrix.
        val circlePointsInRotatedImage: List<CirclePoint> =
            convertCirclePointsToOriginalImageSpace(
                circlePoints,
                m
            )
        println("[INFO] score: ${String.format("%.2f", scorePartOne)}%")
        // Returns the input image, not the thresholded crop.
        return ProcessAnswerResultPart1(
            image,
            correctCount,
            scorePartOne,
            circlePointsInRotatedImage,
            questionList,
            selectedAnswerDataList
        )
    }

    private fun convertKeyP1ListToMap(keyP1s: List<KeyP1>, start: Int, length: Int): MutableMap<Int, Int> {
        val keyP1sMap = mutableMapOf<Int, Int>()
        // drop(start).take(length) keeps list entries start through start + length - 1 and
        // renumbers them from 0. A short list yields fewer keys, and an empty one yields an empty
        // map.
        keyP1s.drop(start).take(length).forEachIndexed { index, keyP1 ->
            keyP1sMap[index] = keyP1.answer
        }
        return keyP1sMap
    }

    /**
     * Converts circle points from rotated image space back to original image space
     * @param circlePoints List of CirclePoint objects in rotated image coordinates
     * @param transformMatrix The perspective transform matrix used to rotate the image
     * @return List of CirclePoint objects in original image coordinates
     */
    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>,
        transformMatrix: Mat?
    ): List<CirclePoint> {
        // Calculate the inverse transformation matrix
        val inverseMatrix = Mat()
        // Inverting the forward warp matrix gives the warped-to-original mapping.
        invert(transformMatrix, inverseMatrix)
        val cp: MutableList<CirclePoint> = mutableListOf()
        // Convert each circle point
        for (point in circlePoints) {
            // Create a source matrix with a single point
            val srcPoint = MatOfPoint2f(
                Point(point.x.toDouble(), point.y.toDouble())
            )
            // Create destination matrix for transformed point
            val dstPoint = MatOfPoint2f()
            // perspectiveTransform divides by the third homogeneous coordinate, so each point
            // follows the full perspective mapping, not just its linear part.
            perspectiveTransform(srcPoint, dstPoint, inverseMatrix)
            // Extract the transformed point
            val transformedPoint: Point = dstPoint.toArray()[0]
            // Coordinates are truncated to Int both before and after mapping, so a marker can land
            // about a pixel off.
            cp.add(
                CirclePoint(
                    transformedPoint.x.toInt(),
                    transformedPoint.y.toInt(),
                    point.color
                )
            )
        }
        return cp
    }
}
