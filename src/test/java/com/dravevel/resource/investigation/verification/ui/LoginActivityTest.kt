/*
 * Runs the login screen from the launcher intent against the server. It covers the SMS code
 * request and its countdown, both phone refusals, and a login that stores tokens in SPUtils. It
 * also covers skipping login while a stored expiry lies ahead, the password eye, and the image
 * code. Countdown time is controlled by swapping io.reactivex's computation scheduler for a
 * TestScheduler, and server answers are awaited with StandIn.waitFor.
 */
package com.dravevel.resource.investigation.verification.ui

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.StandIn
import com.dravevel.resource.investigation.verification.StandIn.PHONE
import com.dravevel.resource.investigation.verification.utils.SPUtils
import com.dravevel.resource.investigation.verification.view.Code
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun smsCodeIsSentThenTheButtonCountsDown120Seconds() {
        val clock = TestScheduler()
        // From here the countdown moves only when clock is advanced. The reset in finally puts
        // later tests back on real time.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val login = StandIn.launch()
            val button = login.findViewById<TextView>(R.id.verifyCode)
            assertEquals("获取验证码", button.text.toString())
            StandIn.askCode(login, PHONE)
            assertFalse(button.isEnabled)
            // Advancing one second per pass until 119s appears shows the countdown starts at 120
            // and ticks once a second.
            StandIn.waitFor("the countdown") {
                clock.advanceTimeBy(1, TimeUnit.SECONDS)
                button.text.toString() == "119s"
            }
            // Another 120 seconds is past the end, so the button gets its first text back and is
            // enabled again.
            clock.advanceTimeBy(120, TimeUnit.SECONDS)
            StandIn.waitFor("the end of the countdown") { button.text.toString() == "获取验证码" }
            assertTrue(button.isEnabled)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun smsCodeIsRefusedForAWrongOrUnknownPhone() {
        val login = StandIn.launch()
        val button = login.findViewById<TextView>(R.id.verifyCode)
        // Ten digits starting with 2 fail the phone check at once, with no wait, so the toast is
        // already there.
        login.findViewById<TextView>(R.id.et_account).text = "2380000000"
        button.performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())

        // A well-formed but unknown number reaches the server. Its refusal is the second toast,
        // the countdown never starts, and no code is issued.
        login.findViewById<TextView>(R.id.et_account).text = "13900000009"
        button.performClick()
        StandIn.waitFor("the refusal") { ShadowToast.shownToastCount() == 2 }
        assertEquals("该手机号未开通核销权限", ShadowToast.getTextOfLatestToast())
        assertEquals("获取验证码", button.text.toString())
        assertTrue(button.isEnabled)
        assertNull(StandIn.server.codeFor("13900000009"))
    }

    @Test
    fun loginStoresTheTokenAndOpensTheHomeScreen() {
        assertEquals("", SPUtils.getInstance().getString("token"))
        val home = StandIn.logIn()
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(1, home.getIntExtra("isloginin", 0))
        val sp = SPUtils.getInstance()
        assertTrue(sp.getString("token").isNotEmpty())
        assertTrue(sp.getString("refreshToken").isNotEmpty())
        assertEquals(PHONE, sp.getString("account"))
        assertEquals(PHONE, sp.getString("phone"))
        // The expiry has TokenBean's exp form and must lie in the future.
        assertTrue(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sp.getString("expireTime"))!!.after(Date()))
        // the token stays out of the log, and the answer's thread is not left looping
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(sp.getString("token")) })
        // After a short pause, no OkHttp thread may sit in Looper.loop. A hit there would mean a
        // looper was started on a network thread and left running.
        Thread.sleep(200)
        val answers = Thread.getAllStackTraces().filterKeys { it.name.startsWith("OkHttp") }.values
        assertTrue(answers.none { trace -> trace.any { it.className == "android.os.Looper" && it.methodName == "loop" } })
    }

    @Test
    fun loginIsRefusedWithoutOrWithAWrongCode() {
        val login = StandIn.launch()
        val code = StandIn.askCode(login, PHONE)
        login.findViewById<TextView>(R.id.btn_login).performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())

        // Any code other than the issued one works: 000000, or 111111 when 000000 was issued.
        login.findViewById<TextView>(R.id.et_verify).text = if (code == "000000") "111111" else "000000"
        login.findViewById<TextView>(R.id.btn_login).performClick()
        StandIn.waitFor("the refusal") { ShadowToast.shownToastCount() == 2 }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        // A refused login stores no token and starts no screen.
        assertEquals("", SPUtils.getInstance().getString("token"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aStoredLoginSkipsToTheHomeScreenUntilItExpires() {
        val sp = SPUtils.getInstance()
        sp.put("phone", PHONE)
        // With a phone and a past expiry, the login screen stays open.
        sp.put("expireTime", "2000-01-01 00:00:00")
        val expired = StandIn.launch()
        assertFalse(expired.isFinishing)

        // A future expiry makes launch start MainActivity and finish the login screen.
        sp.put("expireTime", "2999-01-01 00:00:00")
        val stored = StandIn.launch()
        assertEquals(MainActivity::class.java.name, shadowOf(stored).nextStartedActivity.component!!.className)
        assertTrue(stored.isFinishing)
    }

    @Test
    fun theEyeShowsAndHidesThePassword() {
        val login = StandIn.launch()
        val pwd = login.findViewById<EditText>(R.id.et_pwd)
        val eye = login.findViewById<ImageView>(R.id.iv_pwd_hide)
        eye.performClick()
        // 144 is TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and 128 is TYPE_TEXT_VARIATION_PASSWORD,
        // each set without TYPE_CLASS_TEXT.
        assertEquals(144, pwd.inputType)
        assertTrue(eye.isSelected)
        eye.performClick()
        assertEquals(128, pwd.inputType)
        assertFalse(eye.isSelected)
    }

    @Test
    fun tappingTheImageCodeDrawsANewCode() {
        val login = StandIn.launch()
        val image = login.findViewById<ImageView>(R.id.nativecode)
        image.performClick()
        assertNotNull(image.drawable)
        // rCode is the four-character code Code last drew, in lower case.
        assertEquals(4, login.rCode.length)
        assertEquals(Code.getInstance().getCode().lowercase(), login.rCode)
    }
}
