/*
 * Stand-in for CameraX's androidx.camera.view.PreviewView: the view a Preview is shown in (a plain
 * FrameLayout here: the stand-in camera has no picture stream to draw).
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

/**
 * Never supplies a surface, unlike CameraX's PreviewView.
 */
class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
