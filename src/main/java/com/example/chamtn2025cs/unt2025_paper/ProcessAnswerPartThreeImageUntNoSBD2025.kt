/*
 * Grades one numeric-answer question of the third part from a perspective-corrected sheet image.
 * processAnswerPartThreeImage crops a fixed-proportion region, thresholds it, and cuts it into
 * four columns of twelve square cells (minus, comma, digits 0-9). It then asks checkFillQMP3 which
 * cell of each column is filled. The detected characters, joined as one string, are compared with
 * the key from convertKeyP3ListToMap. One colored marker per column is placed at a cell center and
 * mapped through the inverse of m by convertCirclePointsToOriginalImageSpace, and the result
 * carries the string, the 0/1 match, the score and the markers.
 */
package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.checkFillQMP3
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.createThresh
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class ProcessAnswerPartThreeImageUntNoSBD2025 {
    fun processAnswerPartThreeImage(
        image: Mat,
        m: Mat?,
        keyP3s: List<KeyP3>,
    startQuestion: Int,
    scorePerOneP3: Double
    ): ProcessAnswerResultPart3 {
        matToBitmap(image)
        // Margins are fractions of the image size, with another horizontal pair when startQuestion
        // is 5. For a 1000-pixel-wide image the default crop starts at x = 122 and is about 711
        // pixels wide (1000 - 122.24 - 166.64).
        var leftProportion = 0.12224
        var rightProportion = 0.16663999999999998
        if(startQuestion == 5){
            leftProportion = 0.13926358002187386
            rightProportion = 0.0505833029529712
        }
        val topProportion = 0.03635947113496531
        val bottomProportion = 0.09088231443906271
        val width = image.width() - (image.width() * leftProportion) - (image.width() * rightProportion)
        val height = image.height() - (image.height() * topProportion) - (image.height() * bottomProportion)
        val partThreeImage = image.submat(Rect((image.width() * leftProportion).toInt(), (image.height() * topProportion).toInt(),
            width.toInt(), height.toInt())
        )
        val thresh = createThresh(partThreeImage)
        matToBitmap(thresh)
        // Cells are squares of side heightPart3 and columns start widthPart3 apart, so column 3
        // ends exactly at the right edge. Example: a 600 x 350 threshold gives 50-pixel cells and
        // columns at x = 0, 100, 200, 300.
        var heightPart3 = thresh.height().toDouble() / 12 // 10 row 0-9, 1 comma, 1 minus
        var widthPart3 = (thresh.width() - heightPart3) / 3 // 3 column, 1 cot minus
        val options = arrayOf("-", ",", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        // Character i of the key is the expected mark in column i; columns past the key's length
        // have no entry, so keyP3Map[i] is null there.
        val keyP3Map = convertKeyP3ListToMap(keyP3s, startQuestion, 1)
        val detectedAnswerQuestions3 = mutableListOf<String>()
        val answerKeyQuestions3 = mutableListOf<Answer>()
        val selectedAnswerQuestions3 = mutableListOf<SelectedAnswer>()
        val circlePoints: MutableList<CirclePoint> = mutableListOf()
        //begin part 3
        val tempColor = thresh.clone()
        for(i in 0..3){
            var listRectPart3 = mutableListOf<Rect>()
            for(j in 0..11){
                var rectPart3 = Rect((i*widthPart3).toInt(), (j*heightPart3).toInt(), heightPart3.toInt(), heightPart3.toInt())
                listRectPart3.add(rectPart3)
                Imgproc.rectangle(tempColor, rectPart3.tl(), rectPart3.br(), Scalar(255.0, 255.0, 255.0), 1)
                matToBitmap(tempColor)
            }
            // A -1 result becomes a blank and -2 becomes "x", and neither equals any option, so
            // such a column never matches the key. Any other result indexes options, and that
            // index is also the row.
            when(val result = checkFillQMP3(listRectPart3, thresh, i)){
                -1 -> detectedAnswerQuestions3.add(" ")
                -2 -> detectedAnswerQuestions3.add("x") // just prevent This image can contain two answers, at most, in one question
                else -> detectedAnswerQuestions3.add(options[result])
            }
        }
        // Each column gets at most one marker, at the first row matching a case: yellow at the key
        // row for "x", yellow at the student's mark in a column past the key, green where mark and
        // key agree, red at the key row for a wrong mark, yellow at the key row for a blank. A
        // column with no key and only a blank or "x" gets none.
        for(i in 0..3){
            for(j in 0..11){
                // cơ sở toạ độ lệnh rectangle: (0,0)------------>(+), ngược lại là (-)
                // | cell(i,j)
                // v(+)
                var row = j*heightPart3
                var col = i*widthPart3
                var offset = heightPart3/2
                if(detectedAnswerQuestions3[i] == "x" && keyP3Map[i] == options[j]){
                    // Centers are found in the cropped threshold and shifted by the crop origin,
                    // so points are in the coordinates of image before the inverse transform.
                    val point = Point((image.width() * leftProportion)+col+offset, (image.height() * topProportion)+row+offset)
                    // key match this point, but 2 or more answer, yellow
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                    break
                }else if(i >= keyP3Map.size && detectedAnswerQuestions3[i] == options[j]){// mean lack of answer
                    val point = Point((image.width() * leftProportion)+col+offset, (image.height() * topProportion)+row+offset)
                    // user keks đáp án so với số đáp án cần làm, yellow
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                    break
                }else if(detectedAnswerQuestions3[i] == options[j] && keyP3Map[i] == options[j]){
                    val point = Point((image.width() * leftProportion)+col+offset, (image.height() * topProportion)+row+offset)
                    // student answer correctly, green
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Green"))
                    break
                }else if(detectedAnswerQuestions3[i] != options[j] && detectedAnswerQuestions3[i]!= " " && keyP3Map[i] == options[j]){
                    val point = Point((image.width() * leftProportion)+col+offset, (image.height() * topProportion)+row+offset)
                    // user choose and answer not correct answer , red
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Red"))
                    break
                }else if(detectedAnswerQuestions3[i] == " " && keyP3Map[i] == options[j]){
                    val point = Point((image.width() * leftProportion)+col+offset, (image.height() * topProportion)+row+offset)
                    // user nont choose down thồ exactly answer , yellow
                    circlePoints.add(CirclePoint(point.x.toInt(), point.y.toInt(), "Yellow"))
                    break
                }
            }
        }
        matToBitmap(tempColor)
        //end part 3
        // convert point on coordinate plain of image get from camera to coordinate plain of original image
        val circleInformationOriginalWrapped = convertCirclePointsToOriginalImageSpace(circlePoints, m)
        // trimEnd drops only trailing blanks. Key "12" matches a reading of "1","2"," "," ", but "
        // 12" does not. A key "-1.5" becomes "-1,5" and needs four filled columns in that order.
        val keys = detectedAnswerQuestions3.joinToString("").trimEnd()
        // key answer as one string
        val keyPart3 = keyP3Map.values.joinToString("")
        val selectedMapQ3 = if(keys == keyPart3){
            1
        } else{
            0
        }
        // Unlike keys, the stored selection keeps trailing blanks.
        val keys3 = detectedAnswerQuestions3.joinToString("")
        selectedAnswerQuestions3.add(SelectedAnswer(keys3, startQuestion+1))
        answerKeyQuestions3.add(Answer(selectedMapQ3 == 1, startQuestion+1))
        // All or nothing: the score is either scorePerOneP3 or 0.0.
        val scorePart3 = scorePerOneP3 * selectedMapQ3
        return ProcessAnswerResultPart3(image, keys, selectedMapQ3,
            scorePart3, circleInformationOriginalWrapped, answerKeyQuestions3, selectedAnswerQuestions3)
    }
    // split the first key answer into one character per index, '.' written as ','
    private fun convertKeyP3ListToMap(keyP3s: List<KeyP3>, startIndex: Int, size: Int): Map<Int, String> {
        val map = mutableMapOf<Int, String>()
        // Only the entry at startIndex is read (size is 1 here); the !! below throws if keyP3s has
        // no element there.
        for ((index, item) in keyP3s.drop(startIndex).take(size).withIndex()) {
            map[index] = item.answer
        }//size = 1
        var map2 = mutableMapOf<Int, String>()
        // Splitting on "" leaves empty strings at both ends, which the filter drops, giving one
        // entry per character.
        var testSorted = map[0]?.trim()?.replace(".", ",")?.split("")?.filter { it.isNotEmpty() }?.toTypedArray()
        for(i in testSorted!!.indices ){
            map2[i] = testSorted[i]
        }
        return map2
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
