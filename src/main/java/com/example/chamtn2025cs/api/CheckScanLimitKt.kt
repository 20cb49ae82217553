/*
 * Extension for CheckScanLimit that skips paid accounts and, for unpaid ones, reports one usage to
 * the server through countUpUsage. When the returned count is zero or less, it closes the camera
 * and shows an upgrade-or-cancel dialog. Choosing upgrade opens ActiveAccountActivity and finishes
 * the current activity, while cancel triggers back navigation.
 */
@file:JvmName("CheckScanLimitKt")

package com.example.chamtn2025cs.api

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.active_account.ActiveAccountActivity

fun CheckScanLimit.checkScanLimit(activity: AppCompatActivity, cameraClosable: CameraClosable) {
    if (!isPaidAccount) {
        ApiProvider.getInstance(activity).countUpUsage(activity) { user ->
            if ((user?.count ?: 0) <= 0) {
                activity.runOnUiThread {
                    // This call resolves to the top-level showLimit below, not the interface's
                    // no-argument member.
                    showLimit(activity, cameraClosable)
                }
            }
        }
    }
}

fun showLimit(activity: AppCompatActivity, cameraClosable: CameraClosable) {
    cameraClosable.closeCamera()
    AlertDialog.Builder(activity)
        .setTitle("")
        .setMessage("Tài khoản của bạn đã hết số lần chấm, Vui lòng nâng cấp tài khoản để tiếp tục sử dụng.")
        .setPositiveButton("Nâng cấp") { dialog, _ ->
            dialog.dismiss()
            val intent = Intent(activity, ActiveAccountActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }
        .setNegativeButton("Hủy") { dialog, _ ->
            dialog.dismiss()
            activity.runOnUiThread {
                activity.onBackPressed()
            }
        }
        .show()
}
