/*
 * Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider, and for the camera device
 * itself (there is none here). While an ImageAnalysis is bound to a lifecycle owner that is resumed,
 * the stand-in camera plays the picture file named by the setting -Dcamera.picture=<path> (a Java
 * system property, read at every frame): it decodes it as what a phone held upright sees, turns it
 * into a YUV_420_888 frame in the back camera's sensor orientation (rotationDegrees 90) and hands it to
 * the analyzer every FRAME_INTERVAL_MS, the next one only after the previous ImageProxy is closed.
 * No picture set (or unreadable), no frames.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private val bindings = mutableListOf<Binding>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        useCases.filterIsInstance<ImageAnalysis>().forEach { bindings += Binding(lifecycleOwner, it) }
    }

    fun unbindAll() {
        bindings.toList().forEach { it.unbind() }
    }

    /** The future getInstance hands back: it is ready at once, so a listener runs on its executor. */
    class Future(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = provider
    }

    /** One bound ImageAnalysis: frames flow while its owner is resumed. */
    private inner class Binding(val owner: LifecycleOwner, val analysis: ImageAnalysis) : LifecycleEventObserver {
        private val handler = Handler(Looper.getMainLooper())
        private var frameOut = false
        private val tick = object : Runnable {
            override fun run() {
                if (!frameOut) deliver()
                handler.postDelayed(this, FRAME_INTERVAL_MS)
            }
        }

        init {
            owner.lifecycle.addObserver(this)
        }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_RESUME -> { handler.removeCallbacks(tick); handler.postDelayed(tick, FRAME_INTERVAL_MS) }
                Lifecycle.Event.ON_PAUSE -> handler.removeCallbacks(tick)
                Lifecycle.Event.ON_DESTROY -> unbind()
                else -> {}
            }
        }

        fun unbind() {
            handler.removeCallbacks(tick)
            owner.lifecycle.removeObserver(this)
            bindings.remove(this)
        }

        private fun deliver() {
            val analyzer = analysis.analyzer ?: return
            val executor = analysis.executor ?: return
            val image = pictureFrame() ?: return
            frameOut = true
            val proxy = object : ImageProxy {
                override val image: Image = image
                override val imageInfo = object : ImageInfo {
                    override val rotationDegrees = SENSOR_ROTATION
                }
                override fun close() {
                    frameOut = false
                }
            }
            executor.execute { analyzer.analyze(proxy) }
        }
    }

    /** A YUV_420_888 frame: full Y plane, V and U interleaved in one buffer (pixel stride 2), as phones give. */
    private class YuvFrame(private val w: Int, private val h: Int, y: ByteArray, vu: ByteArray) : Image() {
        private val planes = arrayOf(
            plane(ByteBuffer.wrap(y), w, 1),
            plane(ByteBuffer.wrap(vu, 1, vu.size - 1).slice(), w, 2),
            plane(ByteBuffer.wrap(vu, 0, vu.size - 1).slice(), w, 2)
        )

        private fun plane(buffer: ByteBuffer, rowStride: Int, pixelStride: Int): Plane = object : Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = buffer.duplicate()
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes.clone()
        override fun close() {}
    }

    companion object {
        const val PICTURE_SETTING = "camera.picture"
        const val FRAME_INTERVAL_MS = 100L
        /** What the back camera of a phone held upright reports. */
        const val SENSOR_ROTATION = 90

        private val instance = ProcessCameraProvider()
        private var cached: Triple<String, Long, YuvFrame>? = null

        @JvmStatic
        fun getInstance(context: Context) = Future(instance)

        /** The picture of the setting as a sensor frame: the upright picture turned 90° counterclockwise. */
        private fun pictureFrame(): Image? {
            val path = System.getProperty(PICTURE_SETTING) ?: return null
            val file = File(path)
            cached?.let { (p, modified, frame) -> if (p == path && modified == file.lastModified()) return frame }
            val picture = BitmapFactory.decodeFile(path) ?: return null
            val pw = picture.width and 1.inv()
            val ph = picture.height and 1.inv()
            val argb = IntArray(picture.width * picture.height)
            picture.getPixels(argb, 0, picture.width, 0, 0, picture.width, picture.height)
            // sensor frame (fx, fy) shows upright (pw - 1 - fy, fx); it is ph wide and pw high
            val w = ph
            val h = pw
            val y = ByteArray(w * h)
            val vu = ByteArray(w * h / 2)
            for (fy in 0 until h) for (fx in 0 until w) {
                val c = argb[fx * picture.width + (pw - 1 - fy)]
                val r = (c shr 16) and 0xff
                val g = (c shr 8) and 0xff
                val b = c and 0xff
                y[fy * w + fx] = clamp(0.299 * r + 0.587 * g + 0.114 * b)
                if (fx % 2 == 0 && fy % 2 == 0) {
                    val i = (fy / 2) * w + fx
                    vu[i] = clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128)
                    vu[i + 1] = clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128)
                }
            }
            return YuvFrame(w, h, y, vu).also { cached = Triple(path, file.lastModified(), it) }
        }

        private fun clamp(v: Double) = Math.round(v).coerceIn(0, 255).toByte()
    }
}
