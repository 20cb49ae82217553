/*
 * A custom View that first draws an optional bitmap scaled to the view's height and centered
 * across it. It then draws four green outlined squares at the corners of a region centered on the
 * canvas, unless the squares have been turned off. clear() removes both the image and the squares,
 * showSquares() brings back only the squares, and setBitmap() replaces the image. Each of these
 * calls invalidate() so onDraw runs again with the new state.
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

class CornerSquaresOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val squarePaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }

    private var bitmap: Bitmap? = null
    private var shouldDrawSquares = true  // Kiểm tra có hiển thị khung hay không

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        bitmap?.let { bmp ->
            val viewWidth = width.toFloat()
            val viewHeight = height.toFloat()

            // The scale fits the bitmap to the view's height, not its width. Example: a 1000×750
            // bitmap in a 1080×1920 view gives scale 2.56, width 2560 and left -740, so a wide
            // image spills past both sides.
            val scale = viewHeight / bmp.height
            val scaledWidth = bmp.width * scale
            val left = (viewWidth - scaledWidth) / 2

            val destRect = RectF(left, 0f, left + scaledWidth, viewHeight)
            canvas.drawBitmap(bmp, null, destRect, null)
        }

        if (!shouldDrawSquares) return  // Không vẽ khung nếu bị xóa

        val squareSize = canvas.width * 0.14f

        // Each square's side is 14% of the canvas width. The left edges of the left and right
        // squares are 0.7×(height − side) apart, and the pair is centered on the canvas midline.
        // Example: for a 1000×1000 canvas, side is 140 and the gap is 602, giving a left square
        // from 129 to 269 and a right square from 731 to 871.
        val centerOffset = canvas.width / 2f - (0.7f * (canvas.height - squareSize)) / 2f
        val leftSquareStart = centerOffset - squareSize / 2f
        val leftSquareEnd = leftSquareStart + squareSize
        val rightSquareStart = leftSquareStart + 0.7f * (canvas.height - squareSize)
        val rightSquareEnd = rightSquareStart + squareSize

        canvas.drawRect(leftSquareStart, 0f, leftSquareEnd, squareSize, squarePaint)

        canvas.drawRect(rightSquareStart, 0f, rightSquareEnd, squareSize, squarePaint)
        canvas.drawRect(leftSquareStart, canvas.height - squareSize, leftSquareEnd, canvas.height.toFloat(), squarePaint)
        canvas.drawRect(rightSquareStart, canvas.height - squareSize, rightSquareEnd, canvas.height.toFloat(), squarePaint)
    }

    // Xóa khung và ảnh
    fun clear() {
        // After clear(), showSquares() restores the squares but not the image; setBitmap must be
        // called again to show the image.
        shouldDrawSquares = false
        bitmap = null
        invalidate()
    }

    // Hiện lại khung
    fun showSquares() {
        shouldDrawSquares = true
        invalidate()
    }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        invalidate()
    }
}
