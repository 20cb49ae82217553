/*
 * Shows the signed-in user's account screen: email and creation date come from Firebase Auth, plan
 * type and expiry or free count come from ApiProvider, and the app version comes from resources.
 * onCreate wires the views, builds a Google sign-in client, and starts two asynchronous requests:
 * the review-version check and the user-info request. The check writes inReview, which the
 * user-info callback reads to decide whether the register button is shown. Logout goes through
 * ApiProvider, then Firebase, then Google sign-out before returning to LoginActivity. Account
 * deletion asks for confirmation, deletes the Firebase user, then logs out on the server and
 * navigates the same way.
 */
package com.example.chamtn2025cs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.active_account.ActiveAccountActivity
import com.example.chamtn2025cs.api.ApiProvider
import com.example.chamtn2025cs.api.VersionChecker
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AccountActivity : AppCompatActivity() {
    private lateinit var apiProvider: ApiProvider
    private lateinit var btnRegister: Button
    private lateinit var versionChecker: VersionChecker
    /**
     * Starts true, so the register button stays hidden for FREE accounts until the version check
     * reports otherwise; only checkReviewStatus changes it.
     */
    private var inReview : Boolean = true

    /**
     * Kept as a field because logoutUser must sign out through the same client built in onCreate.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val tvUser = findViewById<TextView>(R.id.tv_user)
        val tvAccountTypeValue = findViewById<TextView>(R.id.tv_account_type_value)
        val tvDateCreateValue = findViewById<TextView>(R.id.tv_date_create_value)
        val tvDateExpireValue = findViewById<TextView>(R.id.tv_date_expire_value)
        val tvDateExpire = findViewById<TextView>(R.id.tv_date_expire)
        btnRegister = findViewById<Button>(R.id.btn_register)
        val btnLogout = findViewById<Button>(R.id.btn_logout)
        val btnDeleteAccount = findViewById<Button>(R.id.btnDeleteAccount)
        val tvVersionApp = findViewById<TextView>(R.id.tv_version_app)
        versionChecker = VersionChecker(this)
        apiProvider = ApiProvider.getInstance(this)  // Khởi tạo ApiProvider

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Both this check and the user-info request answer asynchronously, so the register button
        // uses whatever inReview holds when the user info arrives.
        checkReviewStatus()

        displayFirebaseUserInfo(tvUser, tvDateCreateValue)

        // Hiển thị thông tin tài khoản lấy từ API
        fetchUserInfoAndUpdateUI(tvAccountTypeValue, tvDateExpire, tvDateExpireValue)

        // Thiết lập sự kiện đăng ký
        btnRegister.setOnClickListener {
            val intent = Intent(this, ActiveAccountActivity::class.java)
            startActivity(intent)
        }

        // Thiết lập sự kiện đăng xuất
        btnLogout.setOnClickListener {
            logoutUser()
        }

        btnDeleteAccount.setOnClickListener {
            showConfirmDialog()
        }

        val versionName = getString(R.string.version_name)
        tvVersionApp.text = getString(R.string.app_version,versionName)
    }

    private fun checkReviewStatus() {
        versionChecker.checkAppReviewVersion("1.5.8") { inReview ->
            this.inReview = inReview
        }
    }

    // Hiển thị thông tin người dùng từ Firebase Auth
    private fun displayFirebaseUserInfo(tvUser: TextView, tvDateCreateValue: TextView) {
        // If no user is signed in, the email and creation-date views keep their layout text.
        FirebaseAuth.getInstance().currentUser?.let { user ->
            // Hiển thị email
            tvUser.text = user.email

            // Hiển thị ngày tạo tài khoản
            user.metadata?.let { metadata ->
                val creationTimeMillis = metadata.creationTimestamp
                // Uses the device locale and time zone; for example, a creation timestamp of 0 ms
                // shows as 01-01-1970 on a UTC device.
                val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                val formattedDate = sdf.format(Date(creationTimeMillis))
                tvDateCreateValue.text = formattedDate
            }
        }
    }

    // Lấy thông tin người dùng từ API và cập nhật giao diện
    private fun fetchUserInfoAndUpdateUI(tvAccountTypeValue: TextView, tvDateTitle: TextView, tvDateExpireValue: TextView) {
        apiProvider.getUserInfo(this) { userInfo ->
            if (userInfo != null) {
                tvAccountTypeValue.text = userInfo.type

                // This is an exact, case-sensitive match, so any other type value is handled as a
                // paid account.
                val isFreeAccount = userInfo.type == "FREE"
                if (!isFreeAccount) {
                    // Paid accounts reuse the expiry row to show expire_at as received, and they
                    // never see the register button.
                    tvDateTitle.text = "Ngày hết hạn:"
                    tvDateExpireValue.text = userInfo.expire_at
                    btnRegister.visibility = View.GONE
                } else {
                    // For FREE accounts the same row is relabelled to show the remaining free
                    // count; for example, a count of 3 shows "3".
                    tvDateTitle.text = "Số lượt chấm miễn phí:"
                    tvDateExpireValue.text = userInfo.count.toString()

                    // Hiển thị nút đăng ký cho tài khoản FREE
                    if (inReview) {
                        btnRegister.visibility = View.GONE
                    } else {
                        btnRegister.visibility = View.VISIBLE
                    }

                }
            } else {
                // On a null result every account field keeps its previous text and only the toast
                // appears.
                Toast.makeText(this, "Không thể lấy thông tin tài khoản", Toast.LENGTH_SHORT).show()
            }
        }
    }


    // Hàm đăng xuất bằng ApiProvider
    private fun logoutUser() {
        // Server logout runs first; Firebase and Google sign-out happen only inside its callback,
        // so the screen stays open until that callback runs.
        apiProvider.logout(this) {
            // Sau khi đăng xuất, điều hướng về LoginActivity và xóa back stack
            FirebaseAuth.getInstance().signOut()
            googleSignInClient.signOut().addOnCompleteListener {
                // Navigation waits for the Google sign-out task to complete, whether or not it
                // succeeded.
                val intent = Intent(this, LoginActivity::class.java)
                // Xóa back stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish() // Đóng AccountActivity
            }
        }
    }

    private fun showConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("Xác nhận")
            .setMessage("Bạn có chắc chắn muốn xóa tài khoản của mình không?")
            .setPositiveButton("Xóa Tài Khoản") { _, _ ->
                deleteUserAccount()
            }
            .setNegativeButton("Hủy bỏ", null)
            .show()
    }

    private fun deleteUserAccount() {
        val user = FirebaseAuth.getInstance().currentUser
        user?.let {
            // With no current Firebase user the confirm button does nothing; on failure the
            // exception message is toasted and the user stays here.
            it.delete().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Runs only after the Firebase user is deleted, so the server session is ended
                    // for an account that no longer exists in Firebase.
                    clearUserData()
                    navigateToLoginScreen()
                } else {
                    Toast.makeText(this, "Lỗi khi xóa tài khoản: ${task.exception?.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun navigateToLoginScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun clearUserData() {
        // The empty callback means navigateToLoginScreen runs without waiting for the server
        // logout, and neither Firebase nor Google signOut is called on this path.
        apiProvider.logout(this) {}
    }
}
