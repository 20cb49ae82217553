/*
 * Acts as the home screen: it routes each button to another activity or to an external link,
 * checks the app version on create and on every resume, and shows the account type fetched from
 * the server. A DeviceErrorReceiver is registered in onCreate and unregistered in onDestroy. When
 * it reports an error, a warning dialog appears, and confirming it runs logoutUser. onResume
 * stores the ApiProvider instance that logoutUser later uses. All links go through openURL, which
 * shows a toast instead of failing when no app can open one.
 */
package com.example.chamtn2025cs

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.api.ApiError
import com.example.chamtn2025cs.api.ApiProvider
import com.example.chamtn2025cs.api.DeviceErrorReceiver
import com.example.chamtn2025cs.api.User
import com.example.chamtn2025cs.api.VersionChecker
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth

class MainActivity : AppCompatActivity() {
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var tvAccType: TextView
    private lateinit var versionChecker: VersionChecker
    private lateinit var deviceErrorReceiver: DeviceErrorReceiver
    /**
     * Assigned in onResume rather than onCreate, and read by logoutUser, so logout relies on the
     * activity having resumed at least once.
     */
    private lateinit var apiProvider: ApiProvider
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        versionChecker = VersionChecker(this)
        // The same check is repeated in onResume, so it runs again each time the user comes back
        // to this screen.
        versionChecker.checkAppVersion("1.5.8")
        
        deviceErrorReceiver = DeviceErrorReceiver { error ->
            handleDifferenceDevice(error)
        }
        // Paired with unregister in onDestroy; both use this activity as the context and must stay
        // together.
        deviceErrorReceiver.register(this)

