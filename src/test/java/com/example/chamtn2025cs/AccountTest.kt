/*
 * Drives the account and upgrade screens under Robolectric against the local BackendServer. Most
 * tests reset the installation, sign a user in, set that user's account record on the server, and
 * then open screens the way the app does. waitUntil covers the asynchronous server replies.
 * openAccount reaches AccountActivity through MainActivity's accountButton. next builds whichever
 * activity the previous one started and fails if it is a different class. The @After hook calls
 * freshInstallation again after every test.
 */
package com.example.chamtn2025cs

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.example.chamtn2025cs.active_account.ActiveAccountActivity
import com.example.chamtn2025cs.active_account.VietqrActivity
import com.example.chamtn2025cs.api.ApiProvider
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @After
    fun leaveNoSession() {
        freshInstallation()
    }

    /** Main menu → accountButton → AccountActivity, as the app opens it, for [email] signed in. */
    private fun openAccount(email: String, count: Int? = null): AccountActivity {
        val app = freshInstallation()
        signIn(app, email)
        BackendServer.setAccount(email, count = count)
        // MainActivity is built after sign-in and after the account record is set, so its button
        // starts the account screen with the intent the app itself produces.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().requireViewById<Button>(R.id.accountButton).performClick()
        // nextStartedActivity removes the intent from the queue; MainActivity is destroyed before
        // AccountActivity is built from that intent.
        val intent = shadowOf(main.get()).nextStartedActivity
        main.destroy()
        return Robolectric.buildActivity(AccountActivity::class.java, intent).setup().get()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Activity starts follow asynchronous work, so the queue is peeked until an intent
        // appears, and only then is the intent taken.
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        // Compares class names, so starting the wrong screen fails here with both names shown.
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun accountShowsTheRemainingFreeScans() {
        // The count of 7 given to the server must appear unchanged as the remaining scans of a
        // FREE account.
        val account = openAccount("count@school.example", count = 7)
        val remaining = account.requireViewById<TextView>(R.id.tv_date_expire_value)
        // The values come from the server, so the text stays empty until the response has been
        // shown.
        waitUntil { remaining.text.isNotEmpty() }
        assertEquals("count@school.example", account.requireViewById<TextView>(R.id.tv_user).text.toString())
        assertEquals("FREE", account.requireViewById<TextView>(R.id.tv_account_type_value).text.toString())
        assertEquals("7", remaining.text.toString())
    }

    @Test
    fun anExpiredAccessTokenIsRenewedAndTheRequestRetried() {
        val app = freshInstallation()
        signIn(app, "renew@school.example")
        // Replaces the stored access token with a token the backend does not accept. A FREE type
        // still showing then proves the client renewed the token and resent the request.
        app.getSharedPreferences("token", 0).edit().putString("access_token", "expired").commit()
        // Built without an intent, unlike openAccount, so the screen has to rely on the stored
        // session alone.
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val type = account.requireViewById<TextView>(R.id.tv_account_type_value)
        waitUntil { type.text.isNotEmpty() }
        assertEquals("FREE", type.text.toString())
    }

    @Test
    fun upgradeReachesTheQrAndEndsWhenTheAccountIsPaid() {
        Robolectric.setupContentProvider(PicassoProvider::class.java) // Android creates it at start, Robolectric on demand
        val account = openAccount("upgrade@school.example")
        val register = account.requireViewById<Button>(R.id.btn_register)
        waitUntil { register.visibility == View.VISIBLE }
        register.performClick()
        val plans = next(account, ActiveAccountActivity::class.java)
        plans.requireViewById<Button>(R.id.btn_pro_upgrade).performClick()
        val qr = next(plans, VietqrActivity::class.java)
        // Only the part before "qr/" is compared, so the QR link must start with the local
        // backend's base address.
        assertEquals(BackendServer.start(), qr.intent.getStringExtra("transactionUrl")!!.substringBefore("qr/"))
        val image = qr.requireViewById<ImageView>(R.id.qrImageView)
        // Waits until the image view holds a bitmap 300 pixels wide, which means the QR image has
        // finished loading.
        waitUntil { (image.drawable as? BitmapDrawable)?.bitmap?.width == 300 }

        qr.requireViewById<Button>(R.id.btnSaveQRImage).performClick()
        // Saving the QR image must be confirmed by a dialog with exactly this title.
        assertEquals("Lưu ảnh thành công", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())

        // Marks the account PRO on the server and then advances the main looper ten seconds, so
        // any delayed check on the QR screen can run and see the change.
        BackendServer.setAccount("upgrade@school.example", type = "PRO")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString() == "Nâng cấp tài khoản thành công" }
        // Confirming the success dialog must lead back to MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(qr).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(qr).nextStartedActivity.component?.className)
    }

    @Test
    fun logoutEndsTheSessionAndOpensLogin() {
        val account = openAccount("logout@school.example")
        // Logout must clear both the Firebase user and the stored API user info before
        // LoginActivity opens.
        account.requireViewById<Button>(R.id.btn_logout).performClick()
        val login = next(account, LoginActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(ApiProvider.getInstance(login).userInfo)
    }

    @Test
    fun deleteAccountClearsTheStoredSession() {
        val account = openAccount("delete@school.example")
        // Checks first that a session exists, so the null asserted later can only come from the
        // deletion.
        assertNotNull(ApiProvider.getInstance(account).userInfo)
        account.requireViewById<Button>(R.id.btnDeleteAccount).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deletion finishes asynchronously after the positive button, so the stored user info is
        // polled until it is cleared.
        waitUntil { ApiProvider.getInstance(account).userInfo == null }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(account).nextStartedActivity.component?.className)
    }

    @Test
    fun upgradeScreenLinksOpenTheBrowser() {
        // Opened alone with no signed-in user, which shows the two links work without a session.
        val plans = Robolectric.buildActivity(ActiveAccountActivity::class.java).setup().get()
        plans.requireViewById<TextView>(R.id.btn_more_info).performClick()
        assertEquals("https://license-info.example", shadowOf(plans).nextStartedActivity.dataString)
        val team = plans.requireViewById<TextView>(R.id.team_acc_info)
        (team.text as Spanned).getSpans(0, team.text.length, ClickableSpan::class.java).single().onClick(team)
        // The team text carries exactly one ClickableSpan, and clicking it must start a view of
        // this address.
        assertEquals("http://zalo.me/0900000000", shadowOf(plans).nextStartedActivity.dataString)
    }
}
