/*
 * Pairs the straightened sheet with the original-to-warped perspective matrix, which may be null.
 */
package com.example.chamtn2025cs.utils_azota2025

import org.opencv.core.Mat

data class PerspectiveTransformResult(val warpedImage: Mat, val transformMatrix: Mat?)
