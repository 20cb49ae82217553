package com.example.chamtn2025cs.utils_qm2025_ot_tln

/**
 * Defines a contract for closing the camera.
 *
 * This interface should be implemented by classes that need to handle
 * the closing of camera resources.
 */
interface CameraCloseCallback {
    /**
     * Closes the camera resources.
     *
     * Implement this method to release any camera-related resources.
     */
    fun closeCamera()
}
