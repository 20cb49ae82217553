package com.example.chamtn2025cs.utils_qm2025

import org.opencv.core.Point

class TransformPointsToLargeImage2025 {
    fun transformPointsToLargeImage(
        transformedPoints: List<CirclePoint>,
        topLefPoint: Point
    ): List<CirclePoint> {
        // The points are moved by topLefPoint only, with no scaling. They must already be in the
        // sub-image's pixel scale.
        return transformedPoints.map { circlePoint ->
            // Dịch điểm dựa trên tọa độ của topLeftPoint
            val x = topLefPoint.x + circlePoint.x
            // The sum is truncated toward zero, so fractional offsets are lost. For example, 10.7
            // + 5 gives 15.
            val y = topLefPoint.y + circlePoint.y

            // Trả về điểm đã được dịch
            CirclePoint(x.toInt(), y.toInt() , circlePoint.color)
        }
    }
}
