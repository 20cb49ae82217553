/*
 * Stand-in for CameraX's androidx.camera.core.CameraSelector (CameraX can't be had here, and there is
 * no camera device): only the back camera, which the app asks for.
 */
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
