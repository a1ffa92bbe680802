/*
 * Logs in, then builds each entry screen directly. Each screen greets from the user data the
 * server returns and stores the venue. It also opens the scanner or history with the matching
 * type. Camera permission is granted before each screen is set up. The last part checks that an
 * empty token makes the sign-in screen greet from SPUtils instead of asking the server.
 */
package com.dravevel.resource.investigation.verification.ui

import android.Manifest
import android.view.View
import android.widget.TextView
import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.StandIn
import com.dravevel.resource.investigation.verification.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntryScreensTest {
    @Test
    fun theVerifyScreenGreetsFromTheServerThenOpensScannerAndHistory() {
        StandIn.logIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val verify = Robolectric.buildActivity(VerifyActivity::class.java).setup().get()
        val greeting = verify.findViewById<TextView>(R.id.tv_content)
        // The layout's text is the bare salutation until the user request answers, so waiting for
        // a change waits for that answer.
        StandIn.waitFor("the greeting") { greeting.text.toString() != "您好！" }
        // The greeting is department, a hyphen, the name and the phone in brackets, then the
        // salutation.
        assertEquals("前台-张三(13800000001)您好！", greeting.text.toString())
        // Venue 1 is kept in SPUtils as the string "1".
        assertEquals("1", SPUtils.getInstance().getString("venueId"))

        verify.findViewById<View>(R.id.tv_verification_start).performClick()
        val scanner = shadowOf(verify).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        assertEquals("verify", scanner.getStringExtra("type"))
        verify.findViewById<View>(R.id.tv_verification_history).performClick()
        assertEquals(VerifyHistoryActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
    }

    @Test
    fun theSignInScreenGreetsFromTheServerOrTheCacheThenOpensScannerAndHistory() {
        // This uses a second user, whose department differs from the one written into SPUtils
        // below.
        StandIn.logIn("13800000002")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        val greeting = signIn.findViewById<TextView>(R.id.tv_content)
        StandIn.waitFor("the greeting") { greeting.text.toString() != "您好！" }
        assertEquals("服务部-李四(13800000002)您好！", greeting.text.toString())

        signIn.findViewById<View>(R.id.tv_sign).performClick()
        val scanner = shadowOf(signIn).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        assertEquals("signIn", scanner.getStringExtra("type"))
        signIn.findViewById<View>(R.id.tv_sign_history).performClick()
        assertEquals(SignInHistoryActivity::class.java.name, shadowOf(signIn).nextStartedActivity.component!!.className)

        // With an empty token and another department stored, the greeting shows the stored
        // department with the same name and phone. This proves it was read from SPUtils and not
        // from the server.
        SPUtils.getInstance().put("userDep", "前台")
        SPUtils.getInstance().put("token", "")
        // No wait is needed, because the cached greeting is already set once setup returns.
        val cached = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        assertEquals("前台-李四(13800000002)您好！", cached.findViewById<TextView>(R.id.tv_content).text.toString())
    }
}
