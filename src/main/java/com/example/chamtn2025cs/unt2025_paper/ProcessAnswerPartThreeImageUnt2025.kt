/*
 * Reads one numeric-entry answer from a warped answer-sheet image and grades it against the key.
 * processAnswerPartThreeImage crops a region set by fixed proportions, thresholds it, splits it
 * into four columns of twelve square cells, and asks GradeUtilsUnt2025.checkFillQMP3 which cell in
 * each column is filled. convertKeyP3ListToMap turns the key entry at index startQuestion into one
 * character per column. The detected and key characters then pick a coloured marker for each
 * column, and convertCirclePointsToOriginalImageSpace maps the marker centres back onto the
 * unwarped photo, so transformMatrix must be the matrix that produced image.
 */
package com.example.chamtn2025cs.unt2025_paper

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

class ProcessAnswerPartThreeImageUnt2025 {
    /**
     * Returns the input image, the trimmed detected string, a 0/1 score, that score times
     * scorePerOneP3, the markers, and one Answer and one SelectedAnswer, both numbered
     * startQuestion + 1.
     */
    fun processAnswerPartThreeImage(
        image: Mat, transformMatrix: Mat?,
        keyP3s: List<KeyP3>,
        startQuestion:Int,
        scorePerOneP3: Double
    ): ProcessAnswerResultPart3 {
        GradeUtilsUnt2025.matToBitmap(image)

        // Margins are fractions of the image size, so the crop scales with resolution; when
        // startQuestion is 5 the horizontal margins are replaced.
        var startNoteX = image.width() * 0.12224
        var endNoteX = image.width() * 0.16663999999999998

        if(startQuestion == 5){
            startNoteX = image.width() * 0.13926358002187386
            endNoteX = image.width() * 0.0505833029529712

        }
        val startNoteY =  image.height() * 0.03669330867296387
        val endNoteY =  image.height() * 0.08253517405376841

        // The crop is what remains after both margins are removed on each axis; the margins must
        // add up to less than the image size, or the Rect is invalid for submat.
        val width = image.width() - startNoteX - endNoteX
        val height = image.height() - startNoteY - endNoteY

        var matResult = image.submat(Rect(startNoteX.toInt(), startNoteY.toInt(), width.toInt(), height.toInt()))

        matResult = GradeUtilsUnt2025.createThresh(matResult)
        GradeUtilsUnt2025.matToBitmap(matResult)

        val STANDARD_HEIGHT = matResult.height().toDouble()

        // There are twelve equal rows, one for each entry of lstChoice. Cells are h-by-h squares,
        // and w spaces the four column origins so the last square ends at the right edge. For
        // example, a 240x360 crop gives h = 30 and w = 70, with columns starting at 0, 70, 140 and
        // 210.
        val h = STANDARD_HEIGHT / 12
        val w = (matResult.width() - h) / 3
        // Bubble rows from top to bottom; the index returned by checkFillQMP3 is read directly
        // into this list.
        val lstChoice = mutableListOf<String>("-", ",", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")

        val resultP2Map = convertKeyP3ListToMap(keyP3s, startQuestion, 1)

        val lstAnswer: MutableList<String> = mutableListOf()
        val lstScore: MutableList<Answer> = mutableListOf()
        val lstSelected: MutableList<SelectedAnswer> = mutableListOf()
        val imageCircle = matResult.clone()
        val lstCirclePoint = mutableListOf<CirclePoint>()

        // First pass: finds one character per column. A result of -1 becomes a space, -2 becomes
        // "x", and any other value is used as the row index.
        for(idxCol in 0..3){
            val grpElement: MutableList<Rect> = mutableListOf()
            for (idxRow in 0..11) {

                val startX = 0.0 + (w * idxCol).toInt()
                val startY = 0.0 + (h * idxRow).toInt()

                val rect = Rect(
                    startX.toInt(),
                    startY.toInt(),
                    h.toInt(),
                    h.toInt()
                )
                grpElement.add(rect)
                // Cell outlines are drawn only on the clone, so matResult stays untouched for fill
                // detection.
                Imgproc.rectangle(imageCircle, rect.tl(), rect.br(), Scalar(255.0, 255.0, 255.0), 1)
                GradeUtilsUnt2025.matToBitmap(imageCircle)
            }
            val idxFill = GradeUtilsUnt2025.checkFillQMP3(grpElement, matResult, idxCol)
            if(idxFill != -2){
                if(idxFill != -1){
                    lstAnswer.add(lstChoice[idxFill])
                }else{
                    lstAnswer.add(" ")
                }
            }else{
                lstAnswer.add("x")
            }
        }

        // Second pass: places at most one marker per column, on the first row that matches a
        // branch; break then ends the row scan.
        for(idxCol in 0..3){

            for (idxRow in 0..11) {

                val cellTopLeftX = 0.0 + w * idxCol
                val cellTopLeftY = 0.0 + h * idxRow

                // The column was read as "x": the key's row is marked in yellow.
                if(lstAnswer[idxCol] == "x" && resultP2Map[idxCol] == lstChoice[idxRow]){
                    val centerX = startNoteX + cellTopLeftX + (h / 2)
                    val centerY = startNoteY + cellTopLeftY + (h / 2)
                    val centerPoint = Point(centerX, centerY)
                    lstCirclePoint.add(CirclePoint(centerPoint.x.toInt(), centerPoint.y.toInt(), "Yellow"))
                    break
                } else if(idxCol >= resultP2Map.size){
                    if(lstAnswer[idxCol] == lstChoice[idxRow]){
                        val centerX = startNoteX + cellTopLeftX + (h / 2)
                        val centerY = startNoteY + cellTopLeftY + (h / 2)
                        val centerPoint = Point(centerX, centerY)
                        lstCirclePoint.add(CirclePoint(centerPoint.x.toInt(), centerPoint.y.toInt(), "Yellow"))
                        break
                    }
                }else if(lstAnswer[idxCol] == lstChoice[idxRow] && resultP2Map[idxCol] == lstChoice[idxRow]){
                    val centerX = startNoteX + cellTopLeftX + (h / 2)
                    val centerY = startNoteY + cellTopLeftY + (h / 2)
                    val centerPoint = Point(centerX, centerY)
                    lstCirclePoint.add(CirclePoint(centerPoint.x.toInt(), centerPoint.y.toInt(), "Green"))
                    break
                }else if(lstAnswer[idxCol] != " " && lstAnswer[idxCol] != lstChoice[idxRow] && resultP2Map[idxCol] == lstChoice[idxRow] ){
                    val centerX = startNoteX + cellTopLeftX + (h / 2)
                    val centerY = startNoteY + cellTopLeftY + (h / 2)
                    val centerPoint = Point(centerX, centerY)
                    lstCirclePoint.add(CirclePoint(centerPoint.x.toInt(), centerPoint.y.toInt(), "Red"))
                    break
                } else if(lstAnswer[idxCol] == " " && resultP2Map[idxCol] == lstChoice[idxRow]){
                    val centerX = startNoteX + cellTopLeftX + (h / 2)
                    val centerY = startNoteY + cellTopLeftY + (h / 2)
                    val centerPoint = Point(centerX, centerY)
                    lstCirclePoint.add(CirclePoint(centerPoint.x.toInt(), centerPoint.y.toInt(), "Yellow"))
                    break
                }
            }

        }
        GradeUtilsUnt2025.matToBitmap(imageCircle)

        val lstCircleOriginal = convertCirclePointsToOriginalImageSpace(lstCirclePoint, transformMatrix)

        // trimEnd drops trailing blank columns so a shorter key can still match. For key "1,5",
        // the map values join to "1,5"; detected "1", ",", "5", " " joins to "1,5 ", trims to
        // "1,5" and scores 1. A key longer than four characters can never match.
        val resuiltStr = lstAnswer.joinToString("").trimEnd()
        val resultScore = if(resuiltStr == resultP2Map.values.joinToString("")) 1 else 0

        // Unlike the scored string, the recorded selection keeps its trailing spaces.
        val resultSelected = lstAnswer.joinToString("")
        lstSelected.add(SelectedAnswer(resultSelected, startQuestion + 1))
        lstScore.add(Answer(resultScore == 1, startQuestion + 1))

        return ProcessAnswerResultPart3(image,resuiltStr, resultScore,resultScore * scorePerOneP3, lstCircleOriginal, lstScore,lstSelected )
    }

    /**
     * Only the first of the entries taken from index start is used. If keyP3s has no entry at
     * start, parts is null and the !! throws NullPointerException.
     */
    private fun convertKeyP3ListToMap(lstAnsP2: List<KeyP3>, start: Int, number: Int): Map<Int, String> {
        // 1. Lấy start và number phần tử
        val filteredList = lstAnsP2.drop(start).take(number)

        // 2. Đưa answer của từng phần tử vào Map theo chỉ số
        val rawMap = filteredList.withIndex().associate { (index, item) ->
            index to item.answer
        }

        // 3. Tách answer của phần tử đầu tiên thành từng ký tự
        val parts = rawMap[0]?.trim()?.replace(".", ",")?.split("")
            ?.filter { it.isNotEmpty() }
        // split("") yields each character plus empty strings at both ends, which the filter
        // removes. Dots become commas to match the "," row: " 2.5 " becomes "2,5", then {0:"2",
        // 1:",", 2:"5"}.
        val finalMap = parts!!.withIndex().associate { (index, item) ->
            index to item
        }

        return finalMap
    }

    /**
     * Chuyển các điểm từ không gian ảnh đã crop/đã xoay (lstCirclePoint)
     * về không gian ảnh gốc ban đầu, đảo ngược transformation matrix.
     */
    private fun convertCirclePointsToOriginalImageSpace(
        lstCirclePoint: List<CirclePoint>,
        transformMatrix: Mat?,

        ): List<CirclePoint> {
        val lstCircleOriginal = mutableListOf<CirclePoint>()

        // 1. Tính toán ma trận nghịch đảo của ma trận transformMatrix gốc.
        // Ma trận nghịch đảo sẽ chuyển tọa độ từ không gian đích về không gian nguồn.
        val inverseTransformMatrix = Mat()
        Core.invert(transformMatrix, inverseTransformMatrix)

        for (point in lstCirclePoint) {
            // Điểm trong hệ tọa độ của ảnh đã xử lý (warped image)
            val srcPointMat = MatOfPoint2f(Point(point.x.toDouble(), point.y.toDouble()))

            // 2. Áp dụng ma trận nghịch đảo (inverseTransformMatrix) để tính tọa độ gốc
            val dstPointMat = MatOfPoint2f()
            // perspectiveTransform divides by the homogeneous coordinate, so the inverse of a 3x3
            // perspective matrix maps the points exactly; the results are truncated to Int.
            Core.perspectiveTransform(srcPointMat, dstPointMat, inverseTransformMatrix)

            // 3. Lấy tọa độ điểm gốc (không gian ảnh gốc)
            val pointInOriginalSpace = dstPointMat.toArray()[0]

            // 4. Tạo điểm mới với tọa độ gốc
            lstCircleOriginal.add(
                CirclePoint(
                    pointInOriginalSpace.x.toInt(),
                    pointInOriginalSpace.y.toInt(),
                    point.color
                )
            )

        }
        // Output keeps the input's order and each point's colour.
        return lstCircleOriginal
    }
}
