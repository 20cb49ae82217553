/*
 * Grades one scanned answer sheet, given as an OpenCV Mat, against the keys stored for the quiz.
 * It returns an AnswerSheetResult, or null when no key code matches the quiz code read from the
 * sheet. matProcess first locates anchor marks from fixed layout coordinates. For each region it
 * picks four of them, has SeparateSubImage2025HG301010 warp that quadrilateral into its own Mat,
 * and hands the warped Mat and its transform matrix to that region's processor. Each processor's
 * points are mapped back through TransformPointsToLargeImage2025KHTN10 and pooled into one circle
 * list, which DrawPointOnLargeImage2025KHTN10 paints on the full sheet together with the per-part
 * totals. The quiz code must be read before any part is graded, because it selects the key code
 * that every ScoreDB lookup for parts I, II and III takes.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

import android.content.Context
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.KeyP1
import com.example.chamtn2025cs.model.KeyP2
import com.example.chamtn2025cs.model.KeyP3
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.model.SelectedAnswer
import com.example.chamtn2025cs.other_utils.ArrangeQuestionAnswer
import com.example.chamtn2025cs.other_utils.CheckForm
import org.opencv.core.Mat
import org.opencv.core.Point
import kotlin.math.min

/**
 * Grading is driven by the constructor values. context is used only to reach the ScoreDB and
 * KeyCodeDB instances, and quiz supplies the id, the question counts, the per-part scores and the
 * form used to reorder the result lists. Every helper, total and list is created inside matProcess
 * and nothing is stored on the instance, so one instance can grade several sheets in turn.
 */
