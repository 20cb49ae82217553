/*
 * Paints an optional bitmap scaled to the view's full width and centred vertically, then outlines
 * four green squares over it. The bottom row is placed well above the bottom edge rather than
 * touching it. setBitmap, showSquares and clear update the two fields read by onDraw and call
 * invalidate to schedule a repaint.
 */
package com.example.chamtn2025cs.other_utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CornerSquaresOverlayUntNoSBD2025(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val squarePaint = Paint()
    private var bitmap: Bitmap? = null
    private var shouldDrawSquares = true

    init {
        squarePaint.color = Color.GREEN
        squarePaint.style = Paint.Style.STROKE
        squarePaint.strokeWidth = 5f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        bitmap?.let {
            val canvasWidth = width.toFloat()
            val canvasHeight = height.toFloat()
            val bitmapWidth = it.width.toFloat()
            val bitmapHeight = it.height.toFloat()
            // Fits the width. A 400x300 bitmap in a 2000x1000 view is drawn 1500 tall from y -250,
            // so its top and bottom are cut off.
            val scale = canvasWidth / bitmapWidth
            val scaledHeight = bitmapHeight * scale
            val top = (canvasHeight - scaledHeight) / 2

            val destRect = RectF(0f, top, canvasWidth, top + scaledHeight)
            canvas.drawBitmap(it, null, destRect, null)
        }

        if (shouldDrawSquares) {
            val squareHeight = height * 0.14f
            val squareWidth = height * 0.14f
            val viewWidth = width.toFloat()
            // In a 2000x1000 view, each side is 140 and the bottom row starts at y 737.75, ending
            // near y 878 so about 122 px stays free below. The left edges are 602 apart, giving x
            // spans of 629-769 and 1231-1371.
            val bottomSquaresTop = (height - squareHeight) * 0.85784316f
            val distanceBetweenSquares = bottomSquaresTop * 0.816f
            val topSquaresStartX = viewWidth / 2 - distanceBetweenSquares / 2
            val topSquareLeft = topSquaresStartX - squareWidth / 2
            val topSquareRight = topSquaresStartX + squareWidth / 2
            val digitSquareLeft = topSquareLeft + distanceBetweenSquares
            val digitSquareRight = digitSquareLeft + squareWidth
            canvas.drawRect(topSquareLeft, 0f, topSquareRight, squareHeight, squarePaint)
            canvas.drawRect(digitSquareLeft, 0f, digitSquareRight, squareHeight, squarePaint)
            canvas.drawRect(topSquareLeft, bottomSquaresTop, topSquareRight, bottomSquaresTop + squareHeight, squarePaint)
            canvas.drawRect(digitSquareLeft, bottomSquaresTop, digitSquareRight, bottomSquaresTop + squareHeight, squarePaint)
        }
    }

    /**
     * After this, setBitmap shows only the image until showSquares is called.
     */
    fun clear() {
        shouldDrawSquares = false
        bitmap = null
        invalidate()
    }

    fun showSquares() {
        shouldDrawSquares = true
        invalidate()
    }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        invalidate()
    }
}
