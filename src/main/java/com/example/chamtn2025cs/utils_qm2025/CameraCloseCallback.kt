/*
 * Declares a single no-argument hook for closing the camera.
 */
package com.example.chamtn2025cs.utils_qm2025

interface CameraCloseCallback {
    fun closeCamera()
}
