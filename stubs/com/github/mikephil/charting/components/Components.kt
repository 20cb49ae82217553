/*
 * Stand-in for MPAndroidChart's chart components (not served): the settings of the axes, the
 * legend and the description that BarChart reads when it draws.
 */
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

open class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase()

class YAxis : ComponentBase()

class XAxis : ComponentBase() {
    /**
     * Only BOTTOM exists in this stub, unlike MPAndroidChart, which also offers TOP, BOTH_SIDED,
     * TOP_INSIDE and BOTTOM_INSIDE.
     */
    enum class XAxisPosition { BOTTOM }

    var position = XAxisPosition.BOTTOM
    /** In dp. */
    var textSize = 10f
    var textColor = Color.BLACK
    var isGranularityEnabled = false
    var granularity = 1f
    var labelCount = 6
    var valueFormatter: IndexAxisValueFormatter? = null
    var drawGridLines = true
        private set

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}

class Legend : ComponentBase() {
    enum class LegendVerticalAlignment { BOTTOM }
    enum class LegendHorizontalAlignment { LEFT }
    enum class LegendOrientation { HORIZONTAL }

    var verticalAlignment = LegendVerticalAlignment.BOTTOM
    var horizontalAlignment = LegendHorizontalAlignment.LEFT
    var orientation = LegendOrientation.HORIZONTAL
    var xEntrySpace = 6f
    var drawInside = false
        private set

    fun setDrawInside(enabled: Boolean) {
        drawInside = enabled
    }
}
