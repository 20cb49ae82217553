/*
 * Single-method callback whose implementers supply closeCamera, which takes no arguments.
 */
package com.example.chamtn2025cs.utils_qm2025_khtn_10

interface CameraCloseCallback {
    fun closeCamera()
}
