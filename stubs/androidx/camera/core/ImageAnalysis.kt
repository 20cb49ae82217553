/*
 * Stand-in for CameraX's androidx.camera.core.ImageAnalysis: the analysis use case. Once bound to a
 * lifecycle by ProcessCameraProvider, the stand-in camera there hands its analyzer frames on the given
 * executor, one at a time (the next only after the previous ImageProxy is closed: keep only latest).
 */
package androidx.camera.core

import java.util.concurrent.Executor

class ImageAnalysis private constructor() : UseCase() {
    var executor: Executor? = null
        private set
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        /** Only STRATEGY_KEEP_ONLY_LATEST is played by the stand-in camera. */
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
