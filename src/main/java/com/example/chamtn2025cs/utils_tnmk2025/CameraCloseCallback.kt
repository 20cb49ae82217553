/*
 * Declares a single no-argument, no-result method, closeCamera, for implementers to define.
 */
package com.example.chamtn2025cs.utils_tnmk2025

interface CameraCloseCallback {
    fun closeCamera()
}
