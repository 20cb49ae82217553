package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.checkFillQMP1
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.createThresh
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUnt2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

/**
 * Same grading as the horizontal layout, but with 10 rows per crop and a margin set that depends
 * on the block.
 */
class ProcessAnswerPartOneImageUntNoSBD2025 {
    fun processAnswerPartOneImage(
        image: Mat,
        m: Mat?,
        keyP1s: List<KeyP1>,
        startQuestion: Int,
        numOfQuestions: Int,
        scorePerOneP1: Double
    ): ProcessAnswerResultPart1 {
        matToBitmap(image)
//Ti le xac dinh vi tri cau tu khoanh tron dau tien:
        // Ti le chieu ngang tu ranh gioi ben trai anh vao cau dau tien
        // Ti le chieu ngang tu dau vong khoanh tron cau dau tien vao ranh gioi ben phai anh
        // Ti le chieu doc tu ranh gioi tren cua anh vao cau khoanh tron dau tien
        // Ti le chieu doc tu dau duong bao khoi tron cau dau tien vao ranh gioi duoi anh
        var marginLeftRatioHor = 0.1120973248091366
        var marginRightRatioHor = 0.12929054683135743
        // The block that starts at question 30 sits in a different column of the sheet, so it uses
        // its own left and right margins; every other start value uses the defaults.
        if (startQuestion == 30) {
            marginLeftRatioHor = 0.12384283069327297
            marginRightRatioHor = 0.03805801275457724
        }
        val marginTopRatioHor = 0.03773264502105692
        val marginBottomRatioHor = 0.2075465290042114

        // With a width of 1000 the default margins are about 112 px on the left and 129 px on the
        // right; for the block at 30 they are about 124 px and 38 px.
        val marginLeftHor = image.width() * marginLeftRatioHor
        val marginRightHor = image.width() * marginRightRatioHor
        val marginTopHor = image.height() * marginTopRatioHor
        val marginBottomHor = image.height() * marginBottomRatioHor

        val cropWidthHor = image.width() - marginLeftHor - marginRightHor
        val cropHeightHor = image.height() - marginTopHor - marginBottomHor

        val roiHor =
            image.submat(Rect(marginLeftHor.toInt(), marginTopHor.toInt(), cropWidthHor.toInt(), cropHeightHor.toInt()))

        val threshHor = createThresh(roiHor)
        matToBitmap(threshHor)
        //Tim toa do hang
        // Chieu cao vung cat / 10
        val rowHeightHor = threshHor.height() / 10.0
        //Tim toa do cot
        // (Chieu ngang rect - rowHeightHor) / 3
        val colWidthHor = (threshHor.width() - rowHeightHor) / 3
        val keyMap = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)
        val choicesP1: MutableMap<Int, Int> = mutableMapOf()
        val ansList: MutableList<Answer> = mutableListOf()
        val listSubmittedAnswers: MutableList<SelectedAnswer> = mutableListOf()
        val listCoodinary: MutableList<CirclePoint> = mutableListOf()
        var correct = 0

        for (q in 0..<numOfQuestions) {
            val cnts = mutableListOf<Rect>()

            //NOTE 0..<numOfQuestions co nghia la o dang trong doan tu 0 -> so van ch cau hoi, khong phai 0-> vi tri hien tai
            for (color in 0..<4) {
//                Tim toa do tren anh, cong don vi hien tai len vi tri
                val x = color * colWidthHor
                val y = q * rowHeightHor
                val rect = Rect(x.toInt(), y.toInt(), rowHeightHor.toInt(), rowHeightHor.toInt())
                cnts.add(rect)
                //Only debug
                val k = threshHor.clone() // Clone the Mat to avoid modifying the original
                matToBitmap(k)
                k.release()
                println("Dung")

            }
            // A result of -1 or -2 means no usable single mark and is stored as an empty answer.
            val checkFill: Int = checkFillQMP1(cnts, threshHor)
            var mySetAns: String
            var result = false

            if (checkFill != -1 && checkFill != -2) {
                choicesP1[q] = checkFill
                mySetAns = checkFill.toString()
                // So sánh keyMap[q] với choicesP1[q] và đếm điểm
                if (keyMap[q] != null && choicesP1[q] == keyMap[q]) {
                    correct++
                    result = true // Answer is correct
                }
            } else {
                choicesP1[q] = checkFill
                mySetAns = ""
                result = false // Answer is incorrect
            }


            listSubmittedAnswers.add(SelectedAnswer(mySetAns, startQuestion + q + 1))
            ansList.add(Answer(result, startQuestion + q + 1))
        }

