/*
 * Stand-in for com.leo618.zip (not served): ZipManager.zip packs the files, each under its own
 * name, into one archive with java.util.zip on a worker thread; the callback hears onStart on the
 * caller's thread, then onProgress and onFinish on the main thread.
 */
package com.leo618.zip

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

interface IZipCallback {
    fun onStart()
    fun onProgress(percentDone: Int)
    fun onFinish(success: Boolean)
}

object ZipManager {
    fun zip(files: List<File>, targetPath: String, callback: IZipCallback) {
        callback.onStart()
        val main = Handler(Looper.getMainLooper())
        Thread {
            val success = try {
                ZipOutputStream(FileOutputStream(targetPath)).use { out ->
                    for ((index, file) in files.withIndex()) {
                        out.putNextEntry(ZipEntry(file.name))
                        file.inputStream().use { it.copyTo(out) }
                        out.closeEntry()
                        val percent = (index + 1) * 100 / files.size
                        main.post { callback.onProgress(percent) }
                    }
                }
                true
            } catch (e: IOException) {
                false
            }
            main.post { callback.onFinish(success) }
        }.start()
    }
}
