package com.example.chamtn2025cs.utils_qm_horizon2025

import org.opencv.core.Point

/**
 * Shifts points found in a cropped region back into full-image coordinates by adding the crop's
 * top-left corner.
 */
class TransformPointsToLargeImageQM6Horizon2025 {
    fun transformPointsToLargeImage(
        transformedPoints: List<CirclePoint>,
        topLefPoint: Point
    ): List<CirclePoint> {
        val largeImagePoints = mutableListOf<CirclePoint>()
        for (point in transformedPoints) {
            // Dịch tọa độ điểm theo góc trên bên trái để ra tọa độ trên ảnh lớn
            val largeImageX = topLefPoint.x + point.x
            val largeImageY = topLefPoint.y + point.y
            // Sums are truncated toward zero by toInt, so a fractional offset of 0.9 is dropped;
            // the colour is carried over unchanged.
            largeImagePoints.add(CirclePoint(largeImageX.toInt(), largeImageY.toInt(), point.color))
        }
        return largeImagePoints
    }
}
