package com.dravevel.resource.investigation.verification.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.StandIn
import com.dravevel.resource.investigation.verification.net.UpdateService
import com.dravevel.resource.investigation.verification.utils.SPUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun theHomeScreenGreetsTheLoggedInUser() {
        val main = StandIn.home()
        assertEquals("张三(13800000001)您好！", main.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("前台", main.findViewById<TextView>(R.id.tv_dep).text.toString())
        assertEquals("1", SPUtils.getInstance().getString("venueId"))
        assertEquals("张三", SPUtils.getInstance().getString("userName"))
        assertEquals("前台", SPUtils.getInstance().getString("userDep"))
    }

    @Test
    fun anUnknownTokenBlanksTheStoredUser() {
        SPUtils.getInstance().put("venueId", "1")
        SPUtils.getInstance().put("token", "no-such-token")
        StandIn.server
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StandIn.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals("", SPUtils.getInstance().getString("venueId"))
    }

    @Test
    fun bothEntriesOpenTheScannerInTheirMode() {
        val main = StandIn.home()
        main.findViewById<View>(R.id.cl_verify).performClick()
        val verify = shadowOf(main).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, verify.component!!.className)
        assertEquals("verify", verify.getStringExtra("type"))
        main.findViewById<View>(R.id.cl_sign).performClick()
        assertEquals("signIn", shadowOf(main).nextStartedActivity.getStringExtra("type"))
    }

    @Test
    fun logoutBlanksTheAccountAndReturnsToLogin() {
        val main = StandIn.home()
        main.findViewById<View>(R.id.tv_login_out).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertEquals("", SPUtils.getInstance().getString("account"))
        assertEquals("", SPUtils.getInstance().getString("phone"))
        assertTrue(Robolectric.buildActivity(LoginActivity::class.java).setup().get().isFinishing.not())
    }

    @Test
    fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        val main = StandIn.home()
        StandIn.waitFor("the storage permission request") { shadowOf(main).lastRequestedPermission != null }
        assertEquals(1003, shadowOf(main).lastRequestedPermission.requestCode)
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(1003, storage, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("请到应用设置里面打开授权", ShadowToast.getTextOfLatestToast())

        main.onRequestPermissionsResult(1003, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(UpdateService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(UpdateService::class.java, start).create().startCommand(0, 1).get()
        var install: Intent? = null
        StandIn.waitFor("the installer") {
            install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: install
            install?.action == Intent.ACTION_VIEW
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        val apk = File(service.getExternalFilesDir(null), "核销助手.apk")
        assertArrayEquals(File("stubs/server/verification-1.1.apk").readBytes(), apk.readBytes())
        StandIn.waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
    }
}
