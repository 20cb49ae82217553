package com.example.chamtn2025cs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun signedOut() {
        BackendServer.start()
        // Keeps every test in the nobody-signed-in state that the launcher test relies on to land
        // on the login screen.
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun noRemoteValue() {
        // Cleared after each test so a remote version set by the update test cannot bring up a
        // dialog in a later test.
        System.clearProperty("firebase.remoteconfig.android_update_version")
    }

    @Test
    fun launcherWithNobodySignedInShowsLogin() {
        val app = RuntimeEnvironment.getApplication()
        // The package's launch intent is what the home screen starts; the !! fails the test if
        // none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val login = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        assertFalse(login.isFinishing)
        assertEquals("Đăng nhập với Google", login.findViewById<Button>(R.id.googleLoginButton).text.toString())
    }

    @Test
    fun guestOpensMainMenu() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.guestButton).performClick()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Runs what MainActivity queued on the main looper; with the remote version property
        // unset, no dialog may be left showing.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        main.findViewById<Button>(R.id.helpButton).performClick()
        val browse = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://www.quizgrader.example/huongdan/phieu-tn2025", browse.dataString)
    }

    @Test
    fun versionCheckAsksForUpdateOnlyWhenRemoteIsNewer() {
        // 1.5.8 must not prompt while 1.5.10 must. These two expectations only hold if versions
        // are compared part by part as numbers, since as text 1.5.10 sorts before 1.5.8.
        System.setProperty("firebase.remoteconfig.android_update_version", "1.5.8")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        System.setProperty("firebase.remoteconfig.android_update_version", "1.5.10")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // getLatestAlertDialog returns the newest dialog, which is why the null check for 1.5.8
        // has to come before the second activity is built.
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun contactOffersFiveWaysAndAUrlNoAppTakesShowsTheToast() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val contact = main.findViewById<TextView>(R.id.contactTextView)
        contact.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The contact dialog lists five ways; item 0 must open the Zalo link.
        assertEquals(5, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(0)
        assertEquals("http://zalo.me/0123456789", shadowOf(main).nextStartedActivity.dataString)

        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } }
        // Registers a handler for text/plain ACTION_SEND, so the email item (index 1) has an app
        // to resolve to and starts the send intent.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), mail)
        contact.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val send = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("support@quizgrader.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        // From here Robolectric throws ActivityNotFoundException for intents nothing resolves. The
        // download button's URL has no handler, so the screen must show its "no app found to open
        // this URL" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        main.findViewById<Button>(R.id.sheetDownloadButton).performClick()
        assertEquals("Không tìm thấy ứng dụng để mở URL này", ShadowToast.getTextOfLatestToast())
    }
}
