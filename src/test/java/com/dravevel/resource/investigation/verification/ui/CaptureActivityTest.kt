/*
 * Drives the QR scanner against the server StandIn starts. Each test logs in, opens the scanner
 * from one of the home screen's two entries, and feeds it a generated QR picture through
 * CusScanView.toParse. Each answer is the newest toast, read once the toast count grows. Advancing
 * main-looper time by 2.5 seconds then lets the scanner's delayed restart run, so the test can
 * check that it reopens in the same mode and finishes the old screen.
 */
package com.dravevel.resource.investigation.verification.ui

import android.os.Looper
import android.view.View
import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.StandIn
import com.dravevel.resource.investigation.verification.view.CusScanView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {
    /** Opens the scanner from the home screen's entry, as a user does. */
    private fun scanner(entry: Int, main: MainActivity = StandIn.home()): CaptureActivity {
        main.findViewById<View>(entry).performClick()
        // Clicking the home entry only records the intent. Building the activity from that intent
        // keeps the extras the home screen chose, such as type.
        return Robolectric.buildActivity(CaptureActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Scans a picture of a QR code holding the text and returns the toast that answers it. */
    private fun scan(capture: CaptureActivity, text: String): String {
        // Counting toasts first lets the wait below tell this scan's answer from earlier toasts in
        // the same test.
        val shown = ShadowToast.shownToastCount()
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // A true cell of the matrix is a dark module drawn black; every other pixel is white.
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("qr-", ".png")
        ImageIO.write(image, "png", file)
        // The scan starts from the saved file's path instead of camera frames.
        capture.findViewById<CusScanView>(R.id.zxingview).toParse(file.path)
        StandIn.waitFor("the answer to $text") { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Sign-in codes carry nowDate in yyyy-MM-dd form, so today is formatted the same way.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd").format(Date())

    @Test
    fun aRoomBookingIsWrittenOffThenTheScannerRestarts() {
        val capture = scanner(R.id.cl_verify)
        assertEquals("核销成功", scan(capture, """{"id":121,"mode":"room"}"""))
        // 2.5 seconds of looper time lets the delayed restart fire. That restart starts a new
        // CaptureActivity with the same type and finishes this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val next = shadowOf(capture).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, next.component!!.className)
        assertEquals("verify", next.getStringExtra("type"))
        assertTrue(capture.isFinishing)
    }

    @Test
    fun theVerifyScannerRefusesOtherVenuesUsedBookingsAndOtherCodes() {
        val capture = scanner(R.id.cl_verify)
        // Server refusals come back as the message's quoted JSON text, hence the escaped quotes.
        // The last two answers, for a sign-in code and for text that is not booking JSON, carry no
        // quotes.
        assertEquals("\"非本场馆预约，无法核销\"", scan(capture, """{"id":125,"mode":"room"}"""))
        assertEquals("\"该预约已核销\"", scan(capture, """{"id":101,"mode":"room"}"""))
        assertEquals("非课程培训二维码，无法签到！", scan(capture, """{"id":302,"mode":"artTraining","nowDate":"$today"}"""))
        assertEquals("二维码读取失败，请联系系统管理员。", scan(capture, "not a booking"))
    }

    @Test
    fun anAttendeeIsSignedInOncePerDay() {
        val capture = scanner(R.id.cl_sign)
        val attendee = """{"id":303,"mode":"artTraining","nowDate":"$today"}"""
        assertEquals("核销成功", scan(capture, attendee))
        // A second scan of the same attendee on the same day is refused by the server. A room code
        // is refused in sign-in mode.
        assertEquals("\"该学员当天已签到\"", scan(capture, attendee))
        assertEquals("非活动室预约二维码，无法核销！", scan(capture, """{"id":122,"mode":"room"}"""))
    }

    @Test
    fun withoutANetworkBothScannersSaySoAndRestart() {
        // There is one code per scanner entry, and both entries share a single login.
        val codes = listOf(R.id.cl_verify to """{"id":124,"mode":"room"}""",
                R.id.cl_sign to """{"id":303,"mode":"artTraining","nowDate":"$today"}""")
        val main = StandIn.home()
        for ((entry, code) in codes) {
            val capture = scanner(entry, main)
            // offline stops the server only around the scan. It then restarts the server on the
            // same port, so the next loop pass still reaches it.
            StandIn.offline { assertEquals("网络异常，请稍后重试", scan(capture, code)) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            // After a network error, each scanner reopens itself just as it does after a success.
            assertEquals(CaptureActivity::class.java.name, shadowOf(capture).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theHistoryButtonOpensTheHistoryOfTheMode() {
        val verify = scanner(R.id.cl_verify)
        verify.findViewById<View>(R.id.iv_history).performClick()
        assertEquals(VerifyHistoryActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
        // The second scanner reuses the first one's intent with type switched to signIn. This
        // shows the history button follows the type extra.
        val signIn = Robolectric.buildActivity(CaptureActivity::class.java,
                verify.intent.putExtra("type", "signIn")).setup().get()
        signIn.findViewById<View>(R.id.iv_history).performClick()
        assertEquals(SignInHistoryActivity::class.java.name, shadowOf(signIn).nextStartedActivity.component!!.className)
    }
}