        // The client built from these options is used here only to sign out in logoutUser.
        var gso =
            GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
            )
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        val quizzesButton: Button = findViewById(R.id.quizzesButton)
        quizzesButton.setOnClickListener {
            // Navigate to QuizzesActivity
            val intent = Intent(this, QuizzesActivity::class.java)
            startActivity(intent)

        }

        // The download button, help button and guide text all open the same guide page.
        val sheetDownloadButton: Button = findViewById(R.id.sheetDownloadButton)
        sheetDownloadButton.setOnClickListener {
            openURL("https://www.quizgrader.example/huongdan/phieu-tn2025")
        }

        val settingButton: Button = findViewById(R.id.settingButton)
        settingButton.setOnClickListener {
            val intent = Intent(this, SettingActivity::class.java)
            startActivity(intent)
        }

        val scanNow: Button = findViewById(R.id.scanNowButton)
        scanNow.setOnClickListener {
            val intent = Intent(this, ScanNowActivity::class.java)
            startActivity(intent)
        }

        val btnAccount: Button = findViewById(R.id.accountButton)
        btnAccount.setOnClickListener {
            val intent = Intent(this, AccountActivity::class.java)
            startActivity(intent)
        }

        val helpButton: Button = findViewById(R.id.helpButton)
        helpButton.setOnClickListener {
            openURL("https://www.quizgrader.example/huongdan/phieu-tn2025")
        }

        val guideTextView: TextView = findViewById(R.id.guideTextView)
        guideTextView.setOnClickListener {
            openURL("https://www.quizgrader.example/huongdan/phieu-tn2025")
        }


        val contactButton: TextView = findViewById(R.id.contactTextView)
        contactButton.setOnClickListener {
            contactTextView()
        }


        val classroomButton: Button = findViewById(R.id.classroomButton)
        classroomButton.setOnClickListener {
            val intent = Intent(this, ClassroomsActivity::class.java)
            startActivity(intent)
        }

        // Assigned last in onCreate and only written from the onResume callback, which always runs
        // after onCreate.
        tvAccType = findViewById(R.id.tv_acc_type)

    }

    override fun onDestroy() {
        super.onDestroy()
        deviceErrorReceiver.unregister(this)
    }

    /**
     * Every ApiError gives the same fixed message, and the user is logged out only after pressing
     * OK.
     */
    private fun handleDifferenceDevice(error: ApiError) {
        AlertDialog.Builder(this)
            .setTitle("Cảnh báo")
            .setMessage("Tài khoản của bạn đã được đăng nhập trên thiết bị khác.")
            .setPositiveButton("OK") { dialog, _ ->
                logoutUser()
                dialog.dismiss()
            }
            .show()
    }

    private fun logoutUser() {
        // The Firebase and Google sign-outs run only inside the server logout callback.
        // LoginActivity opens only after the Google sign-out completes, so it starts once both
        // sign-outs have been requested.
        apiProvider.logout(this) {
            FirebaseAuth.getInstance().signOut()
            googleSignInClient.signOut().addOnCompleteListener {
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                // Finishing this activity keeps Back from the login screen from returning here.
                finish()
            }
        }
    }
    private fun openURL(urlString: String) {
        val url = Uri.parse(urlString)
        val intent = Intent(Intent.ACTION_VIEW, url)
        // ACTION_VIEW goes to whichever app handles the URI scheme, and ActivityNotFoundException
        // covers the case where none does.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Handle the case when no app can open the URL
            Toast.makeText(this, "Không tìm thấy ứng dụng để mở URL này", Toast.LENGTH_SHORT).show()
        }
    }

    private fun contactTextView() {
        val options = arrayOf<CharSequence>(
            "Zalo: 0123456789",
            "Email: support@quizgrader.example",
            "Facebook",
            "Tel: 0123456789",
            "Huỷ"
        )
        val builder = AlertDialog.Builder(this)
        // The index follows the order of the options array: 0 chat link, 1 email, 2 Facebook, 3
        // phone. Index 4 is cancel and does nothing beyond the dialog closing on selection.
        builder.setItems(options) { dialog, which ->
            when (which) {
            0 -> {
                openZalo()
            }
            1 -> {
                sendEmail()
            }
            2 -> {
                openFacebook()
            }
            3 -> {
                makeCall()
            }
            4 -> {
            }
        }
        }

    builder.show()
    }

    private fun openZalo() {
    val url = "http://zalo.me/0123456789"
    openURL(url)
    }

    private fun openFacebook() {
    openURL("http://m.me/examplepage")
    }

    private fun makeCall() {
    val phoneNumber = "0123456789"
    // A tel URI sent through ACTION_VIEW opens the dialer with the number filled in rather than
    // placing the call.
    openURL("tel://$phoneNumber")
    }

    private fun sendEmail() {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    val recipients = arrayOf("support@quizgrader.example")
    intent.putExtra(Intent.EXTRA_EMAIL, recipients)
    intent.putExtra(Intent.EXTRA_SUBJECT, "Chủ đề của Email")
    intent.putExtra(Intent.EXTRA_TEXT, "Nội dung của Email...")

    // Xác định xem có ứng dụng nào có thể nhận Intent này hay không
    val componentName = intent.resolveActivity(packageManager)

        // Unlike openURL, this shows no message when no app can take the email, so the tap does
        // nothing.
        if (componentName != null) {
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        versionChecker.checkAppVersion("1.5.8")

        // Fetched again on every resume, and the stored instance is what logoutUser uses.
        apiProvider = ApiProvider.getInstance(this)

        // A null user leaves the label exactly as it was.
        apiProvider.getUserInfo(this) { user: User? ->
            if (user != null) {
                tvAccType.text = user.type
                // Only VIP and PRO get special styling. Any other type string shows its text but
                // keeps whatever background and color the label already had.
                if (user.type == "VIP") {
                    tvAccType.text = user.type
                    tvAccType.setBackgroundResource(R.drawable.gold_border)
                    tvAccType.setTextColor(resources.getColor(R.color.gold))
                } else if (user.type == "PRO") {
                    tvAccType.text = user.type
                    tvAccType.setBackgroundResource(R.drawable.gold_border_white_back)
                    tvAccType.setTextColor(resources.getColor(R.color.white))
                }
            }
        }

    }
}