class MatHandler2025HSG301010(private val context: Context, private val quiz: Quiz) {
    fun matProcess(mat: Mat): AnswerSheetResult? {
        GradeUtils2025KHTN10.matToBitmap(mat)
        // All anchors are resolved from the one input mat before anything is cropped. Each
        // AnchorPoint carries an id and an x, y in layout coordinates. Anchors sharing a y form
        // one row, and within a row x steps by column (2193, 1855, 1517, 1179, 842, 504), so the
        // crops below can pair neighbours from two rows into one cell.
        val positionPointsData = PositionPointsData()
        // rectStartPoint1 to rectStartPoint5 are the getCenter anchors of row 3093. Together with
        // rectStartPoint7 to rectStartPoint12 on row 2344 they frame part III questions 6 to 10.
        val rectStartPoint1 = positionPointsData.getCenter(mat, AnchorPoint(1, 1855.0, 3093.0))
        val rectStartPoint2 = positionPointsData.getCenter(mat, AnchorPoint(2, 1517.0, 3093.0))
        val rectStartPoint3 = positionPointsData.getCenter(mat, AnchorPoint(3, 1179.0, 3093.0))
        val rectStartPoint4 = positionPointsData.getCenter(mat, AnchorPoint(4, 842.0, 3093.0))
        val rectStartPoint5 = positionPointsData.getCenter(mat, AnchorPoint(5, 504.0, 3093.0))

        val rectEndPoint1 = positionPointsData.convertCoordinateOfPoint(mat, AnchorPoint(6, 2193.0, 3093.0))
        val rectEndPoint2 = positionPointsData.convertCoordinateOfPoint(mat, AnchorPoint(7, 0.0, 3093.0))

        val rectStartPoint6 = positionPointsData.getCenter(mat, AnchorPoint(8, 35.0, 2463.0))

        val rectStartPoint7 = positionPointsData.getCenter(mat, AnchorPoint(9, 2193.0, 2344.0))
        val rectStartPoint8 = positionPointsData.getCenter(mat, AnchorPoint(10, 1855.0, 2344.0))
        val rectStartPoint9 = positionPointsData.getCenter(mat, AnchorPoint(11, 1517.0, 2344.0))
        val rectStartPoint10 = positionPointsData.getCenter(mat, AnchorPoint(12, 1179.0, 2344.0))
        val rectStartPoint11 = positionPointsData.getCenter(mat, AnchorPoint(13, 842.0, 2344.0))
        val rectStartPoint12 = positionPointsData.getCenter(mat, AnchorPoint(14, 504.0, 2344.0))

        val rectStartPoint13 = positionPointsData.getCenter(mat, AnchorPoint(15, 35.0, 1875.0))

        val rectStartPoint14 = positionPointsData.getCenter(mat, AnchorPoint(16, 2193.0, 1558.0))
        val rectStartPoint15 = positionPointsData.getCenter(mat, AnchorPoint(17, 1855.0, 1558.0))
        val rectStartPoint16 = positionPointsData.getCenter(mat, AnchorPoint(18, 1517.0, 1558.0))
        val rectStartPoint17 = positionPointsData.getCenter(mat, AnchorPoint(19, 1179.0, 1558.0))
        val rectStartPoint18 = positionPointsData.getCenter(mat, AnchorPoint(20, 842.0, 1558.0))
        val rectStartPoint19 = positionPointsData.getCenter(mat, AnchorPoint(21, 504.0, 1558.0))

        val rectStartPoint20 = positionPointsData.getCenter(mat, AnchorPoint(22, 35.0, 1288.0))

        // Row 1079 separates the two bands of part II. It is the lower edge for groups 1 to 5 and
        // the upper edge for groups 6 to 10.
        val rectStartPoint21 = positionPointsData.getCenter(mat, AnchorPoint(23, 2193.0, 1079.0))
        val rectStartPoint22 = positionPointsData.getCenter(mat, AnchorPoint(24, 1855.0, 1079.0))
        val rectStartPoint23 = positionPointsData.getCenter(mat, AnchorPoint(25, 1517.0, 1079.0))
        val rectStartPoint24 = positionPointsData.getCenter(mat, AnchorPoint(26, 1179.0, 1079.0))
        val rectStartPoint25 = positionPointsData.getCenter(mat, AnchorPoint(27, 842.0, 1079.0))
        val rectStartPoint26 = positionPointsData.getCenter(mat, AnchorPoint(28, 504.0, 1079.0))

        // Row 728 is the upper edge of part II groups 1 to 5. rectStartPoint27, rectStartPoint28
        // and rectStartPoint29 also serve as lower corners of the quiz code and student code
        // crops, and rectStartPoint28 belongs to both of those crops.
        val rectStartPoint27 = positionPointsData.getCenter(mat, AnchorPoint(29, 2193.0, 728.0))
        val rectStartPoint28 = positionPointsData.getCenter(mat, AnchorPoint(30, 1855.0, 728.0))
        val rectStartPoint29 = positionPointsData.getCenter(mat, AnchorPoint(31, 1517.0, 728.0))
        val rectStartPoint30 = positionPointsData.getCenter(mat, AnchorPoint(32, 1179.0, 728.0))
        val rectStartPoint31 = positionPointsData.getCenter(mat, AnchorPoint(33, 842.0, 728.0))
        val rectStartPoint32 = positionPointsData.getCenter(mat, AnchorPoint(34, 504.0, 728.0))

        // On the top row (y 0), rectEndPoint3 at x 1929 is the edge shared by the quiz code and
        // student code crops. rectEndPoint4 at x 1493 is the outer top corner of the student code
        // crop.
        val rectEndPoint3 = positionPointsData.getCenter(mat, AnchorPoint(35, 1929.0, 0.0))
        val rectEndPoint4 = positionPointsData.getCenter(mat, AnchorPoint(36, 1493.0, 0.0))
        // The top position at x 2193 is converted rather than centred, and it is used as a corner
        // of the quiz code crop.
        val rectEndPoint5 = positionPointsData.convertCoordinateOfPoint(mat, AnchorPoint(37, 2193.0, 0.0))
        val rectEndPoint6 = positionPointsData.convertCoordinateOfPoint(mat, AnchorPoint(38, 0.0, 0.0))
        // CROP ẢNH
        val separateSubImage = SeparateSubImage2025HG301010()

        // Xử lý ảnh mã đề thi
        val processQuizCodeImage = ProcessQuizCodeImage2025HSG301010()

        // Xử lý ảnh mã học sinh
        val processStudentCodeImage = ProcessStudentCodeImage2025HSG301010()

        // Xử lý ảnh câu trả lời phần 1
        val processAnswerP1Image = ProcessAnswerPartOneImage2025HSG301010()

        // Xử lý ảnh câu trả lời phần 2
        val processAnswerP2Image = ProcessAnswerPartTwoImage2025HSG301010()

        // Xử lý ảnh câu trả lời phần 3
        val processAnswerP3Image = ProcessAnswerPartThreeImage2025HSG301010()

        // One transformer is reused for every region. Each call takes a processor's
        // transformedPoints together with topLeftCorner and returns CirclePoint items, which are
        // appended to questionAnswerCircleList.
        val transformPoints = TransformPointsToLargeImage2025KHTN10()

        // chấm điểm
        val detectContour = DrawPointOnLargeImage2025KHTN10()

        // ScoreDB and KeyCodeDB are both obtained through getInstance with the same context.
        // ScoreDB supplies the per-part key lists once the key code is known.
        val scoreDB = ScoreDB.getInstance(context)
        // quizId feeds only the key-code lookup. The later getKey calls read quiz.id directly,
        // which is the same value.
        val quizId = quiz.id

        // Xử lý dữ liệu ==========================================================
        val numberOfQuestionP1 = quiz.numberOfQuestionPart1
        val groupNumber1 = (numberOfQuestionP1 - 1)/10 + 1

        val numberOfQuestionP2 = quiz.numberOfQuestionPart2
        // Part II groups hold four questions each and the division floors. 16 questions give 4
        // groups, while 6 give 1 group and the remaining 2 are not read. Groups beyond 10 match no
        // branch below.
        val groupNumber2 = numberOfQuestionP2/4

        // Part III has one crop per question, so this count is used directly as the loop bound.
        // Only questions 1 to 10 have a branch.
        val numberOfQuestionP3 = quiz.numberOfQuestionPart3

        val scorePerQuestionP1 = quiz.scorePerOnePart1
        val scoreP21 = quiz.scorePerOnePart21
        val scoreP22 = quiz.scorePerOnePart22
        val scoreP23 = quiz.scorePerOnePart23
        val scoreP24 = quiz.scorePerOnePart24
        // Part II scores form a table keyed 1 to 4, each key holding the matching
        // scorePerOnePart2x value. The whole map goes to every part II processor call, and the
        // group's score comes back as score1.
        val scoreP2 = mapOf(1 to scoreP21, 2 to scoreP22, 3 to scoreP23, 4 to scoreP24)
        val scorePerQuestionP3 = quiz.scorePerOnePart3

        // Holds one entry per graded part II group, in group order, of the form correct/4 (for
        // example 3/4). The entries are joined with commas into correctP2.
        val totalAnswerP2List = ArrayList<String>()
        // Running count of correct part III answers, summed from each question's correct value and
        // returned as correctP3.
        var totalAnswerP3 = 0
        // Holds the per-question resultText for part III, joined with a semicolon and a space into
        // resultTextP3.
        val totalAnswerP3List = ArrayList<String>()

        // Collects every mapped point from all region processors, in processing order, for drawing
        // on the full sheet at the end. The quiz code and student code points are added before the
        // key check, so they are present whenever a result is returned.
        val questionAnswerCircleList = ArrayList<CirclePoint>()
        // Declared var because, when the form has part II questions, both answer lists are
        // replaced by reordered copies before being returned.
        var selectedAnswerList = ArrayList<SelectedAnswer>()
        var questionAnswerList = ArrayList<Answer>()
        // The same (0, 0) corner is passed to every transformPointsToLargeImage call, so regions
        // differ only in the points their processor returns.
        val topLeftCorner = Point(0.0,0.0)
        // The quiz code crop is framed by two top-row anchors (x 1929 and x 2193) and two row-728
        // anchors (x 2193 and x 1855). warpedImage is the cropped region, and transformMatrix is
        // handed to the processor with it.
        val quizCropImage = separateSubImage.cropQuizCodeImage2025(mat, rectEndPoint3, rectEndPoint5, rectStartPoint27, rectStartPoint28)
        val quizCodeMat = quizCropImage.warpedImage
        val quizCodePerspectiveMatrix = quizCropImage.transformMatrix
        GradeUtils2025KHTN10.matToBitmap(quizCodeMat)
        // result is the code read from this region and is required by the key-code lookup below.
        // transformedPoints are the positions to be mapped back onto the sheet.
        val quizCodeImage = processQuizCodeImage.processQuizCodeImage2025(quizCodeMat, quizCodePerspectiveMatrix)
        val quizCode = quizCodeImage.result
        // Code region points enter the shared list before any answer region, so they are drawn
        // even when later parts are skipped.
        val transformedQuizCodePoints = transformPoints.transformPointsToLargeImage(quizCodeImage.transformedPoints, topLeftCorner)
        questionAnswerCircleList.addAll(transformedQuizCodePoints)

        // The student code crop shares rectEndPoint3 and rectStartPoint28 with the quiz code crop,
        // so an error in either anchor moves both crops together.
        val studentCropImage = separateSubImage.cropStudentCodeImage2025(mat, rectEndPoint4, rectEndPoint3, rectStartPoint28, rectStartPoint29)
        val studentCodeMat = studentCropImage.warpedImage
        val studentCodePerspectiveMatrix = studentCropImage.transformMatrix
        GradeUtils2025KHTN10.matToBitmap(studentCodeMat)
        val studentCodeImage = processStudentCodeImage.processStudentCodeImage(studentCodeMat, studentCodePerspectiveMatrix)
        val studentCode = studentCodeImage.result
        val transformedStudentCodePoints = transformPoints.transformPointsToLargeImage(studentCodeImage.transformedPoints, topLeftCorner)
        questionAnswerCircleList.addAll(transformedStudentCodePoints)

        //===== Phần I ===========================================
        // lấy kết quả của đề
        val key = KeyCodeDB.getInstance(context)
        val code = key.getKeyByCode(quizId, quizCode)
        // When no key code is found, the whole sheet is rejected with null after both code regions
        // have already been processed. No part is graded and no image is drawn.
        if(code.isNullOrEmpty()){
            return null
        }
        if (code.isNullOrEmpty()) {
            // Nếu vẫn null thì xử lý lỗi
            return null
        }

        var quizKeyValuesP1 = scoreDB.getKey(quiz.id, code,1, KeyP1::class.java)

        var correctAnswerP1 = 0
        var totalScoreP1 = 0.0
        if(quizKeyValuesP1 != null && quizKeyValuesP1.isNotEmpty() && 1 <= groupNumber1){
            // Each group i crops its own fixed region and passes an offset of 10*(i-1) and a count
            // of min(10, remaining). With 25 questions the calls are (0, 10), (10, 10) and (20,
            // 5), and correct counts and scores are summed across groups.
            for(i in 1..groupNumber1){
                when (i) {
                    1 -> {
                        val questionP11To10Number = min(10, numberOfQuestionP1 - 0)
                        // The group 1 region has left-edge anchors at y 1288 and 1875 and x-504
                        // anchors at y 1558 and 2344.
                        val questionPartOneImage1To10 = separateSubImage.cropPartOne_1_10Image(mat, rectStartPoint20, rectStartPoint19, rectStartPoint12, rectStartPoint13)
                        val questionPartOneMat1To10 = questionPartOneImage1To10.warpedImage
                        val questionPartOnePerspectiveMatrix1To10 =  questionPartOneImage1To10.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartOneMat1To10)
                        val questionAnswerP11To10Image =  processAnswerP1Image.processAnswerPartOneImage(questionPartOneMat1To10, questionPartOnePerspectiveMatrix1To10, quizKeyValuesP1, 0, questionP11To10Number, scorePerQuestionP1)
                        correctAnswerP1 += questionAnswerP11To10Image.correct
                        totalScoreP1 += questionAnswerP11To10Image.score
                        questionAnswerList.addAll(questionAnswerP11To10Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP11To10Image.questionSelectedAnswerList)
                        val transformedPartOnePoints1To10 = transformPoints.transformPointsToLargeImage(questionAnswerP11To10Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartOnePoints1To10)
                    }
                    2 -> {
                        // Group 2 is reached only when numberOfQuestionP1 is at least 11, so this
                        // count falls between 1 and 10. For example, 14 questions give min(10, 4)
                        // = 4.
                        val questionP111To20Number = min(10, numberOfQuestionP1 - 10)
                        // Group 2 takes the y-1875 left anchor that closed group 1 as one corner
                        // and reuses the same two x-504 anchors.
                        val questionPartOneImage11To20 = separateSubImage.cropPartOne_11_20Image(mat, rectStartPoint13, rectStartPoint19, rectStartPoint12, rectStartPoint6)
                        val questionPartOneMat11To20 = questionPartOneImage11To20.warpedImage
                        val questionPartOnePerspectiveMatrix11To20 =  questionPartOneImage11To20.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartOneMat11To20)
                        val questionAnswerP111To20Image =  processAnswerP1Image.processAnswerPartOneImage(questionPartOneMat11To20, questionPartOnePerspectiveMatrix11To20, quizKeyValuesP1, 10, questionP111To20Number, scorePerQuestionP1)
                        correctAnswerP1 += questionAnswerP111To20Image.correct
                        totalScoreP1 += questionAnswerP111To20Image.score
                        val transformedPartOnePoints11To20 = transformPoints.transformPointsToLargeImage(questionAnswerP111To20Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartOnePoints11To20)
                        questionAnswerList.addAll(questionAnswerP111To20Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP111To20Image.questionSelectedAnswerList)
                    }
                    3 -> {
                        // Group 3 is reached only from 21 questions up. 30 questions give min(10,
                        // 10) = 10 with offset 20.
                        val questionP121To30Number = min(10, numberOfQuestionP1 - 20)
                        // Group 3 closes at the bottom row, using the x-504 anchor at y 3093 and
                        // the converted x-0 corner rectEndPoint2.
                        val questionPartOneImage21To30 = separateSubImage.cropPartOne_21_30Image(mat, rectStartPoint6, rectStartPoint12, rectStartPoint5, rectEndPoint2)
                        val questionPartOneMat21To30 = questionPartOneImage21To30.warpedImage
                        val questionPartOnePerspectiveMatrix21To30 =  questionPartOneImage21To30.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartOneMat21To30)
                        val questionAnswerP121To30Image =  processAnswerP1Image.processAnswerPartOneImage(questionPartOneMat21To30, questionPartOnePerspectiveMatrix21To30, quizKeyValuesP1, 20, questionP121To30Number, scorePerQuestionP1)
                        correctAnswerP1 += questionAnswerP121To30Image.correct
                        totalScoreP1 += questionAnswerP121To30Image.score
                        val transformedPartOnePoints21To30 = transformPoints.transformPointsToLargeImage(questionAnswerP121To30Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartOnePoints21To30)
                        questionAnswerList.addAll(questionAnswerP121To30Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP121To30Image.questionSelectedAnswerList)
                    }
                }
            }
        }

        //===== Phần II ===========================================
        // lấy kết quả của đề
        var quizKeyValuesP2 = scoreDB.getKey(quiz.id, code,2, KeyP2::class.java)
        // The part II score is the sum of score1 over the groups that were read.
        var totalScoreP2 = 0.0
        // Part II is graded only with a non-empty key list and at least four questions. Fewer than
        // four give groupNumber2 = 0, so the part is skipped with score 0 and an empty correctP2.
        if(quizKeyValuesP2 != null && quizKeyValuesP2.isNotEmpty() && 1 <= groupNumber2){
            // Groups 1 to 5 lie between rows 728 and 1079, and groups 6 to 10 between rows 1079
            // and 1558. Within a band, each group moves one anchor column further along x,
            // starting from the x-504-to-842 column.
            for(i in 1..groupNumber2){
                when (i) {
                    1 -> {
                        // The group 1 cell spans x 504 to 842 between rows 728 and 1079.
                        val questionPartTwoImage1 = separateSubImage.cropPartTwo_1Image(mat, rectStartPoint32, rectStartPoint31, rectStartPoint25, rectStartPoint26)
                        val questionPartTwoMat1 = questionPartTwoImage1.warpedImage
                        val questionPartTwoPerspectiveMatrix1 =  questionPartTwoImage1.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat1)
                        // The fourth argument is the group index i-1 (0 here) into the part II key
                        // list, and the fifth is 1 in every branch. The score table is shared by
                        // all groups, and only correct1 and score1 of the result are read besides
                        // the lists and points.
                        val questionAnswerP21Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat1, questionPartTwoPerspectiveMatrix1, quizKeyValuesP2, 0, 1, scoreP2)
                        // correct1 is written against a fixed denominator of 4, so 3 correct gives
                        // 3/4.
                        val strAnswerP21 = "${questionAnswerP21Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP21)
                        totalScoreP2 += questionAnswerP21Image.score1
                        val transformedPartTwoPoints1 = transformPoints.transformPointsToLargeImage(questionAnswerP21Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints1)
                        questionAnswerList.addAll(questionAnswerP21Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP21Image.questionSelectedAnswerList)
                    }
                    2 -> {
                        val questionPartTwoImage2 = separateSubImage.cropPartTwo_2Image(mat, rectStartPoint31, rectStartPoint30, rectStartPoint24, rectStartPoint25)
                        val questionPartTwoMat2 = questionPartTwoImage2.warpedImage
                        val questionPartTwoPerspectiveMatrix2 =  questionPartTwoImage2.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat2)
                        val questionAnswerP22Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat2, questionPartTwoPerspectiveMatrix2, quizKeyValuesP2, 1, 1, scoreP2)
                        val strAnswerP22 = "${questionAnswerP22Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP22)
                        totalScoreP2 += questionAnswerP22Image.score1
                        val transformedPartTwoPoints2 = transformPoints.transformPointsToLargeImage(questionAnswerP22Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints2)
                        questionAnswerList.addAll(questionAnswerP22Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP22Image.questionSelectedAnswerList)
                    }
                    3 -> {
                        val questionPartTwoImage3 = separateSubImage.cropPartTwo_3Image(mat, rectStartPoint30, rectStartPoint29, rectStartPoint23, rectStartPoint24)
                        val questionPartTwoMat3 = questionPartTwoImage3.warpedImage
                        val questionPartTwoPerspectiveMatrix3 =  questionPartTwoImage3.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat3)
                        val questionAnswerP23Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat3, questionPartTwoPerspectiveMatrix3, quizKeyValuesP2, 2, 1, scoreP2)
                        val strAnswerP23 = "${questionAnswerP23Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP23)
                        totalScoreP2 += questionAnswerP23Image.score1
                        val transformedPartTwoPoints3 = transformPoints.transformPointsToLargeImage(questionAnswerP23Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints3)
                        questionAnswerList.addAll(questionAnswerP23Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP23Image.questionSelectedAnswerList)
                    }
                    4 -> {
                        val questionPartTwoImage4 = separateSubImage.cropPartTwo_4Image(mat, rectStartPoint29, rectStartPoint28, rectStartPoint22, rectStartPoint23)
                        val questionPartTwoMat4 = questionPartTwoImage4.warpedImage
                        val questionPartTwoPerspectiveMatrix4 =  questionPartTwoImage4.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat4)
                        val questionAnswerP24Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat4, questionPartTwoPerspectiveMatrix4, quizKeyValuesP2, 3, 1, scoreP2)
                        val strAnswerP24 = "${questionAnswerP24Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP24)
                        totalScoreP2 += questionAnswerP24Image.score1
                        val transformedPartTwoPoints4 = transformPoints.transformPointsToLargeImage(questionAnswerP24Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints4)
                        questionAnswerList.addAll(questionAnswerP24Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP24Image.questionSelectedAnswerList)
                    }
                    5 -> {
                        val questionPartTwoImage5 = separateSubImage.cropPartTwo_5Image(mat, rectStartPoint28, rectStartPoint27, rectStartPoint21, rectStartPoint22)
                        val questionPartTwoMat5 = questionPartTwoImage5.warpedImage
                        val questionPartTwoPerspectiveMatrix5 =  questionPartTwoImage5.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat5)
                        val questionAnswerP25Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat5, questionPartTwoPerspectiveMatrix5, quizKeyValuesP2, 4, 1, scoreP2)
                        val strAnswerP25 = "${questionAnswerP25Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP25)
                        totalScoreP2 += questionAnswerP25Image.score1
                        val transformedPartTwoPoints5 = transformPoints.transformPointsToLargeImage(questionAnswerP25Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints5)
                        questionAnswerList.addAll(questionAnswerP25Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP25Image.questionSelectedAnswerList)
                    }
                    6 -> {
                        // Group 6 starts the lower band. It uses the same x-504-to-842 column as
                        // group 1, but between rows 1079 and 1558.
                        val questionPartTwoImage6 = separateSubImage.cropPartTwo_6Image(mat, rectStartPoint26, rectStartPoint25, rectStartPoint18, rectStartPoint19)
                        val questionPartTwoMat6 = questionPartTwoImage6.warpedImage
                        val questionPartTwoPerspectiveMatrix6 =  questionPartTwoImage6.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat6)
                        val questionAnswerP26Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat6, questionPartTwoPerspectiveMatrix6, quizKeyValuesP2, 5, 1, scoreP2)
                        val strAnswerP26 = "${questionAnswerP26Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP26)
                        totalScoreP2 += questionAnswerP26Image.score1
                        val transformedPartTwoPoints6 = transformPoints.transformPointsToLargeImage(questionAnswerP26Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints6)
                        questionAnswerList.addAll(questionAnswerP26Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP26Image.questionSelectedAnswerList)
                    }
                    7 -> {
                        val questionPartTwoImage7 = separateSubImage.cropPartTwo_7Image(mat, rectStartPoint25, rectStartPoint24, rectStartPoint17, rectStartPoint18)
                        val questionPartTwoMat7 = questionPartTwoImage7.warpedImage
                        val questionPartTwoPerspectiveMatrix7 =  questionPartTwoImage7.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat7)
                        val questionAnswerP27Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat7, questionPartTwoPerspectiveMatrix7, quizKeyValuesP2, 6, 1, scoreP2)
                        val strAnswerP27 = "${questionAnswerP27Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP27)
                        totalScoreP2 += questionAnswerP27Image.score1
                        val transformedPartTwoPoints7 = transformPoints.transformPointsToLargeImage(questionAnswerP27Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints7)
                        questionAnswerList.addAll(questionAnswerP27Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP27Image.questionSelectedAnswerList)
                    }
                    8 -> {
                        val questionPartTwoImage8 = separateSubImage.cropPartTwo_8Image(mat, rectStartPoint24, rectStartPoint23, rectStartPoint16, rectStartPoint17)
                        val questionPartTwoMat8 = questionPartTwoImage8.warpedImage
                        val questionPartTwoPerspectiveMatrix8 =  questionPartTwoImage8.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat8)
                        val questionAnswerP28Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat8, questionPartTwoPerspectiveMatrix8, quizKeyValuesP2, 7, 1, scoreP2)
                        val strAnswerP28 = "${questionAnswerP28Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP28)
                        totalScoreP2 += questionAnswerP28Image.score1
                        val transformedPartTwoPoints8 = transformPoints.transformPointsToLargeImage(questionAnswerP28Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints8)
                        questionAnswerList.addAll(questionAnswerP28Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP28Image.questionSelectedAnswerList)
                    }
                    9 -> {
                        val questionPartTwoImage9 = separateSubImage.cropPartTwo_9Image(mat, rectStartPoint23, rectStartPoint22, rectStartPoint15, rectStartPoint16)
                        val questionPartTwoMat9 = questionPartTwoImage9.warpedImage
                        val questionPartTwoPerspectiveMatrix9 =  questionPartTwoImage9.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat9)
                        val questionAnswerP29Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat9, questionPartTwoPerspectiveMatrix9, quizKeyValuesP2, 8, 1, scoreP2)
                        val strAnswerP29 = "${questionAnswerP29Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP29)
                        totalScoreP2 += questionAnswerP29Image.score1
                        val transformedPartTwoPoints9 = transformPoints.transformPointsToLargeImage(questionAnswerP29Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints9)
                        questionAnswerList.addAll(questionAnswerP29Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP29Image.questionSelectedAnswerList)
                    }
                    10 -> {
                        // Group 10 is the last branch. If groupNumber2 exceeds 10, the extra
                        // indices fall through the when and add nothing.
                        val questionPartTwoImage10 = separateSubImage.cropPartTwo_10Image(mat, rectStartPoint22, rectStartPoint21, rectStartPoint14, rectStartPoint15)
                        val questionPartTwoMat10 = questionPartTwoImage10.warpedImage
                        val questionPartTwoPerspectiveMatrix10 =  questionPartTwoImage10.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartTwoMat10)
                        val questionAnswerP210Image =  processAnswerP2Image.processAnswerPartTwoImage(questionPartTwoMat10, questionPartTwoPerspectiveMatrix10, quizKeyValuesP2, 9, 1, scoreP2)
                        val strAnswerP210 = "${questionAnswerP210Image.correct1}/4"
                        totalAnswerP2List.add(strAnswerP210)
                        totalScoreP2 += questionAnswerP210Image.score1
                        val transformedPartTwoPoints10 = transformPoints.transformPointsToLargeImage(questionAnswerP210Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartTwoPoints10)
                        questionAnswerList.addAll(questionAnswerP210Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP210Image.questionSelectedAnswerList)
                    }
                }
            }
        }

        //===== Phần III ===========================================

        // lấy kết quả của đề
        var quizKeyValuesP3 = scoreDB.getKey(quiz.id, code,3, KeyP3::class.java)

        var totalScoreP3 = 0.0
        // Part III loops once per question and, like the other parts, is gated on a non-empty key
        // list. Totals accumulate into totalAnswerP3, totalAnswerP3List and totalScoreP3.
        if(quizKeyValuesP3 != null && quizKeyValuesP3.isNotEmpty() && 1 <= numberOfQuestionP3){
            for(i in 1..numberOfQuestionP3){
                when (i) {
                    1 -> {
                        // The question 1 cell spans x 504 to 842 between rows 1558 and 2344.
                        // Questions 2 to 5 step along x by one anchor column, and questions 6 to
                        // 10 repeat those columns between rows 2344 and 3093.
                        val questionPartThreeImage1 = separateSubImage.cropPartThree_1Image(mat, rectStartPoint19, rectStartPoint18, rectStartPoint11, rectStartPoint12)
                        val questionPartThreeMat1 = questionPartThreeImage1.warpedImage
                        val questionPartThreePerspectiveMatrix1 =  questionPartThreeImage1.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat1)
                        // The arguments after the matrix are the full part III key list, the
                        // question index i-1 (0 here) and the flat per-question score.
                        val questionAnswerP31Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat1, questionPartThreePerspectiveMatrix1, quizKeyValuesP3, 0, scorePerQuestionP3)
                        // resultText is kept per question for resultTextP3, while correct is
                        // summed into totalAnswerP3.
                        val strAnswerP31 = questionAnswerP31Image.resultText
                        totalAnswerP3 += questionAnswerP31Image.correct
                        totalAnswerP3List.add(strAnswerP31)
                        totalScoreP3 += questionAnswerP31Image.score
                        val transformedPartThreePoints1 = transformPoints.transformPointsToLargeImage(questionAnswerP31Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints1)
                        questionAnswerList.addAll(questionAnswerP31Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP31Image.questionSelectedAnswerList)
                    }
                    2 -> {
                        val questionPartThreeImage2 = separateSubImage.cropPartThree_2Image(mat, rectStartPoint18, rectStartPoint17, rectStartPoint10, rectStartPoint11)
                        val questionPartThreeMat2 = questionPartThreeImage2.warpedImage
                        val questionPartThreePerspectiveMatrix2 =  questionPartThreeImage2.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat2)
                        val questionAnswerP32Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat2, questionPartThreePerspectiveMatrix2, quizKeyValuesP3, 1, scorePerQuestionP3)
                        val strAnswerP32 = questionAnswerP32Image.resultText
                        totalAnswerP3 += questionAnswerP32Image.correct
                        totalAnswerP3List.add(strAnswerP32)
                        totalScoreP3 += questionAnswerP32Image.score
                        val transformedPartThreePoints2 = transformPoints.transformPointsToLargeImage(questionAnswerP32Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints2)
                        questionAnswerList.addAll(questionAnswerP32Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP32Image.questionSelectedAnswerList)
                    }
                    3 -> {
                        val questionPartThreeImage3 = separateSubImage.cropPartThree_3Image(mat, rectStartPoint17, rectStartPoint16, rectStartPoint9, rectStartPoint10)
                        val questionPartThreeMat3 = questionPartThreeImage3.warpedImage
                        val questionPartThreePerspectiveMatrix3 =  questionPartThreeImage3.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat3)
                        val questionAnswerP33Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat3, questionPartThreePerspectiveMatrix3, quizKeyValuesP3, 2, scorePerQuestionP3)
                        val strAnswerP33 = questionAnswerP33Image.resultText
                        totalAnswerP3 += questionAnswerP33Image.correct
                        totalAnswerP3List.add(strAnswerP33)
                        totalScoreP3 += questionAnswerP33Image.score
                        val transformedPartThreePoints3 = transformPoints.transformPointsToLargeImage(questionAnswerP33Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints3)
                        questionAnswerList.addAll(questionAnswerP33Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP33Image.questionSelectedAnswerList)
                    }
                    4 -> {
                        val questionPartThreeImage4 = separateSubImage.cropPartThree_4Image(mat, rectStartPoint16, rectStartPoint15, rectStartPoint8, rectStartPoint9)
                        val questionPartThreeMat4 = questionPartThreeImage4.warpedImage
                        val questionPartThreePerspectiveMatrix4 =  questionPartThreeImage4.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat4)
                        val questionAnswerP34Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat4, questionPartThreePerspectiveMatrix4, quizKeyValuesP3, 3, scorePerQuestionP3)
                        val strAnswerP34 = questionAnswerP34Image.resultText
                        totalAnswerP3 += questionAnswerP34Image.correct
                        totalAnswerP3List.add(strAnswerP34)
                        totalScoreP3 += questionAnswerP34Image.score
                        val transformedPartThreePoints4 = transformPoints.transformPointsToLargeImage(questionAnswerP34Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints4)
                        questionAnswerList.addAll(questionAnswerP34Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP34Image.questionSelectedAnswerList)
                    }
                    5 -> {
                        val questionPartThreeImage5 = separateSubImage.cropPartThree_5Image(mat, rectStartPoint15, rectStartPoint14, rectStartPoint7, rectStartPoint8)
                        val questionPartThreeMat5 = questionPartThreeImage5.warpedImage
                        val questionPartThreePerspectiveMatrix5 =  questionPartThreeImage5.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat5)
                        val questionAnswerP35Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat5, questionPartThreePerspectiveMatrix5, quizKeyValuesP3, 4, scorePerQuestionP3)
                        val strAnswerP35 = questionAnswerP35Image.resultText
                        totalAnswerP3 += questionAnswerP35Image.correct
                        totalAnswerP3List.add(strAnswerP35)
                        totalScoreP3 += questionAnswerP35Image.score
                        val transformedPartThreePoints5 = transformPoints.transformPointsToLargeImage(questionAnswerP35Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints5)
                        questionAnswerList.addAll(questionAnswerP35Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP35Image.questionSelectedAnswerList)
                    }
                    6 -> {
                        // Question 6 starts the lower band between rows 2344 and 3093, with its
                        // bottom corners taken from the getCenter anchors of row 3093.
                        val questionPartThreeImage6 = separateSubImage.cropPartThree_6Image(mat, rectStartPoint12, rectStartPoint11, rectStartPoint4, rectStartPoint5)
                        val questionPartThreeMat6 = questionPartThreeImage6.warpedImage
                        val questionPartThreePerspectiveMatrix6 =  questionPartThreeImage6.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat6)
                        val questionAnswerP36Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat6, questionPartThreePerspectiveMatrix6, quizKeyValuesP3, 5, scorePerQuestionP3)
                        val strAnswerP36 = questionAnswerP36Image.resultText
                        totalAnswerP3 += questionAnswerP36Image.correct
                        totalAnswerP3List.add(strAnswerP36)
                        totalScoreP3 += questionAnswerP36Image.score
                        val transformedPartThreePoints6 = transformPoints.transformPointsToLargeImage(questionAnswerP36Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints6)
                        questionAnswerList.addAll(questionAnswerP36Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP36Image.questionSelectedAnswerList)
                    }
                    7 -> {
                        val questionPartThreeImage7 = separateSubImage.cropPartThree_7Image(mat, rectStartPoint11, rectStartPoint10, rectStartPoint3, rectStartPoint4)
                        val questionPartThreeMat7 = questionPartThreeImage7.warpedImage
                        val questionPartThreePerspectiveMatrix7 =  questionPartThreeImage7.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat7)
                        val questionAnswerP37Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat7, questionPartThreePerspectiveMatrix7, quizKeyValuesP3, 6, scorePerQuestionP3)
                        val strAnswerP37 = questionAnswerP37Image.resultText
                        totalAnswerP3 += questionAnswerP37Image.correct
                        totalAnswerP3List.add(strAnswerP37)
                        totalScoreP3 += questionAnswerP37Image.score
                        val transformedPartThreePoints7 = transformPoints.transformPointsToLargeImage(questionAnswerP37Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints7)
                        questionAnswerList.addAll(questionAnswerP37Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP37Image.questionSelectedAnswerList)
                    }
                    8 -> {
                        val questionPartThreeImage8 = separateSubImage.cropPartThree_8Image(mat, rectStartPoint10, rectStartPoint9, rectStartPoint2, rectStartPoint3)
                        val questionPartThreeMat8 = questionPartThreeImage8.warpedImage
                        val questionPartThreePerspectiveMatrix8 =  questionPartThreeImage8.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat8)
                        val questionAnswerP38Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat8, questionPartThreePerspectiveMatrix8, quizKeyValuesP3, 7, scorePerQuestionP3)
                        val strAnswerP38 = questionAnswerP38Image.resultText
                        totalAnswerP3 += questionAnswerP38Image.correct
                        totalAnswerP3List.add(strAnswerP38)
                        totalScoreP3 += questionAnswerP38Image.score
                        val transformedPartThreePoints8 = transformPoints.transformPointsToLargeImage(questionAnswerP38Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints8)
                        questionAnswerList.addAll(questionAnswerP38Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP38Image.questionSelectedAnswerList)
                    }
                    9 -> {
                        val questionPartThreeImage9 = separateSubImage.cropPartThree_9Image(mat, rectStartPoint9, rectStartPoint8, rectStartPoint1, rectStartPoint2)
                        val questionPartThreeMat9 = questionPartThreeImage9.warpedImage
                        val questionPartThreePerspectiveMatrix9 =  questionPartThreeImage9.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat9)
                        val questionAnswerP39Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat9, questionPartThreePerspectiveMatrix9, quizKeyValuesP3, 8, scorePerQuestionP3)
                        val strAnswerP39 = questionAnswerP39Image.resultText
                        totalAnswerP3 += questionAnswerP39Image.correct
                        totalAnswerP3List.add(strAnswerP39)
                        totalScoreP3 += questionAnswerP39Image.score
                        val transformedPartThreePoints9 = transformPoints.transformPointsToLargeImage(questionAnswerP39Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints9)
                        questionAnswerList.addAll(questionAnswerP39Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP39Image.questionSelectedAnswerList)
                    }
                    10 -> {
                        // Question 10 uses the converted corner rectEndPoint1 at x 2193, since row
                        // 3093 has no getCenter anchor at that position.
                        val questionPartThreeImage10 = separateSubImage.cropPartThree_10Image(mat, rectStartPoint8, rectStartPoint7, rectEndPoint1, rectStartPoint1)
                        val questionPartThreeMat10 = questionPartThreeImage10.warpedImage
                        val questionPartThreePerspectiveMatrix10 =  questionPartThreeImage10.transformMatrix
                        GradeUtils2025KHTN10.matToBitmap(questionPartThreeMat10)
                        val questionAnswerP310Image =  processAnswerP3Image.processAnswerPartThreeImage(questionPartThreeMat10, questionPartThreePerspectiveMatrix10, quizKeyValuesP3, 9, scorePerQuestionP3)
                        val strAnswerP310 = questionAnswerP310Image.resultText
                        totalAnswerP3 += questionAnswerP310Image.correct
                        totalAnswerP3List.add(strAnswerP310)
                        totalScoreP3 += questionAnswerP310Image.score
                        val transformedPartThreePoints10 = transformPoints.transformPointsToLargeImage(questionAnswerP310Image.transformedPoints, topLeftCorner)
                        questionAnswerCircleList.addAll(transformedPartThreePoints10)
                        questionAnswerList.addAll(questionAnswerP310Image.questionAnswerList)
                        selectedAnswerList.addAll(questionAnswerP310Image.questionSelectedAnswerList)
                    }
                }
            }
        }

        // Drawing runs only after all parts are graded, because it needs the complete circle list
        // and the final totals. These are the correct count and score for part I, the per-group
        // strings and score for part II, and the correct count and score for part III, each with
        // its question count.
        val bitmapSelect = detectContour.drawPointOnLargeImage(mat, questionAnswerCircleList, correctAnswerP1, totalScoreP1, numberOfQuestionP1, totalAnswerP2List, totalScoreP2, numberOfQuestionP2, totalAnswerP3, totalScoreP3, numberOfQuestionP3)
        // The drawn Mat is converted to a Bitmap, which becomes processedImage in the result.
        var resultBitmap = GradeUtils2025KHTN10.matToBitmap(bitmapSelect)

        // ✅ Trả về kết quả
        // Lấy form info
        val formInfo = CheckForm().checkFormInfo(
            quiz.form,
            numberOfQuestionP1,
            numberOfQuestionP2,
            numberOfQuestionP3
        )
        // checkFormInfo receives the quiz form and the three question counts. Its per-part values
        // decide whether reordering runs and are passed unchanged to the arranger.
        val p1s = formInfo.questionP1s
        val p2s = formInfo.questionP2s
        val p3s = formInfo.questionP3s


        // Reordering runs only when the form reports part II questions. Otherwise both lists keep
        // processing order: part I, then the part II groups, then part III, each as its processor
        // returned it.
        if(p2s > 0 ){
            // 🔁 Sắp xếp lại thứ tự câu hỏi
            questionAnswerList = ArrayList(questionAnswerList).let {
                // Each list is copied into a new ArrayList before being handed to the arranger,
                // and the list it returns replaces the variable.
                ArrangeQuestionAnswer().arrangeQuestionAnswerAsc(it, p1s, p2s, p3s)
            }
            selectedAnswerList = ArrayList(selectedAnswerList).let {
                ArrangeQuestionAnswer().arrangeQuestionSelectedAnswerAsc(it, p1s, p2s, p3s)
            }
        }

        // correctP1 and correctP3 are the summed counts as text. correctP2 joins the group strings
        // with commas (for example 3/4,4/4), and resultTextP3 joins the per-question texts with a
        // semicolon and a space. Every score is a summed Double, 0.0 for any part that was
        // skipped.
        return AnswerSheetResult(
            quizCodeText = quizCode,
            studentCodeText = studentCode,
            processedImage = resultBitmap,
            correctP1 = correctAnswerP1.toString(),
            scoreP1 = totalScoreP1,
            correctP2 = totalAnswerP2List.joinToString(","),
            scoreP2 = totalScoreP2,
            correctP3 = totalAnswerP3.toString(),
            scoreP3 = totalScoreP3,
            resultTextP3 = totalAnswerP3List.joinToString("; "),
            quizQuestionAnswerList = questionAnswerList,
            quizQuestionSelectedAnswerList = selectedAnswerList
        )

    }
}
