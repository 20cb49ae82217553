package com.example.chamtn2025cs.other_utils

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Shows a processed bitmap with a score label, rotates the image, then hides both after one
 * second.
 */
class AnimationForResult {

    fun flashWithImageAndRotate(
        context: Context,
        imageView: ImageView,
        rootView: ViewGroup,
        processedImage: Bitmap,
        scoreText: String
    ) {
        (context as Activity).runOnUiThread {
            imageView.setImageBitmap(processedImage)
            imageView.visibility = View.VISIBLE  // Hiển thị khung ảnh

            val scoreTextView = TextView(context).apply {
                text = scoreText
                textSize = 36f
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.BLACK)
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Uses FrameLayout params, so the label lands at bottom centre only when
                    // rootView is a FrameLayout.
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    bottomMargin = 50
                }
            }

            // A new label is added on every call, and each one is removed by its own delayed task.
            rootView.addView(scoreTextView) // Thêm dòng chữ vào layout

            // Đưa ảnh về vị trí ban đầu để tránh xoay không đúng hướng
            imageView.rotation = 0f

            // Xoay 45 độ mỗi lần gọi
            ObjectAnimator.ofFloat(imageView, "rotation", 45f).apply {
                duration = 1000 // 1 giây
                start()
            }

            // Ẩn cả hai sau 1 giây
            Handler(Looper.getMainLooper()).postDelayed({
                imageView.visibility = View.GONE
                // The reset is needed because the animator leaves the view at 45 degrees.
                imageView.rotation = 0f // Đặt lại góc quay về 0 để lần sau xoay lại từ đầu
                scoreTextView.visibility = View.GONE
                rootView.removeView(scoreTextView) // Xóa dòng chữ khỏi layout
            }, 1000)
        }
    }
}
