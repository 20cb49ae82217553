/*
 * Stand-in for Firebase Authentication, which is not served here: only the members the app calls.
 * A Google credential signs in a user made from the Google account (uid stable per e-mail); the
 * signed-in user is kept in memory for the rest of the run. getIdToken gives a token that names the
 * user (base64url of a small JSON object), which the backend stand-in reads.
 */
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

open class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class AuthResult internal constructor(val user: FirebaseUser)

class GetTokenResult internal constructor(val token: String?)

class FirebaseUserMetadata internal constructor(val creationTimestamp: Long)

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    val metadata: FirebaseUserMetadata?
) {
    /**
     * forceRefresh is ignored, and the token is unsigned base64url JSON, not a JWT as Firebase
     * issues.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val claims = JSONObject().put("uid", uid).put("email", email).put("name", displayName)
        return Tasks.forResult(GetTokenResult(encode(claims)))
    }

    fun delete(): Task<Void> {
        if (FirebaseAuth.getInstance().currentUser === this) FirebaseAuth.getInstance().signOut()
        FirebaseAuth.created.remove(uid)
        return Tasks.forResult(null)
    }
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = credential.idToken?.let { runCatching { decode(it) }.getOrNull() }
        val email = claims?.optString("email").orEmpty()
        // Only the token's e-mail is checked; its signature is never verified, unlike Firebase.
        if (email.isEmpty()) return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Invalid Google ID token"))
        val uid = UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString().replace("-", "").take(28)
        val name = claims?.optString("name").orEmpty().ifEmpty { email.substringBefore('@') }
        val created = FirebaseAuth.created.getOrPut(uid) { System.currentTimeMillis() }
        val user = FirebaseUser(uid, email, name, Uri.parse("https://avatar.invalid/$uid.png"), FirebaseUserMetadata(created))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()
        internal val created = HashMap<String, Long>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

internal fun encode(json: JSONObject): String =
    Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

internal fun decode(token: String): JSONObject =
    JSONObject(String(Base64.decode(token, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))

