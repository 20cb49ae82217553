/*
 * A single-method callback that an implementer uses to close the camera.
 */
package com.example.chamtn2025cs.utils

interface CameraCloseCallback {
    fun closeCamera()
}
