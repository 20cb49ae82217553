package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Representasi hasil cropping gambar OMR dan posisi top-left-nya.
 *
 * @property croppedImage Gambar hasil crop
 * @property topLefPoint Titik kiri atas (dalam koordinat relatif terhadap gambar asal)
 */
data class CroppedImageResult(
    val croppedImage: Mat,
    val topLefPoint: Point  // Titik kiri atas (dalam koordinat relatif terhadap gambar asal)
)
