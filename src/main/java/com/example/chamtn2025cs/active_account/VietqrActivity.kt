/*
 * Displays a payment QR image loaded from the URL in the "transactionUrl" extra, lets the user
 * save it to the gallery, and polls the account type until it becomes VIP or PRO. Polling is tied
 * to visibility: onStart launches a coroutine on the main dispatcher and onStop cancels it, so
 * leaving and returning restarts it with a fresh check. When an upgraded type arrives, a dialog
 * announces it, and its button starts MainActivity and clears this task's activities.
 */
package com.example.chamtn2025cs.active_account

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.MainActivity
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.api.ApiProvider
import com.example.chamtn2025cs.api.User
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VietqrActivity : AppCompatActivity() {
    private lateinit var qrImageView: ImageView
    private lateinit var saveButton: Button
    private var timer: Timer? = null
    /**
     * Loop guard read by the polling coroutine. It is set true on every start and false when
     * polling is stopped or once an upgrade is seen.
     */
    private var isCheckingUpgrade = true
    private var checkJob: Job? = null
    private lateinit var apiProvider: ApiProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vietqr)
        // Set up the Up button (back button)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Thanh toán VietQR"

        val manualPayment = findViewById<TextView>(R.id.manualPayment)
        val htmlText = "<b>Bước 1</b>: Bấm nút Lưu ảnh về điện thoại.<br><b>Bước 2</b>: Mở app Ngân hàng của bạn, chọn quét mã QR.<br><b>Bước 3</b>: Thay vì quét ảnh QR trực tiếp, chọn ảnh QR từ thư viện ảnh đã lưu.<br>"
        manualPayment.text = Html.fromHtml(htmlText)

        qrImageView = findViewById(R.id.qrImageView)
        saveButton = findViewById(R.id.btnSaveQRImage)

        val imageUrl = intent.getStringExtra("transactionUrl")
        // Without the extra, no load is started and the image view stays as laid out.
        if (imageUrl != null) {
            load(imageUrl, qrImageView)
        }

        saveButton.setOnClickListener {
            val drawable = qrImageView.drawable
            // Only a BitmapDrawable exposes a Bitmap to save. If the view holds any other drawable
            // type, a tap does nothing.
            if (drawable is BitmapDrawable) {
                val bitmap: Bitmap? = drawable.bitmap
                if (bitmap != null) {
                    saveImageToGallery(this, bitmap)
                }
            }
        }
    }

    private fun startCheckingUpgradeStatus() {
        isCheckingUpgrade = true
        apiProvider = ApiProvider.getInstance(this)

        // The job is kept so onStop can cancel it; the loop also ends through the
        // isCheckingUpgrade flag, which is read once per pass.
        checkJob = CoroutineScope(Dispatchers.Main).launch {
            while (isCheckingUpgrade) {
                // getUserInfoSuspend suspends the coroutine rather than blocking the main thread,
                // so the UI stays responsive while each request is in flight.
                val user = apiProvider.getUserInfoSuspend(this@VietqrActivity)
                // A null user or any other type counts as not upgraded. For example, a free type
                // leads to a 10 s wait and another request, so checks are about 10 s apart plus
                // request time. The else branch is reached only for VIP or PRO, which also
                // guarantees user is non-null there.
                if (user?.type != "VIP" && user?.type != "PRO") {
                    delay(10000) // Check every 10 seconds
                } else {
                    // Clearing the flag before showing the dialog ensures the loop cannot start
                    // another pass.
                    isCheckingUpgrade = false
                    showUpgradeSuccessDialog(user)
                    break
                }
            }
        }
    }

    /**
     * Clears the flag and cancels the running loop, including a pending wait or request.
     */
    private fun stopCheckingUpgradeStatus() {
        isCheckingUpgrade = false
        checkJob?.cancel()
        checkJob = null
    }

    override fun onStart() {
        super.onStart()
        startCheckingUpgradeStatus()
    }

    override fun onStop() {
        super.onStop()
        stopCheckingUpgradeStatus()
    }

    private fun load(urlString: String, imageView: ImageView) {
        // Picasso loads asynchronously. The placeholder shows while loading and also stands in for
        // the image on error, and the callback only logs the outcome.
        Picasso.get()
            .load(urlString)
            .placeholder(R.drawable.img_qr_placeholder)
            .error(R.drawable.img_qr_placeholder)
            .into(imageView, object : Callback {
                override fun onSuccess() {
                    Log.d("VietqrActivity", "Image loaded successfully")
                }

                override fun onError(e: Exception?) {
                    Log.e("VietqrActivity", "Error loading image: ${e?.message}")
                }
            })
    }

    private fun saveImageToGallery(context: Context, bitmap: Bitmap) {
        // insertImage returns the new entry's URI string, or null when the insert fails; that
        // result selects which alert follows.
        val savedImageURL = MediaStore.Images.Media.insertImage(
            context.contentResolver, bitmap, "QR Code", "QR Code Image"
        )

        if (savedImageURL != null) {
            showAlertDialog("Lưu ảnh thành công", "Ảnh QR Code đã được lưu vào thư viện.")
        } else {
            showAlertDialog("Lỗi", "Không thể lưu ảnh.")
        }
    }

    private fun showUpgradeSuccessDialog(user: User) {
        AlertDialog.Builder(this)
            .setTitle("Nâng cấp tài khoản thành công")
            .setMessage("Chúc mừng! Tài khoản của bạn đã được nâng cấp lên ${user.type}.")
            .setPositiveButton("Đóng") { _, _ ->
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                // finishAffinity closes this activity and those below it in the task, so Back from
                // MainActivity does not return to the QR or plan screens.
                finishAffinity()
            }
            .create()
            .show()
    }

    private fun showAlertDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()

        timer?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow enabled in onCreate just finishes this screen, returning to the one
                // that started it.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
