package com.example.chamtn2025cs.unt2025_paper

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUntHor2025.checkFillQMP1
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUntHor2025.createThresh
import com.example.chamtn2025cs.unt2025_paper.GradeUtilsUntHor2025.matToBitmap
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect

/**
 * Grades one block of multiple-choice questions on a warped answer sheet, giving the count
 * correct, the score and colored marker points in the space of the sheet before warping.
 */
class ProcessAnswerPartOneImageUntHor2025 {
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
        val marginLeftRatioHor = 0.12224
        val marginRightRatioHor = 0.16663999999999998
        val marginTopRatioHor = 0.053687059050932635
        val marginBottomRatioHor = 0.30197158596694695

        // Margins scale with the image size, so the crop stays on the same printed region at any
        // resolution; with a width of 1000 the left margin is about 122 px and the right about 167
        // px.
        val marginLeftHor = image.width() * marginLeftRatioHor
        val marginRightHor = image.width() * marginRightRatioHor
        val marginTopHor = image.height() * marginTopRatioHor
        val marginBottomHor = image.height() * marginBottomRatioHor

        val cropWidthHor = image.width() - marginLeftHor - marginRightHor
        val cropHeightHor = image.height() - marginTopHor - marginBottomHor

        // Rect takes truncated ints, so the crop can lose up to one pixel on each side; the crop
        // must fit inside the image, or submat throws.
        val roiHor =
            image.submat(Rect(marginLeftHor.toInt(), marginTopHor.toInt(), cropWidthHor.toInt(), cropHeightHor.toInt()))

        val threshHor = createThresh(roiHor)
        matToBitmap(threshHor)
        //Tim toa do hang
        // Chieu cao vung cat / 6
        val rowHeightHor = threshHor.height() / 6.0
        //Tim toa do cot
        // (Chieu ngang vung cat - rowHeightHor) / 3
        val colWidthHor = (threshHor.width() - rowHeightHor) / 3
        val keyMap = convertKeyP1ListToMap(keyP1s, startQuestion, numOfQuestions)
        val choicesP1: MutableMap<Int, Int> = mutableMapOf()
        val ansList: MutableList<Answer> = mutableListOf()
        val listSubmittedAnswers: MutableList<SelectedAnswer> = mutableListOf()
        val listCoodinary: MutableList<CirclePoint> = mutableListOf()
        var correct = 0

        // q is the index inside this block; the printed question number is startQuestion + q + 1.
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
            // Returns the filled column from 0 to 3, or -1 or -2 when no valid single mark is
            // found; both negatives count as unanswered here.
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

        // Green marks a correct choice; red and yellow go on the key's bubble, not the chosen one,
        // so a wrong pick shows where the answer was.
        for (q in 0..<numOfQuestions) {
            for (color in 0..<4) {
                if (choicesP1[q] == color && keyMap[q] != null && keyMap[q] == color) {
                    // Tô xanh ô tốt
                    val dungCoor = Point(
                        marginLeftHor + (colWidthHor * color) + (rowHeightHor / 2),
                        marginTopHor + (q * rowHeightHor) + (rowHeightHor / 2)
                    )
                    listCoodinary.add(CirclePoint(dungCoor.x.toInt(), dungCoor.y.toInt(), "Green"))
                } else {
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

            // Blank or invalid marks get a yellow marker on the key bubble when a key exists.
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
        // Points are computed in the warped image and must be mapped back through m before drawing
        // on the original photo.
        val listCoodinaryInOriginSpace = convertCirclePointsToOriginalImageSpace(listCoodinary, m)
        // The score is printed with a percent sign, although it is correct multiplied by
        // scorePerOneP1.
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
        // The key list is indexed from question 0, so it is skipped by startQuestion and
        // re-indexed from 0 to match q; a short key list leaves later questions without a key.
        keyP1List.drop(startQuestion).take(numberOfQuestion).forEachIndexed { index, keyP1 ->
            map[index] = keyP1.answer
        }
        return map
    }

    private fun convertCirclePointsToOriginalImageSpace(
        circlePoints: List<CirclePoint>, transformMatrix: Mat?
    ): List<CirclePoint> {
        val inverseMatrix = Mat()
        // Core.invert on m gives the mapping from the warped image back to the original, so m must
        // be an invertible 3x3 matrix.
        Core.invert(transformMatrix, inverseMatrix) // Get the inverse matrix

        val originalPoints = mutableListOf<CirclePoint>()
        for (circlePoint in circlePoints) {
            val dstMat = MatOfPoint2f(Point(circlePoint.x.toDouble(), circlePoint.y.toDouble()))
            val srcMat = MatOfPoint2f()
            // perspectiveTransform divides by the homogeneous coordinate, so it handles a full
            // perspective warp, not only an affine one.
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