        for (q in 0..<numOfQuestions) {
            for (color in 0..<4) {
                // Only a choice that matches the key gives a green marker at the chosen bubble.
                if (choicesP1[q] == color && keyMap[q] != null && keyMap[q] == color) {
                    // Tô xanh ô tốt
                    val dungCoor = Point(
                        marginLeftHor + (colWidthHor * color) + (rowHeightHor / 2),
                        marginTopHor + (q * rowHeightHor) + (rowHeightHor / 2)
                    )
                    listCoodinary.add(CirclePoint(dungCoor.x.toInt(), dungCoor.y.toInt(), "Green"))
                } else {
                    // On a wrong choice the red marker goes on the key's bubble, taken from
                    // keyMap, not on the chosen column.
                    if (choicesP1[q] == color && keyMap[q] != color) {
                        // Tô đỏ đáp án đúng khi chọn sai
                        if (keyMap[q] != null) {
                            val sai = Point(
                                marginLeftHor + (colWidthHor * keyMap[q]!!) + (rowHeightHor / 2),
                                marginTopHor + (q * rowHeightHor) + (rowHeightHor / 2)
                            )
                            listCoodinary.add(CirclePoint(sai.x.toInt(), sai.y.toInt(), "Red"))
                        }
                    }
                }
            }

            // Unanswered or invalid rows show the key bubble in yellow when a key exists.
            if (choicesP1[q] == -1 || choicesP1[q] == -2) {
                // Tô màu vàng đáp án đúng khi không tô hoặc tô không hợp lệ
                if (keyMap[q] != null) {
                    val dung = Point(
                        marginLeftHor + (colWidthHor * keyMap[q]!!) + (rowHeightHor / 2),
                        marginTopHor + (q * rowHeightHor) + (rowHeightHor / 2)
                    )
                    listCoodinary.add(CirclePoint(dung.x.toInt(), dung.y.toInt(), "Yellow"))
                }

            }
        }
        matToBitmap(threshHor)
        val score = correct * scorePerOneP1
        // Marker points are taken from the warped space back to the original photo through the
        // inverse of m.
        val listCoodinaryInOriginSpace = convertCirclePointsToOriginalImageSpace(listCoodinary, m)
        println("[INFO] score: ${"%.2f".format(score)}%")
        return ProcessAnswerResultPart1(
            image,
            correct,
            score,
            listCoodinaryInOriginSpace,
            ansList,
            listSubmittedAnswers
        )
    }

    private fun convertKeyP1ListToMap(
        keyP1List: List<KeyP1>, startQuestion: Int, numberOfQuestion: Int
    ): Map<Int, Int> {
        val map = mutableMapOf<Int, Int>()
        // Dropping startQuestion entries lines up key index 0 with the first question of this
        // block.
        keyP1List.drop(startQuestion).take(numberOfQuestion).forEachIndexed { index, keyP1 ->
            map[index] = keyP1.answer
        }
        return map
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>, transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseMatrix = Mat()
        // m has to be invertible for the markers to map back correctly.
        Core.invert(transformMatrix, inverseMatrix) // Get the inverse matrix

        val originalPoints = mutableListOf<CirclePoint>()
        for (circlePoint in circlePoints) {
            val dstMat = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val srcMat = MatOfPoint2f()
            Core.perspectiveTransform(dstMat, srcMat, inverseMatrix)
            val originalPoint = srcMat.toArray()[0]
            originalPoints.add(
                CirclePoint(
                    originalPoint.x.toInt(),
                    originalPoint.y.toInt(),
                    circlePoint.color
                )
            )
        }

        return originalPoints
    }
}
