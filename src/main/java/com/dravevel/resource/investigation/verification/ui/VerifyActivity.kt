/*
 * Entry screen for verification: it greets the current user and offers two actions, scanning and
 * viewing the history. Scanning first asks for the camera permission through RxPermissions and
 * opens CaptureActivity only when it is granted. The greeting is built from cached preferences
 * when all three cached fields are present. Otherwise getWriteOffUser fetches the user with the
 * cached token, then updates the text and the cached venueId and userName.
 */
package com.dravevel.resource.investigation.verification.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.bean.UserBean
import com.dravevel.resource.investigation.verification.net.BaseResponse
import com.dravevel.resource.investigation.verification.net.RobustRepository
import com.dravevel.resource.investigation.verification.utils.SPUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class VerifyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.tv_verification_start).setOnClickListener {
            // The request emits whether the permission was granted; a denial only shows a toast,
            // and nothing else opens.
            RxPermissions(this).request(Manifest.permission.CAMERA).subscribe { granted ->
                if (granted) { // 权限通过
                    Log.e("CaptureActivity", "获取权限成功")
                    val intent = Intent(this, CaptureActivity::class.java)
                    intent.putExtra("type", "verify")
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "获取相机权限失败,请设置", Toast.LENGTH_SHORT).show()
                }
            }
        }
        findViewById<Button>(R.id.tv_verification_history).setOnClickListener {
            val intent = Intent(this, VerifyHistoryActivity::class.java)
            intent.putExtra("verify", "verify")
            startActivity(intent)
        }

        // The greeting appears only when department, name and phone are all cached and non-empty;
        // otherwise the user is fetched from the server.
        val userDep = SPUtils.getInstance().getString("userDep")
        if (userDep.isNotEmpty()) {
            val userName = SPUtils.getInstance().getString("userName")
            if (userName.isNotEmpty()) {
                val phone = SPUtils.getInstance().getString("phone")
                if (phone.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_content).text =
                        userDep + "-" + userName + "(" + phone + ")" + "您好！"
                    // Returning here skips the network fetch entirely, so the cached values are
                    // shown without being refreshed.
                    return
                }
            }
        }
        getWriteOffUser()
    }

    /**
     * 核销用户信息
     */
    private fun getWriteOffUser() {
        // The cached token is sent with a "Bearer " prefix.
        RobustRepository.service.getWriteOffUser(
            "Bearer ${SPUtils.getInstance().getString("token")}"
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BaseResponse<UserBean>> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: BaseResponse<UserBean>) {

                    // Code 0 is treated as success; the venueId cached here is the one the sign-in
                    // history query sends, and a null field is stored as an empty value.
                    if (t?.code == 0) {
                        val data = t?.data
                        data?.let {
                            // The greeting here uses userPhone from the response, while the cached
                            // path reads the "phone" key.
                            findViewById<TextView>(R.id.tv_content).text =
                                it.userDep + "-" + it.userName + "(" + it.userPhone + ")" + "您好！"
                            // Only venueId and userName are cached from the response. userDep and
                            // phone are not written here, so this success alone does not make the
                            // cached greeting path in onCreate apply on a later launch.
                            SPUtils.getInstance().put("venueId", data.venueId?.toString() ?: "")
                            SPUtils.getInstance().put("userName", data.userName ?: "")
                        }
                    } else {
                        // A non-zero code clears both cached values before showing the server
                        // message, which falls back to an empty string when it is null.
                        SPUtils.getInstance().put("venueId", "")
                        SPUtils.getInstance().put("userName", "")
                        Toast.makeText(this@VerifyActivity, t?.message ?: "", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(e: Throwable) {
                    // Transport failures only show a toast; the cached values and the greeting
                    // text stay as they were.
                    Toast.makeText(this@VerifyActivity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
                }

                override fun onComplete() {
                }
            })
    }
}
