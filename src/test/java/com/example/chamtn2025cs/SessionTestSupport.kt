package com.example.chamtn2025cs

import android.app.Application
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.UUID
import backend.BackendServer
import com.example.chamtn2025cs.api.ApiProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [done] holds, the stand-in server answering on its own threads; the clock
 * moves on with real time, as background loopers (Picasso's) wait on it.
 */
fun waitUntil(done: () -> Boolean) {
    // Ten seconds of wall time, because the server answers on its own threads. Running out of time
    // fails through the assert at the end.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Idling 20 ms of looper time runs delayed main-thread posts. The sleep after it gives the
        // server threads real time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    // This checks one last time, so a condition met during the final sleep still passes.
    assertTrue("timed out", done())
}

/** The backend stand-in running, nobody signed in, and a new installation (ApiProvider's stored session is per test app). */
fun freshInstallation(): Application {
    BackendServer.start()
    FirebaseAuth.getInstance().signOut()
    // The ApiProvider singleton is cleared by reflection so getInstance builds a new one. Renaming
    // that field breaks this only when the test runs.
    ApiProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return RuntimeEnvironment.getApplication()
}

/** Signs a new user in to the Firebase stand-in only, as the Google picker and LoginActivity do, and gives its uid. */
fun signInNewUser(): String {
    val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", "${UUID.randomUUID()}@test.example")).result
    return FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null)).result.user.uid
}

/** Signs in the way LoginActivity does after the Google picker: Firebase, then the backend token exchange. */
fun signIn(app: Application, email: String) {
    val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", email)).result
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
    var token: String? = null
    // The callback runs later, so waitUntil drives the looper until a token arrives. A null token
    // keeps it waiting until the timeout.
    ApiProvider.getInstance(app).getAccessToken(app) { accessToken, _ -> token = accessToken }
    waitUntil { token != null }
}
