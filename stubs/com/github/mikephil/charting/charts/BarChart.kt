/*
 * Stand-in for MPAndroidChart's BarChart (not served): draws the bars of its data for real, from
 * zero up to each entry's value on a scale that the largest value fills, with the x axis labels
 * under them. It has no touch zoom or scaling, and draws no bar shadows or grid background.
 */
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData

class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * The description, right axis and legend are never drawn in this stub, whatever their
     * settings, unlike MPAndroidChart, which draws them when they are enabled.
     */
    val description = Description()
    val axisRight = YAxis()
    val xAxis = XAxis()
    val legend = Legend()
    /** In dp. */
    var extraTopOffset = 0f
    var data: BarData? = null
    private var noDataText = "No chart data available."
    private var drawValueAboveBar = true
    private var maxVisibleValueCount = 100
    private var fitBars = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setNoDataText(text: String) {
        noDataText = text
    }

    /**
     * These five setters ignore their argument in this stub, unlike MPAndroidChart, where they
     * switch pinch zoom, touch scaling, y-range auto-scaling, bar shadows and the grid background.
     */
    fun setPinchZoom(enabled: Boolean) {}
    fun setScaleEnabled(enabled: Boolean) {}
    fun setAutoScaleMinMaxEnabled(enabled: Boolean) {}
    fun setDrawBarShadow(enabled: Boolean) {}
    fun setDrawGridBackground(enabled: Boolean) {}

    fun setDrawValueAboveBar(enabled: Boolean) {
        drawValueAboveBar = enabled
    }

    fun setMaxVisibleValueCount(count: Int) {
        maxVisibleValueCount = count
    }

    /** Widens the x range by half a bar at each end, so the outer bars show whole. */
    fun setFitBars(enabled: Boolean) {
        fitBars = enabled
    }

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        paint.textSize = xAxis.textSize * density
        paint.textAlign = Paint.Align.CENTER
        val barData = data
        val entries = barData?.dataSets?.flatMap { it.entries }.orEmpty()
        if (barData == null || entries.isEmpty()) {
            canvas.drawText(noDataText, width / 2f, height / 2f, paint)
            return
        }
        val pad = if (fitBars) barData.barWidth / 2 else 0f
        val minX = entries.minOf { it.x } - pad
        val unit = width / (entries.maxOf { it.x } + pad - minX).coerceAtLeast(1f)
        val maxY = entries.maxOf { it.y }.coerceAtLeast(1f)
        val top = extraTopOffset * density + paint.fontSpacing
        val bottom = height - if (xAxis.isEnabled) paint.fontSpacing else 0f
        val drawValues = barData.drawValues && entries.size < maxVisibleValueCount
        for (set in barData.dataSets) {
            for (entry in set.entries) {
                val center = (entry.x - minX) * unit
                val barTop = bottom - (bottom - top) * entry.y / maxY
                paint.color = set.color
                canvas.drawRect(center - barData.barWidth * unit / 2, barTop,
                    center + barData.barWidth * unit / 2, bottom, paint)
                if (drawValues) {
                    val y = if (drawValueAboveBar) barTop - paint.descent() else barTop + paint.fontSpacing
                    canvas.drawText(entry.y.toInt().toString(), center, y, paint)
                }
                if (xAxis.isEnabled) {
                    paint.color = xAxis.textColor
                    if (xAxis.drawGridLines) canvas.drawLine(center, top, center, bottom, paint)
                    val label = xAxis.valueFormatter?.getFormattedValue(entry.x) ?: entry.x.toString()
                    canvas.drawText(label, center, height - paint.descent(), paint)
                }
            }
        }
    }
}
