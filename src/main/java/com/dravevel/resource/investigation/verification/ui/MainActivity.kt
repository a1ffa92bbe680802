/*
 * Main menu after login: two tiles open CaptureActivity in "verify" or "signIn" mode, and logout
 * clears the stored account and phone and returns to LoginActivity. On creation it fetches the
 * current user with the stored token, caches venue, name and department in SPUtils and shows them.
 * It also asks VersionCheck for an update link. That link is kept in downurl so a granted result
 * for request code 1003 can hand it to UpdateService.
 */
package com.dravevel.resource.investigation.verification.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.bean.UserBean
import com.dravevel.resource.investigation.verification.net.BaseResponse
import com.dravevel.resource.investigation.verification.net.RobustRepository
import com.dravevel.resource.investigation.verification.net.UpdateService
import com.dravevel.resource.investigation.verification.net.VersionCheck
import com.dravevel.resource.investigation.verification.utils.SPUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ConstraintLayout>(R.id.cl_verify).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                //扫码验证
                val intent = Intent(this@MainActivity, CaptureActivity::class.java)
                intent.putExtra("type", "verify")
                startActivity(intent)
            }
        })
        findViewById<ConstraintLayout>(R.id.cl_sign).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                //签到
                val intent = Intent(this@MainActivity, CaptureActivity::class.java)
                intent.putExtra("type", "signIn")
                startActivity(intent)
            }
        })
        findViewById<TextView>(R.id.tv_login_out).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Empty strings are written rather than keys being removed; SignInActivity treats
                // an empty phone as missing and refetches the user.
                SPUtils.getInstance().put("account", "")
                SPUtils.getInstance().put("phone", "")
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                // Finishing removes this menu from the back stack, so back from LoginActivity does
                // not return here.
                finish()
            }

        })
        // Asynchronous; the name and department labels fill in only when the response arrives.
        getWriteOffUser()
        VersionCheck.checkUpdate(
            this,
            "http://updates.example/appserives/Services.aspx",
            "YOUR_APP_ID",
            object : VersionCheck.onDownUrlGet {
                override fun onGet(downurl: String) {
                    // Until this runs, downurl stays "", so a 1003 grant that comes first starts
                    // UpdateService with an empty path.
                    this@MainActivity.downurl = downurl
                }
            })

    }

    /**
     * Written by the VersionCheck callback and read only by onRequestPermissionsResult.
     */
    var downurl: String = ""
    private fun getWriteOffUser() {
        // The header is built from whatever token SPUtils holds at the moment onCreate runs.
        var call =
            RobustRepository.getService().getWriteOffUser("Bearer ${SPUtils.getInstance().getString("token")}")
        // The request runs on the IO scheduler, and results come back on the main thread, where
        // the findViewById and Toast calls below must run.
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BaseResponse<UserBean>> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable?) {
                }

                override fun onNext(t: BaseResponse<UserBean>?) {
                    // Code 0 means success. Any other code, or a null response (null == 0 is
                    // false), goes to the else branch and blanks the three cached user fields.
                    if (t?.code == 0) {
                        // A success whose data is null changes neither the cache nor the labels.
                        t?.data?.let {
                            // A null field is stored as an empty value, not as the text "null".
                            SPUtils.getInstance().put("venueId", "${it.venueId ?: ""}")
                            SPUtils.getInstance().put("userName", "${it.userName ?: ""}")
                            SPUtils.getInstance().put("userDep", "${it.userDep ?: ""}")
                            findViewById<TextView>(R.id.tv_dep).text = "${(it.userDep)}"
                            // The phone in this greeting comes from SPUtils, not from the
                            // response; SignInActivity uses the response's userPhone instead.
                            findViewById<TextView>(R.id.tv_name).text =
                                it.userName + "(${SPUtils.getInstance().getString("phone")})您好！"

                        }
                    } else {
                        SPUtils.getInstance().put("venueId", "")
                        SPUtils.getInstance().put("userName", "")
                        SPUtils.getInstance().put("userDep", "")
                        Toast.makeText(
                            this@MainActivity,
                            t?.message ?: "",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }

                // A network or HTTP error keeps the stored values and labels as they were, and says so.
                override fun onError(e: Throwable?) {
                    Toast.makeText(this@MainActivity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            })

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1003 is handled; any other code does nothing beyond the superclass
        // call.
        when (requestCode) {
            1003 -> {
                // An empty result array, which Android returns when the request is interrupted, is
                // treated as a refusal.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val updateIntent = Intent(this, UpdateService::class.java)
                    // UpdateService receives the app name and the download link under the keys
                    // "app_name" and "updatepath".
                    updateIntent.putExtra("app_name", resources.getString(R.string.app_name))
                    updateIntent.putExtra(
                        "updatepath",
                        downurl
                    )
                    startService(updateIntent)
                } else {
                    Toast.makeText(
                        this,
                        "请到应用设置里面打开授权",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
