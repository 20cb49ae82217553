/*
 * Shifts circle points found inside a cropped region into larger-image coordinates by adding the
 * region's top-left corner, keeping each point's color.
 */
package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Point

class TransformPointsToLargeImageTNMK2025 {

    // Hàm biến đổi tọa độ điểm về ảnh gốc
    fun transformPointsToLargeImage(
        transformedPoints: List<CirclePoint>,
        topLefPoint: Point
    ): MutableList<CirclePoint> {
        val newPoint= mutableListOf<CirclePoint>()
        for (point in transformedPoints){
            // For example, corner (120.5, 40.0) plus (30, 15) gives (150.5, 55.0), which toInt
            // truncates to (150, 55).
            val x = topLefPoint.x + point.x
            val y = topLefPoint.y + point.y
            newPoint.add(CirclePoint(x.toInt(), y.toInt(), point.color))
        }

        return newPoint
    }
}
