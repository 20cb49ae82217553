/*
 * Stand-in for MPAndroidChart's bar chart data (not served): the entries of a bar set, its
 * colours, and the bar width in x units.
 */
package com.github.mikephil.charting.data

import android.graphics.Color

class BarEntry(val x: Float, val y: Float)

class BarDataSet(val entries: List<BarEntry>, val label: String) {
    var color = Color.GRAY
    /**
     * Never used, since this chart has no touch highlighting.
     */
    var highLightColor = Color.YELLOW
}

class BarData(vararg dataSets: BarDataSet) {
    val dataSets = dataSets.toList()
    var barWidth = 0.85f
    var drawValues = true
        private set

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }
}
