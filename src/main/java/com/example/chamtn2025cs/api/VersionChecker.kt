/*
 * Reads version strings from Firebase Remote Config and compares them with a version the caller
 * passes in. checkAppVersion fetches and activates the config, then shows an update dialog when
 * the caller's version is older than the configured update version. Closing that dialog runs the
 * same check again with a fixed version string. checkAppReviewVersion reports through a callback
 * whether the caller's version exactly equals the configured review version. Both comparisons
 * split on dots and treat a part that is not a number as 0.
 */
package com.example.chamtn2025cs.api

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class VersionChecker(private val context: Context) {

    /**
     * Built on first use. The one-hour minimum fetch interval lets fetchAndActivate reuse cached
     * values within that hour instead of contacting the server.
     */
    private val remoteConfig: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().apply {
            setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build()
            )
        }
    }

    fun checkAppVersion(currentVersion: String) {
        // The listener runs once fetching ends. On failure nothing is shown and no retry is made.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val latestVersion = remoteConfig.getString("android_update_version")
                    if (isVersionOutdated(currentVersion, latestVersion)) {
                        showUpdateDialog()
                    }
                }
            }
    }

    fun checkAppReviewVersion(currentVersion: String, callback: (Boolean) -> Unit) {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val latestVersion = remoteConfig.getString("android_review_version")
                    val isInReview = isVersionInReview(currentVersion, latestVersion)
                    callback(isInReview)
                } else {
                    // A failed fetch reports true, so the caller handles the version as being in
                    // review.
                    callback(true)
                }
            }
    }

    /**
     * Matches only when both strings have the same number of parts and each pair is numerically
     * equal. So 1.5 against 1.5.0 gives false, while 1.05 against 1.5 gives true.
     */
    private fun isVersionInReview(currentVersion: String, latestVersion: String): Boolean {
        val current = currentVersion.split(".")
        val latest = latestVersion.split(".")

        if (current.size != latest.size) {
            return false
        }

        for (i in current.indices) {
            val currentPart = current[i].toIntOrNull() ?: 0
            val latestPart = latest[i].toIntOrNull() ?: 0
            if (currentPart != latestPart) {
                return false
            }
        }
        return true
    }

    /**
     * The first differing part decides, left to right. For 1.5.8 against 1.6.0, the second part
     * gives 5 < 6, so the result is true. If the shared parts are all equal, the shorter string
     * counts as older: 1.5 against 1.5.0 is true, and 1.5.0 against 1.5 is false.
     */
    private fun isVersionOutdated(currentVersion: String, latestVersion: String): Boolean {
        val current = currentVersion.split(".")
        val latest = latestVersion.split(".")

        val minLength = minOf(current.size, latest.size)
        for (i in 0 until minLength) {
            val currentPart = current[i].toIntOrNull() ?: 0
            val latestPart = latest[i].toIntOrNull() ?: 0
            if (currentPart < latestPart) return true
            if (currentPart > latestPart) return false
        }

        return current.size < latest.size
    }

    private fun showUpdateDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Cập nhật App")
        builder.setMessage("Cập nhật phiên bản mới để có trải nghiệm tốt nhất!")
        // Back presses and outside taps do not close it, so only the button dismisses it.
        builder.setCancelable(false)
        builder.setPositiveButton("Cập nhật") { _, _ ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.chamthi.chamtn2025cs"))
            builder.context.startActivity(intent)
        }

        val dialog = builder.create()
        // Each dismissal re-checks with the fixed string below rather than the version first
        // passed in. The dialog therefore reappears for as long as the configured version is newer
        // than that string.
        dialog.setOnDismissListener {
            checkAppVersion("1.5.8") // Gọi lại kiểm tra sau khi dialog đóng
        }
        dialog.show()
    }
}
