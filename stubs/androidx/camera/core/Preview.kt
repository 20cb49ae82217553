/*
 * Stand-in for CameraX's androidx.camera.core.Preview: the preview use case and the surface provider
 * (a PreviewView's) it is shown on.
 */
package androidx.camera.core

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    /**
     * Empty in this stub. CameraX's SurfaceProvider has onSurfaceRequested.
     */
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}
