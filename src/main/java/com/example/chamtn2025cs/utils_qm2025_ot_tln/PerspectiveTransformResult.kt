package com.example.chamtn2025cs.utils_qm2025_ot_tln

import org.opencv.core.Mat

public data class PerspectiveTransformResult(
    val warpedImage: Mat,
    val transformMatrix: Mat? // This is the 3x3 transformation matrix
)
