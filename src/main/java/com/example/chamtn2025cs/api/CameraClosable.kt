/*
 * Single-method hook that showLimit uses to shut the camera before its dialog.
 */
package com.example.chamtn2025cs.api

interface CameraClosable {
    fun closeCamera()
}
