/*
 * Stand-in for MPAndroidChart's IndexAxisValueFormatter (not served): labels an axis value by
 * the entry of the list at that index, "" outside the list.
 */
package com.github.mikephil.charting.formatter

import kotlin.math.roundToInt

class IndexAxisValueFormatter(values: Collection<String>) {
    private val values = values.toList()

    fun getFormattedValue(value: Float): String = values.getOrNull(value.roundToInt()) ?: ""
}
