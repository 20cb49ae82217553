/*
 * Moves circle points found in a cropped sub-image back into the full image's coordinates by
 * adding the crop's top-left offset to each point.
 */
package com.example.chamtn2025cs.utils_qm2025_ot_tln

import org.opencv.core.Point

class TransformPointsToLargeImageQM2025OTTLN{
    fun transformPointsToLargeImage(
        transformedPoints : List<CirclePoint>,
        topLefPoint : Point
    ): List<CirclePoint>{
        //Transform point list
        //================================================================================================================
        val listPointPartOne = mutableListOf<CirclePoint>()
        for(point in transformedPoints){
            // The offset is added before converting to Int, and toInt truncates toward zero. For
            // example, a top-left of (120.6, 40.0) and a point x of 15 give 135.6, which becomes
            // 135.
            val x = (topLefPoint.x + point.x).toInt()
            val y = (topLefPoint.y + point.y).toInt()
            val color = point.color

            // A new CirclePoint is built for each input point, and only x, y and color are set on
            // it.
            val transformedPoint = CirclePoint(x, y, color = color)
            listPointPartOne.add(transformedPoint)

        }
        // The output keeps the input's order and length. An empty input gives an empty list.
        return listPointPartOne
        //================================================================================================================
    }

}
