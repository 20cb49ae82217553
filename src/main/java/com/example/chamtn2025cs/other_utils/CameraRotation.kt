package com.example.chamtn2025cs.other_utils

import android.content.Context
import android.hardware.Camera
import android.util.Log
import android.view.Surface
import android.view.WindowManager

/**
 * Works out the rotation for preview and capture from the display rotation and the sensor
 * orientation.
 */
class CameraRotation(private val context: Context) {

    var rotation: Int = 0
        private set

    companion object {
        const val TAG = "CameraRotation"
    }

    fun setRotation(camera: Camera, parameters: Camera.Parameters, cameraId: Int) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val rotation = display.rotation

        val degrees = when (rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> {
                Log.e(TAG, "Bad rotation value: $rotation")
                0
            }
        }

        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)

        val isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        // The front camera adds the display degrees and the back camera subtracts them; for
        // example, back orientation 90 with display 90 gives 0, and front orientation 270 with
        // display 90 gives 0.
        val result = if (isFront) {
            (info.orientation + degrees) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }

        // Set rotation for saving the photo, not for the preview
        this.rotation = result / 90  // 0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°

        // Set rotation for preview display
        // Camera trước có thể bị ngược (mirror) khi hiển thị
        val resultPreview = if (isFront) (360 - result) % 360 else result
        // setDisplayOrientation accepts only 0, 90, 180 or 270, and the result is always one of
        // these.
        camera.setDisplayOrientation(resultPreview)

        parameters.setRotation(result) // Ensure the captured photo has the correct rotation
    }

}
