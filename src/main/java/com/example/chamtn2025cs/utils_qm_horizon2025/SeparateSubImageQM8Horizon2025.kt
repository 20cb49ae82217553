package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat

class SeparateSubImageQM8Horizon2025 {
  /**
   * This reference to GradeUtilsQMHorizon2025 is not used by the crop methods in this class.
   */
  val gradeUtils2025 = GradeUtilsQMHorizon2025

  /**
   * Three anchors define this region; the fourth corner comes from combining point5.x with
   * point9.y.
   */
  fun cropQuizCodeImage2025(
    image: Mat,
    point5: AnchorPoint,
    point6: AnchorPoint,
    point9: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point5.x, point5.y)
    val tr = org.opencv.core.Point(point6.x, point6.y)
    val br = org.opencv.core.Point(point9.x, point9.y)
    // Bottom-left is synthetic, so the left edge is vertical at point5.x even if the page is
    // rotated.
    val bl = org.opencv.core.Point(point5.x, point9.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  fun cropStudentCodeImage2025(
    image: Mat,
    point6: AnchorPoint,
    point1: AnchorPoint,
    point10: AnchorPoint,
    point9: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point6.x, point6.y)
    // Only point1's x is used, so the top edge stays level at point6.y.
    val tr = org.opencv.core.Point(point1.x, point6.y)
    val br = org.opencv.core.Point(point10.x, point10.y)
    val bl = org.opencv.core.Point(point9.x, point9.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  /**
   * The two part-one sections are adjacent: point2 and point11 form the right edge here and the
   * left edge of cropPartOne_13_24Image.
   */
  fun cropPartOne_1_12Image(
    image: Mat,
    point1: AnchorPoint,
    point2: AnchorPoint,
    point11: AnchorPoint,
    point10: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point1.x, point1.y)
    val tr = org.opencv.core.Point(point2.x, point2.y)
    val br = org.opencv.core.Point(point11.x, point11.y)
    val bl = org.opencv.core.Point(point10.x, point10.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  fun cropPartOne_13_24Image(
    image: Mat,
    point2: AnchorPoint,
    point3: AnchorPoint,
    point12: AnchorPoint,
    point11: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point2.x, point2.y)
    // The top edge is forced level at point2.y; point3 contributes only its x.
    val tr = org.opencv.core.Point(point3.x, point2.y)
    val br = org.opencv.core.Point(point12.x, point12.y)
    val bl = org.opencv.core.Point(point11.x, point11.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  /**
   * The top-right part-two section is bounded below by point7/point8, which are also the top
   * corners of cropPartTwo_5_6Image.
   */
  fun cropPartTwo_1_2Image(
    image: Mat,
    point3: AnchorPoint,
    point4: AnchorPoint,
    point8: AnchorPoint,
    point7: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point3.x, point3.y)
    val tr = org.opencv.core.Point(point4.x, point4.y)
    val br = org.opencv.core.Point(point8.x, point8.y)
    val bl = org.opencv.core.Point(point7.x, point7.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  fun cropPartTwo_3_4Image(
    image: Mat,
    point4: AnchorPoint,
    point8: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point4.x, point4.y)
    // With no anchor to its right, this section runs to the image's right border, level with
    // point4 and point8.
    val tr = org.opencv.core.Point(image.width().toDouble(), point4.y)
    val br = org.opencv.core.Point(image.width().toDouble(), point8.y)
    val bl = org.opencv.core.Point(point8.x, point8.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  /**
   * This section sits below cropPartTwo_1_2Image, with point7 and point8 as the shared edge, and
   * drops to the row of point12 and point13.
   */
  fun cropPartTwo_5_6Image(
    image: Mat,
    point7: AnchorPoint,
    point8: AnchorPoint,
    point13: AnchorPoint,
    point12: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point7.x, point7.y)
    val tr = org.opencv.core.Point(point8.x, point8.y)
    val br = org.opencv.core.Point(point13.x, point13.y)
    val bl = org.opencv.core.Point(point12.x, point12.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }
}
