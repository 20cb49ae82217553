/*
 * Exercises sign-in end to end. LoginActivity starts Google sign-in, the account screen's result
 * returns through receiveResult, and LoginActivity then calls BackendServer before opening
 * MainActivity. The tests cover a first login, a later start that skips login, a cancelled pick,
 * the paid-type badge, being logged out when the account signs in elsewhere, and an unreachable
 * backend. Much of this finishes asynchronously, so the tests poll with waitUntil before
 * asserting.
 */
package com.example.chamtn2025cs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import backend.BackendServer
import com.example.chamtn2025cs.api.ApiProvider
import com.google.android.gms.auth.api.signin.AccountPickerActivity
import com.google.firebase.auth.FirebaseAuth
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @After
    fun leaveNoSession() {
        // Runs freshInstallation after every test as well as at its start, so each test begins
        // from the same state.
        freshInstallation()
    }

    /** Taps Google login on [login], types [email] into the stand-in's account screen and hands its result back. */
    private fun pickGoogleAccount(login: Activity, email: String) {
        login.requireViewById<Button>(R.id.googleLoginButton).performClick()
        waitUntil { shadowOf(login).peekNextStartedActivityForResult() != null }
        // Robolectric records a for-result launch in both its for-result and plain queues;
        // draining both leaves later nextStartedActivity checks seeing only newer launches.
        val request = shadowOf(login).nextStartedActivityForResult.also { shadowOf(login).nextStartedActivity }
        val picker = Robolectric.buildActivity(AccountPickerActivity::class.java, request.intent).setup().get()
        // The submit click that follows picks child 1 of the first group under the content root,
        // so it depends on the account screen's view order.
        picker.emailField.setText(email)
        (picker.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // The account screen's result code and intent go back to LoginActivity as the reply to its
        // request.
        shadowOf(login).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun googleLoginReachesMainAndTheNextStartSkipsLogin() {
        val app = freshInstallation()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pickGoogleAccount(login, "login@school.example")
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertEquals("FREE", ApiProvider.getInstance(app).userInfo?.type)

        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A second LoginActivity finishes during setup and goes straight to MainActivity, since
        // the session is kept.
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun cancelledGoogleSignInStaysOnLogin() {
        freshInstallation()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An empty email ends the account screen without an account: no finish, no launch, no
        // Firebase user.
        pickGoogleAccount(login, "")
        waitUntil { true }
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun badgeShowsThePaidType() {
        val app = freshInstallation()
        signIn(app, "badge@school.example")
        // The type is set after sign-in, so the badge shows PRO only once MainActivity has fetched
        // it.
        BackendServer.setAccount("badge@school.example", type = "PRO")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val badge = main.get().requireViewById<TextView>(R.id.tv_acc_type)
        waitUntil { badge.text == "PRO" }
        assertEquals(app.getColor(R.color.white), badge.currentTextColor)
        assertEquals(R.drawable.gold_border_white_back, shadowOf(badge.background).createdFromResId)
        main.destroy()
    }

    @Test
    fun loginOnAnotherInstallationLogsThisOneOut() {
        val app = freshInstallation()
        signIn(app, "moved@school.example")
        val idToken = FirebaseAuth.getInstance().currentUser!!.getIdToken(true).result.token
        // The same account signs in with another imei; the backend's reply is closed unread.
        val otherDevice = """{"token":{"id_token":"$idToken","name":"","avatar":""},"imei":"other","platform":"Android","type":"google"}"""
        OkHttpClient().newCall(Request.Builder().url(BackendServer.start() + "api/auth/token")
            .post(otherDevice.toRequestBody("application/json".toMediaType())).build()).execute().close()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.get().isFinishing }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component?.className)
        main.destroy()
    }

    @Test
    fun unreachableBackendShowsItsErrorAndSignsOutOfFirebase() {
        freshInstallation()
        // The backend address points at port 9 on localhost only while LoginActivity is built;
        // finally restarts BackendServer whether or not the build throws.
        System.setProperty(BackendServer.URL_SETTING, "http://127.0.0.1:9/")
        val login = try {
            Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        } finally {
            BackendServer.start()
        }
        pickGoogleAccount(login, "offline@school.example")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // A failed backend call shows this error and leaves the user signed out of Firebase.
        assertEquals("Lỗi đăng nhập", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(login.isFinishing)
    }
}
