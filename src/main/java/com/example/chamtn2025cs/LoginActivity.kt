/*
 * Runs the login screen: a user who is already signed in to Firebase goes straight to
 * MainActivity, and anyone else sees the Google sign-in, guest, guide, contact and terms controls.
 * Google sign-in runs as a chain. The button signs out of the Google client, then launches the
 * account picker. onActivityResult turns the returned account's ID token into a Firebase
 * credential, and handleSignIn signs in to Firebase and then asks ApiProvider for an access token.
 * MainActivity opens only when that token arrives. Any ApiProvider error signs the user out of
 * Firebase again and shows it through showAlert.
 */
package com.example.chamtn2025cs

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.chamtn2025cs.api.ApiError
import com.example.chamtn2025cs.api.ApiProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider

class LoginActivity : AppCompatActivity() {

    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var gso: GoogleSignInOptions
    /**
     * Request code that ties startActivityForResult in the Google button handler to the check in
     * onActivityResult; both must use the same value.
     */
    private val RC_SIGN_IN = 9001
    private lateinit var apiProvider: ApiProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Check if there's a current user
        val currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            // User is already signed in, go directly to MainActivity
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            // The early return leaves the layout and the lateinit fields unset, which is harmless
            // only because finish() ends this activity before any handler can run.
            return // Skip the rest of onCreate, no need to set contentView
        }
        setContentView(R.layout.activity_login)

        apiProvider = ApiProvider.getInstance(this)

        // The ID token request is required, because onActivityResult builds the Firebase
        // credential from account.idToken and gets null without it.
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        val googleLoginButton = findViewById<Button>(R.id.googleLoginButton)
        googleLoginButton.setOnClickListener {
            // Ensure user is signed out before login
            googleSignInClient.signOut().addOnCompleteListener {
                val signInIntent = googleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        }

        val guestButton = findViewById<Button>(R.id.guestButton)
        // MainActivity is started without finish(), so Back returns a guest to this screen, unlike
        // the sign-in path.
        guestButton.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

        val guideTextView: TextView = findViewById(R.id.guideTextView)
        guideTextView.setOnClickListener {
            openURL("https://www.grading.example/huongdan/phieu-tn2025")
        }

        val contactTextView: TextView = findViewById(R.id.contactTextView)
        contactTextView.setOnClickListener {
            this.contactTextView()
        }

        val textViewTerms: TextView = findViewById(R.id.textViewTerms)
        val fullText = "Bằng cách tạo tài khoản, bạn đồng ý với Terms of Service & Privacy Policy của chúng tôi"
        val spannableString = SpannableString(fullText)

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = "https://www.grading.example/privacy_policy"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
        }
        // The span covers exactly the English phrase. It is 33 characters long, so endIndex is
        // always startIndex + 33, and the tap opens the same policy page for both terms.
        val startIndex = fullText.indexOf("Terms of Service & Privacy Policy")
        val endIndex = startIndex + "Terms of Service & Privacy Policy".length
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textViewTerms.text = spannableString
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, and
        // the phrase would not respond.
        textViewTerms.movementMethod = LinkMovementMethod.getInstance()

        // Check for an error message passed in the intent
        val errorMessage = intent.getStringExtra("error_message")
        // Other screens can send the user back here with a message under "error_message". Both a
        // null and an empty string skip the alert.
        if (!errorMessage.isNullOrEmpty()) {
            showAlert(errorMessage)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the picker fails or is cancelled. The catch
                // below only prints it, so the user stays on this screen with no visible message.
                val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
                // Firebase needs only the Google ID token here, so null is passed for the access
                // token.
                val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                handleSignIn(credential)
            } catch (e: ApiException) {
                println("Google sign in failed: ${e.message}")
            }
        }
    }

    private fun handleSignIn(credential: AuthCredential) {
        val mAuth  = FirebaseAuth.getInstance()
        // Passing the activity scopes the listener to this activity's lifecycle, so the callback
        // is not delivered after the activity stops.
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    println("Đăng nhập thành công với Firebase")
                    // Firebase sign-in alone is not enough. The backend token decides entry, and
                    // on failure Firebase is signed out so the next onCreate does not skip this
                    // screen.
                    apiProvider.getAccessToken(this) { accessToken, apiError ->
                        if (apiError != null) {
                            mAuth.signOut()
                            // Each known ApiError subtype is logged with its own tag text. Custom
                            // shows its msg field, and the other types fall back to a fixed text
                            // when message is null.
                            when (apiError) {
                                is ApiError.NoLoginSocial -> {
                                    Log.e("ApiError", "NoLoginSocial: ${apiError.message}")
                                    showAlert(apiError.message ?: "No login social error")
                                }
                                is ApiError.GetToken -> {
                                    Log.e("ApiError", "GetToken: ${apiError.message}")
                                    showAlert(apiError.message ?: "Get token error")
                                }
                                is ApiError.ExpireToken -> {
                                    Log.e("ApiError", "ExpireToken: ${apiError.message}")
                                    showAlert(apiError.message ?: "Token expired")
                                }
                                is ApiError.Custom -> {
                                    Log.e("ApiError", "Custom: ${apiError.msg}")
                                    showAlert(apiError.msg)
                                }
                                else -> {
                                    Log.e("ApiError", "Unknown error: ${apiError.message}")
                                    showAlert(apiError.localizedMessage ?: "Unknown error")
                                }
                            }
                        }else if (accessToken != null) {
                            gotoMainScreen()
                        }
                    }
                } else {
                    // Reached when Firebase rejects the Google credential.
                    Toast.makeText(this, "Đăng nhập thất bại, bạn xem lại quyền đăng nhập với Google để có tài khoản sử dụng ạ.", Toast.LENGTH_SHORT).show()
                }
            }

    }

    /**
     * Calling finish() after starting MainActivity removes the login screen, so Back from
     * MainActivity does not return here.
     */
    fun gotoMainScreen() {
        // Intent to navigate to MainActivity
        val intent = Intent(this, MainActivity::class.java)

        // Start MainActivity
        startActivity(intent)

        // Close current activity (LoginActivity)
        finish()
    }


    /**
     * Used for web, chat and tel links alike. When no app handles the URI, the
     * ActivityNotFoundException is turned into a toast instead of a crash.
     */
    private fun openURL(urlString: String) {
        val uri = Uri.parse(urlString)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Không tìm thấy ứng dụng để mở URL này", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The list item's position picks the action, so the options array and the when branches below
     * must stay in the same order. For example, tapping the fourth entry gives which = 3 and calls
     * makeCall.
     */
    private fun contactTextView() {
        // Tạo mảng các lựa chọn
        val options = arrayOf("Zalo: 0900000000", "Email: contact@grading.example", "Facebook", "Tel: 0900000000", "Huỷ")

        // Khởi tạo AlertDialog
        val builder = AlertDialog.Builder(this)


        // Thiết lập danh sách các lựa chọn
        builder.setItems(options) { dialog, which ->
            when (which) {
                0 -> openZalo() // Thực hiện hành động cho lựa chọn "Zalo"
                1 -> sendEmail() // Thực hiện hành động cho lựa chọn "Email"
                2 -> openFacebook() // Thực hiện hành động cho lựa chọn "Facebook"
                3 -> makeCall() // Thực hiện hành động cho lựa chọn "Tel"
                // The last entry does nothing. Tapping any item in a setItems list closes the
                // dialog on its own.
                4 -> {

                } // Thực hiện hành động cho lựa chọn "Huỷ"
            }
        }

        // Hiển thị AlertDialog
        builder.show()
    }

    private fun openZalo() {
        val url = "http://zalo.me/0900000000"
        openURL(url)
    }

    private fun openFacebook() {
        val url = "http://m.me/examplePage"
        openURL(url)
    }

    private fun makeCall() {
        // This goes through openURL, so a device with no handler for the tel scheme shows the same
        // toast as a missing browser.
        val url = "tel://0900000000"
        openURL(url)
    }

    private fun sendEmail() {
        // ACTION_SEND with text/plain can be handled by any app that accepts shared text, not only
        // mail apps. The recipient goes in EXTRA_EMAIL as an array.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"

        // Email address
        val email = "contact@grading.example"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))

        // Subject
        intent.putExtra(Intent.EXTRA_SUBJECT, "Chủ đề của Email")

        // Body of email
        intent.putExtra(Intent.EXTRA_TEXT, "Nội dung của Email...")

        // When no app resolves the intent, nothing is shown and the call returns quietly.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Shared by onCreate for passed-in messages and by handleSignIn for ApiProvider errors. The
     * title is blank, and OK simply dismisses the dialog.
     */
    fun showAlert(message: String) {

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("")
        alertDialog.setMessage(message)

        alertDialog.setPositiveButton("OK") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        alertDialog.show()
    }

}
