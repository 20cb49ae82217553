package com.example.chamtn2025cs.api

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.chamtn2025cs.active_account.ActiveAccountActivity

object ShowAlert {
    fun showAlert(context: Context, message: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
        builder.setMessage(message)
        builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Like showAlert, but offers a jump to the upgrade screen.
     */
    fun showAlertWithUpgrade(context: Context, message: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
        builder.setMessage(message)
        builder.setPositiveButton("Nâng cấp") { dialog, _ ->
            dialog.dismiss()
            val intent = Intent(context, ActiveAccountActivity::class.java).apply {
                // NEW_TASK is needed because the context may not be an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
        builder.setNegativeButton("Hủy") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * An unparsable or unsupported URL ends in the toast rather than a crash.
     */
    fun openURL(context: Context, urlString: String) {
        // Tạo một Uri từ chuỗi URL
        val uri = Uri.parse(urlString)

        // Tạo một Intent để mở URL trên trình duyệt
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // Kiểm tra xem có ứng dụng nào có thể xử lý Intent này không (ví dụ: trình duyệt web)
        try {
            ContextCompat.startActivity(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            // Hiển thị thông báo nếu không tìm thấy ứng dụng nào để mở URL
            Toast.makeText(context, "Không tìm thấy ứng dụng để mở URL này", Toast.LENGTH_SHORT).show()
        }
    }
}
