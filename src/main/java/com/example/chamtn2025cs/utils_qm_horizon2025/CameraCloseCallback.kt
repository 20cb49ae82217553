/*
 * Lets an implementer be told to shut the camera down.
 */
package com.example.chamtn2025cs.utils_qm_horizon2025

interface CameraCloseCallback {
    fun closeCamera()
}
