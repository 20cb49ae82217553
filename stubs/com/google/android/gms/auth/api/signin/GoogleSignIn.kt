/*
 * Stand-in for Google Sign-In (play-services-auth), whose client needs Google Play services, which
 * this host lacks: only the members the app calls. signInIntent opens AccountPickerActivity, a
 * screen where an e-mail is typed; OK returns the account (e-mail, display name and an ID token made
 * from them: base64url of a small JSON object) to onActivityResult, as the real picker does. An
 * empty e-mail or back returns a failure, which getSignedInAccountFromIntent turns into an
 * ApiException (SIGN_IN_CANCELLED).
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class GoogleSignInOptions private constructor(val serverClientId: String?, val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var clientId = options.serverClientId
        private var email = options.email
        fun requestIdToken(serverClientId: String) = apply { clientId = serverClientId }
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(clientId, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount internal constructor(val email: String?, val displayName: String?, val idToken: String?)

class GoogleSignInClient internal constructor(private val context: Context, val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(context, AccountPickerActivity::class.java)

    /**
     * Clears nothing, while Google Sign-In forgets the signed-in account.
     */
    fun signOut(): Task<Void> = Tasks.forResult(null)
}

object GoogleSignIn {
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountPickerActivity.EXTRA_EMAIL)
        // Any non-blank e-mail is accepted with no account check.
        if (email.isNullOrBlank()) return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        val name = email.substringBefore('@')
        val claims = JSONObject().put("email", email).put("name", name).toString().toByteArray()
        // An unsigned base64url JSON object, not a signed JWT as Google issues.
        val idToken = Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return Tasks.forResult(GoogleSignInAccount(email, name, idToken))
    }
}

/** The account screen of the stand-in: one e-mail field and OK. */
class AccountPickerActivity : Activity() {
    lateinit var emailField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emailField = EditText(this).apply { hint = "E-mail" }
        val ok = Button(this).apply { text = "OK" }
        ok.setOnClickListener {
            val email = emailField.text.toString().trim()
            if (email.isEmpty()) setResult(RESULT_CANCELED)
            else setResult(RESULT_OK, Intent().putExtra(EXTRA_EMAIL, email))
            finish()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(emailField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(ok)
        })
    }

    companion object {
        const val EXTRA_EMAIL = "email"
    }
}
