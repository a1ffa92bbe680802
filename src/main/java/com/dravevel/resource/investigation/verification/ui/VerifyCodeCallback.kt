/*
 * Handles the reply to the SMS-code request for LoginActivity. A JSON body with code 0 starts the
 * countdown. A different code, a parse error, a read error or a network failure instead posts to
 * the activity's mHandler, which calls internet("fail") and restores the button label. Toasts use
 * the separate Activity argument.
 */
package com.dravevel.resource.investigation.verification.ui

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import java.io.IOException

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class VerifyCodeCallback(private val loginActivity: LoginActivity, private val activity: Activity) : Callback {

    override fun onResponse(call: Call, response: Response) {
        try {
            var result = response.body()!!.string()
            // An empty body takes neither branch, so the button keeps the state getVerifyCode gave
            // it.
            if (!TextUtils.isEmpty(result)) {
                try {
                    var jo = JSONObject(result)
                    if (jo.getInt("code") == 0) {
                        // start is called from the OkHttp thread, and its ticks are moved to the
                        // main thread by observeOn.
                        loginActivity.start()
                    } else {
                        loginActivity.mHandler.post {
                            loginActivity.internet("fail")
                            loginActivity.verifyCode.text = "获取验证码"
                            // The server's message is shown exactly as received.
                            Toast.makeText(activity, jo.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    // A body that is not JSON, or has no code key, ends here.
                    loginActivity.mHandler.post {
                        loginActivity.internet("fail")
                        loginActivity.verifyCode.text = "获取验证码"
                        Toast.makeText(activity, "网络异常,请检查网络", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            Log.e("LoginActivity", "结果=》" + result)
        }catch (e: Exception){
            // This catch covers reading the body; the button is reset without a toast.
            loginActivity.mHandler.post {
                loginActivity.internet("fail")
                loginActivity.verifyCode.text = "获取验证码"
            }
            e.printStackTrace()
            Log.e("LoginActivity", "异常=>" + e.toString())
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.e("LoginActivity", e.toString())
        loginActivity.mHandler.post {
            loginActivity.internet("fail")
            loginActivity.verifyCode.text = "获取验证码"
            Toast.makeText(activity, "网络异常,请检查网络", Toast.LENGTH_SHORT).show()
        }
    }
}
