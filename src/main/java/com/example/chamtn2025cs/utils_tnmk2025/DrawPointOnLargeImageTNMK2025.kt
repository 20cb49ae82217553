package com.example.chamtn2025cs.utils_tnmk2025

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Class ini bertugas untuk menggambar hasil deteksi dan penilaian OMR pada gambar besar.
 */
class DrawPointOnLargeImageTNMK2025 {
    /**
     * Fungsi utama untuk menggambar lingkaran tandapadalembarjawaban deteksi dan hasil skor pada gambar besar.
     *
     * @param image Gambar asal dalam bentuk Mat (OpenCV).
     * @param transformedPoints List array berisi titik-titik lingkaran dengan warna.
     *
     */
    fun drawPointOnLargeImage(
        image: Mat,
        transformedPoints: List<CirclePoint>,
        correctP1: Int,
        scoreP1: Double,
        totalQuestion1: Int,
        correctP2: List<String>,
        scoreP2: Double,
        totalQuestion2: Int,
        correctP3: Int,
        scoreP3: Double,
        totalQuestion3: Int):Mat {

        val mathUtils = GradeUtilsTNMK2025


        // Konversi ke BGR untuk menggambar warna
        if (image.channels() == 1) {
            // Conversion happens in place, so the caller's Mat gains three channels and is also
            // what gets returned; colored marks would not show on one channel.
            Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2BGR)
        }

        // Gambar titik-titik hasil transformasi
        for (point in transformedPoints) {
            val center = Point(point.x.toDouble(), point.y.toDouble())
            // Scalar values are in BGR order; any unlisted color name is drawn black.
            val color = when (point.color) {
                "Red" -> Scalar(0.0, 0.0, 255.0)       // BGR merah
                "Green" -> Scalar(0.0, 255.0, 0.0)     // BGR hijau
                "Orange" -> Scalar(0.0, 120.0, 255.0)  // BGR oranye
                "Yellow" -> Scalar(0.0, 255.0, 255.0)  // BGR kuning
                else -> Scalar(0.0, 0.0, 0.0)
            }
            // Each mark is an outline circle with a radius of 10 px and a thickness of 2 px.
            Imgproc.circle(image, center, 10, color, 2)
        }

        // Tampilkan teks hasil skor ke gambar
        val text1 = "P1: $correctP1/${totalQuestion1} = ${mathUtils.roundNumber(scoreP1)}"
        // P2 lists each correct answer string instead of a count.
        val text2 = "P2: ${correctP2.joinToString("; ")} = ${mathUtils.roundNumber(scoreP2)}"
        val text3 = "P3: ${correctP3}/${totalQuestion3} = ${mathUtils.roundNumber(scoreP3)}"
        // The total adds the unrounded scores before rounding, so it can differ from the sum of
        // the three rounded values shown.
        val scoreText = "Tong: " + mathUtils.roundNumber(scoreP1+scoreP2+scoreP3)

        // putText anchors at the text baseline's left end, so the lines sit 50 px apart starting
        // from y=30.
        val position1 = Point(20.0, 30.0)
        val position2 = Point(20.0, 80.0)
        val position3 = Point(20.0, 130.0)
        val positionTotal = Point(20.0, 180.0)

        val color = Scalar(0.0, 0.0, 255.0) // Warna merah (BGR)
        val fontScale = 1.2

        Imgproc.putText(image, text1, position1, Imgproc.FONT_HERSHEY_DUPLEX, fontScale, color, 2)
        // P2 uses scale 0.9 instead of fontScale.
        Imgproc.putText(image, text2, position2, Imgproc.FONT_HERSHEY_DUPLEX, 0.9, color, 2)
        Imgproc.putText(image, text3, position3, Imgproc.FONT_HERSHEY_DUPLEX, fontScale, color, 2)
        Imgproc.putText(image, scoreText, positionTotal, Imgproc.FONT_HERSHEY_DUPLEX, fontScale, color, 2)

        // Ubah urutan kanal ke RGB untuk penyimpanan atau tampilan akhir
        Imgproc.cvtColor(image, image, Imgproc.COLOR_BGRA2RGB)
        return image

    }
}
