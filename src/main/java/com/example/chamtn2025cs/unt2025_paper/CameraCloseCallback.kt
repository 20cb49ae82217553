/*
 * Declares a single callback through which an implementer closes its camera.
 */
package com.example.chamtn2025cs.unt2025_paper

interface CameraCloseCallback {
    fun closeCamera()
}
