/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview, not served): the image view the full
 * review shows a sheet in, the whole picture fitted and centred.
 */
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Has no pinch or double-tap zoom, unlike PhotoView.
 */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
