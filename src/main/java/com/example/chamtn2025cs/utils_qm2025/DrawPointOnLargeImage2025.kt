package com.example.chamtn2025cs.utils_qm2025

import com.example.chamtn2025cs.utils_qm2025.GradeUtils2025.roundNumber
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class DrawPointOnLargeImage2025 {

    /**
     * Draws answer markers and per-part score lines onto the given Mat in place and returns that
     * same Mat.
     */
    fun drawPointOnLargeImage(
        image: Mat,
        transformedPoints: List<CirclePoint>, // Danh sách điểm vẽ trên ảnh (CirclePoint: có màu)
        correctP1: Int, scoreP1: Double, totalQuestion1: Int, // Số đúng & điểm phần 1
        correctP2: List<String>, scoreP2: Double, totalQuestion2: Int, // Số đúng & điểm phần 2
        correctP3: Int, scoreP3: Double, totalQuestion3: Int // Số đúng & điểm phần 3
    ): Mat {

        // Convert ảnh sang RGB nếu đang là grayscale
        if (image.channels() == 1) {
            // A single-channel input is expanded in place, so the caller's Mat itself gains three
            // channels.
            Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2RGB)
        }
        // Duyệt từng điểm trong danh sách để vẽ
        transformedPoints.forEach { point ->
            val centerPoint = Point(point.x.toDouble(), point.y.toDouble()) // Tọa độ tâm điểm cần vẽ
            // Chọn màu tương ứng với CirclePoint.color
            val color = when (point.color) {
                "Red" -> Scalar(0.0, 0.0, 255.0)
                "Green" -> Scalar(0.0, 255.0, 0.0)
                "Yellow" -> Scalar(0.0, 255.0, 255.0)
                "Orange" -> Scalar(0.0, 120.0, 255.0)
                else -> Scalar(0.0, 0.0, 0.0)  // Mặc định nếu không match
            }
            // Vẽ vòng tròn trên ảnh
            Imgproc.circle(image, centerPoint, 10, color, 2)
        }
        // Tạo chuỗi thông báo kết quả từng phần
        val p1Text = "P1: $correctP1/$totalQuestion1 = ${roundNumber(scoreP1)}" // Phần 1: số đúng, tổng câu, điểm
        // Part 2 lists each entry of correctP2 joined by "; " instead of a count over
        // totalQuestion2, which is not used.
        val p2Text = "P2: ${correctP2.joinToString("; ")} = ${roundNumber(scoreP2)}" // Phần 2: danh sách đúng, điểm
        val p3Text = "P3: $correctP3/$totalQuestion3 = ${roundNumber(scoreP3)}" // Phần 3: số đúng, tổng câu, điểm
        // The total is the sum of the three raw scores, rounded once, not a sum of rounded parts.
        val resultText = "Tong: ${roundNumber(scoreP1 + scoreP2 + scoreP3)}" // Tổng điểm toàn bài
        // Các điểm để vẽ text lên ảnh
        val pointP1 = Point(20.0, 30.0)
        // Lines sit 50 pixels apart, starting at y 30, so the four texts do not overlap at scale
        // 1.2.
        val pointP2 = Point(20.0, 80.0)
        val pointP3 = Point(20.0, 130.0)
        val resultPoint = Point(20.0, 180.0)
        // Font, scale size, màu và độ dày chữ
        val fontFace = Imgproc.FONT_HERSHEY_DUPLEX
        val fontScale = 1.2
        // The Scalar order is blue, green, red, so (0, 0, 255) renders red under BGR display.
        val color = Scalar(0.0, 0.0, 255.0) // Màu đỏ
        val thickness = 2
        // Vẽ text kết quả lên ảnh
        Imgproc.putText(image, p1Text, pointP1, fontFace, fontScale, color, thickness)
        // Part 2 uses a smaller scale, 0.9, since its joined list can run much wider than the
        // other lines.
        Imgproc.putText(image, p2Text, pointP2, fontFace, 0.9, color, thickness)
        Imgproc.putText(image, p3Text, pointP3, fontFace, fontScale, color, thickness)
        Imgproc.putText(image, resultText, resultPoint, fontFace, fontScale, color, thickness)
        // Convert lại ảnh về màu BGR nếu cần
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2BGR)

        return image // Trả về ảnh đã vẽ xong
    }

}
