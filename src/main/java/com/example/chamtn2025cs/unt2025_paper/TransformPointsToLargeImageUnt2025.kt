/*
 * Shifts each point by the region's top-left corner, moving coordinates from that region into the
 * larger image while keeping each point's color and the input order.
 */
package com.example.chamtn2025cs.unt2025_paper

import org.opencv.core.Point

class TransformPointsToLargeImageUnt2025 {
    fun transformPointsToLargeImage(
        transformedPoints: List<CirclePoint>,
        topLefPoint: Point
    ): List<CirclePoint> {
        val largeImagePoints = mutableListOf<CirclePoint>()

        for (transformedPoint in transformedPoints) {
            // toInt truncates the sum, so corner (100.7, 50) plus point (10, 20) gives (110, 70).
            val largeImageX = topLefPoint.x + transformedPoint.x
            val largeImageY = topLefPoint.y + transformedPoint.y

            largeImagePoints.add(
                CirclePoint(
                    largeImageX.toInt(),
                    largeImageY.toInt(),
                    color = transformedPoint.color
                )
            )
        }
        return largeImagePoints
    }
}
