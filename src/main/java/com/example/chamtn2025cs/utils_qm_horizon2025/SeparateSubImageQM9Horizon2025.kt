package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Mat

class SeparateSubImageQM9Horizon2025 {
  /**
   * This reference to GradeUtilsQMHorizon2025 is not used by the crop methods in this class.
   */
  val gradeUtils2025 = GradeUtilsQMHorizon2025

  /**
   * The quiz code region takes three anchors; bottom-left combines point1.x with point7.y, which
   * keeps the left edge vertical.
   */
  fun cropQuizCodeImage2025(
    image: Mat,
    point1: AnchorPoint,
    point2: AnchorPoint,
    point7: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point1.x, point1.y)
    val tr = org.opencv.core.Point(point2.x, point2.y)
    val br = org.opencv.core.Point(point7.x, point7.y)
    val bl = org.opencv.core.Point(point1.x, point7.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  fun cropStudentCodeImage2025(
    image: Mat,
    point2: AnchorPoint,
    point3: AnchorPoint,
    point8: AnchorPoint,
    point7: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point2.x, point2.y)
    // The top edge is forced level at point2.y; point3 supplies only the right boundary.
    val tr = org.opencv.core.Point(point3.x, point2.y)
    val br = org.opencv.core.Point(point8.x, point8.y)
    val bl = org.opencv.core.Point(point7.x, point7.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  /**
   * The four part-one sections tile left to right, sharing the anchor pairs 4/9, 5/10 and 6/11 as
   * their common edges.
   */
  fun cropPartOne_1_10Image(
    image: Mat,
    point3: AnchorPoint,
    point4: AnchorPoint,
    point9: AnchorPoint,
    point8: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point3.x, point3.y)
    val tr = org.opencv.core.Point(point4.x, point4.y)
    val br = org.opencv.core.Point(point9.x, point9.y)
    val bl = org.opencv.core.Point(point8.x, point8.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  fun cropPartOne_11_20Image(
    image: Mat,
    point4: AnchorPoint,
    point5: AnchorPoint,
    point10: AnchorPoint,
    point9: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point4.x, point4.y)
    val tr = org.opencv.core.Point(point5.x, point5.y)
    val br = org.opencv.core.Point(point10.x, point10.y)
    val bl = org.opencv.core.Point(point9.x, point9.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  fun cropPartOne_21_30Image(
    image: Mat,
    point5: AnchorPoint,
    point6: AnchorPoint,
    point11: AnchorPoint,
    point10: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point5.x, point5.y)
    val tr = org.opencv.core.Point(point6.x, point6.y)
    val br = org.opencv.core.Point(point11.x, point11.y)
    val bl = org.opencv.core.Point(point10.x, point10.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }

  fun cropPartOne_31_40Image(
    image: Mat,
    point6: AnchorPoint,
    point11: AnchorPoint
  ): PerspectiveTransformResult {
    // Get perspective transformation results
    val tl = org.opencv.core.Point(point6.x, point6.y)
    // The last section has no right-hand anchor, so it runs to the image width, level with point6
    // above and point11 below.
    val tr = org.opencv.core.Point(image.width().toDouble(), point6.y)
    val br = org.opencv.core.Point(image.width().toDouble(), point11.y)
    val bl = org.opencv.core.Point(point11.x, point11.y)
    // Corners are passed in order: top-left, top-right, bottom-right, bottom-left
    return PerspectiveTransformPaperQM6Horizon2025().getPerspectiveTransformPaper(image, tl, tr, br, bl)
  }
}
