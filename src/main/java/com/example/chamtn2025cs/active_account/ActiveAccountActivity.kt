/*
 * Shows the paid-plan upgrade screen: it formats the description text, turns the contact number
 * inside the team-discount note into a tappable link, and wires up the two plan buttons and the
 * info button. Each plan button asks ApiProvider for a payment QR transaction for its plan name.
 * On success, the transaction's URL goes to VietqrActivity under the "transactionUrl" extra, the
 * same key that activity reads. On a null result, an alert is shown instead.
 */
package com.example.chamtn2025cs.active_account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.R
import com.example.chamtn2025cs.api.ApiProvider
import com.example.chamtn2025cs.api.ShowAlert
import com.example.chamtn2025cs.api.UpgradeTransaction

class ActiveAccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_account)

        val txtActiveAccountDescription =
            findViewById<TextView>(R.id.active_acc_text)
        val htmlText = "Hệ thống sẽ nâng cấp từ tài khoản miễn phí lên bản quyền <b>ngay lập tức</b>, để sử dụng <b>kịp thời</b>. Mời bạn chọn 1 gói đăng ký phù hợp."
        val spannedText = Html.fromHtml(htmlText)
        txtActiveAccountDescription.text = spannedText

        val txtTeamAccountInfo = findViewById<TextView>(R.id.team_acc_info)
        val description = "Giảm 20k / 1 người / 1 năm, nếu đăng ký nhóm từ 4 người trở lên. Liên hệ Zalo (0900000000)"
        val spannableString = SpannableString(description)
        val zaloLink = "0900000000"
        // The link span starts where the contact number first occurs in the description and ends
        // after the number's length, so only those digits are tappable and the rest of the
        // sentence is not.
        val zaloStart = description.indexOf(zaloLink)
        val zaloEnd = zaloStart + zaloLink.length

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openZalo()
            }
        }, zaloStart, zaloEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        txtTeamAccountInfo.text = spannableString
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, so
        // the number would be styled as a link but would not react to taps.
        txtTeamAccountInfo.movementMethod = LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.btn_pro_upgrade).setOnClickListener {
            handleUpgrade("PRO")
        }

        findViewById<Button>(R.id.btn_vip_upgrade).setOnClickListener {
            handleUpgrade("VIP")
        }

        findViewById<TextView>(R.id.btn_more_info).setOnClickListener {
            ShowAlert.openURL(this,"https://license-info.example")
        }
    }

    private fun handleUpgrade(type: String) {
        // A non-null transaction opens the QR screen, and a null one only shows an alert. The plan
        // names "PRO" and "VIP" sent here are the same strings VietqrActivity later checks for to
        // detect a finished upgrade.
        ApiProvider.getInstance(this).getQRCode(this, type, fun(transaction: UpgradeTransaction?) {
            if (transaction != null) {
                val intent = Intent(this, VietqrActivity::class.java)
                intent.putExtra("transactionUrl", transaction.url)
                startActivity(intent)
            } else {
                ShowAlert.showAlert(this, "Không thể lấy mã QR, vui lòng thử lại sau.")
            }
        })
    }

    private fun openURL(urlString: String) {
        val url = Uri.parse(urlString)
        val intent = Intent(Intent.ACTION_VIEW, url)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Không tìm thấy ứng dụng để mở URL này", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openZalo() {
        openURL("http://zalo.me/0900000000")
    }
}
