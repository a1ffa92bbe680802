/*
 * Lets a user sign in with an 11-digit phone number and an SMS code, and skips the screen when a
 * stored login has not yet expired. onCreate checks values saved in SPUtils. The code button
 * checks the number and calls getVerifyCode, whose VerifyCodeCallback either runs start's
 * 120-second countdown or re-enables the button through internet on mHandler. The login button
 * posts a request with OkHttp, and the reply comes back on the UI thread to postValue. On code 0,
 * postValue saves the token fields and opens MainActivity.
 */
package com.dravevel.resource.investigation.verification.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableField

import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.bean.TokenBean
import com.dravevel.resource.investigation.verification.net.RobustRepository
import com.dravevel.resource.investigation.verification.utils.EncodeUtils
import com.dravevel.resource.investigation.verification.utils.SPUtils
import com.dravevel.resource.investigation.verification.view.Code
import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.IOException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class LoginActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Holds the countdown subscription made by start and is disposed from inside its own tick
     * callback; being lateinit, reading it before start has run throws.
     */
    lateinit var subscribe : Disposable
    val account = ObservableField<String>()
    var pwd = ObservableField<String>()
    val code = ObservableField<String>()
    val imgCode = ObservableField<String>()
    /**
     * Lowercased result of Code.getInstance().getCode(), taken each time the nativecode image is
     * redrawn.
     */
    var rCode = ""
    val verifyUrl = ObservableField<String>()
    /**
     * Idle label of the code button ("Get verification code"); onCreate copies it to the button,
     * and onClick and getVerifyCode compare against it before requesting a code.
     */
    val time = ObservableField<String>("获取验证码")
    /**
     * Countdown length; start subtracts the tick number from it, and resetCounter puts it back to
     * 120.
     */
    var seconds : Int = 120
    /**
     * Created while the activity is built on the main thread, so VerifyCodeCallback can post view
     * updates to it from OkHttp's background thread.
     */
    val mHandler = Handler()
    /**
     * Count of failed login replies; postValue increments it and redraws the nativecode image once
     * it passes 10000.
     */
    val counts = ObservableField<Int>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // postValue writes account and phone together after a successful login, so either one
        // marks an earlier sign-in.
        if (!TextUtils.isEmpty(SPUtils.getInstance().getString("account")) || !TextUtils.isEmpty(SPUtils.getInstance().getString("phone"))) {
            // The saved value is the access token's exp, which postValue stores; it is parsed in
            // the device's default time zone.
            val expireTime =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(SPUtils.getInstance().getString("expireTime"), ParsePosition(0)).time
            val cal = Calendar.getInstance()
            // Only a token that expires after now skips login; for example, exp 10:00 read at
            // 09:59 opens MainActivity.
            if (expireTime > cal.timeInMillis) {
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                startActivity(intent)
                // finish() does not end onCreate, so the layout below is still set up.
                finish()
            }
        }
        setContentView(R.layout.activity_login)
        counts.set(0)
        verifyCode.text = time.get()
        verifyCode.isEnabled = true
        verifyCode.setTextColor(resources.getColor(R.color.txt_gray))
    }

    /**
     * Both "ok" and "fail" re-enable the button and restore its gray text; an empty or other
     * string changes nothing.
     */
    internal fun internet(it: String) {
        if (!TextUtils.isEmpty(it)) {
            if ("ok" == it) {
                verifyCode.isEnabled = true
                verifyCode.setTextColor(resources.getColor(R.color.txt_gray))
            } else if ("fail" == it) {
                verifyCode.isEnabled = true
                verifyCode.setTextColor(resources.getColor(R.color.txt_gray))
            }
        }
    }

    // 每秒倒计时，结束后恢复获取验证码按钮
    fun start(){
        // interval emits 0, 1, 2 … once a second off the main thread; observeOn moves each tick to
        // the main thread so the button text can be set.
        subscribe = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())//observeOn是对下流
                .subscribe {
                    // Remaining time is seconds minus tick: tick 0 shows "120s", tick 120 shows
                    // "0s", and tick 121 gives -1 and ends the countdown.
                    val result = seconds - it
                    if (result < 0) {
                        internet("ok")
                        resetCounter()
                        // Without dispose, the interval keeps firing every second and would keep
                        // resetting the button.
                        subscribe.dispose()
                   } else {
                        verifyCode.text = "${result}s"
                   }
                }
    }

    /**
     * The text arguments are ignored; the method only restores the 120-second length and the idle
     * label.
     */
    fun resetCounter(vararg text: String) {
        seconds = 120
        verifyCode.text = "获取验证码"
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_pwd_hide -> {
                // The cursor position is saved before the input type changes and put back by
                // setSelection afterward.
                val selection: Int = et_pwd.selectionStart
                // A visible-password field becomes masked and any other becomes visible;
                // iv_pwd_hide's selected state follows the visibility.
                if (et_pwd.inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    et_pwd.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD//密文
                    iv_pwd_hide!!.isSelected = false//关
                    et_pwd.transformationMethod = PasswordTransformationMethod.getInstance()//密文

                } else {
                    et_pwd.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD//明文
                    et_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()//明文
                    iv_pwd_hide!!.isSelected = true//开
                }
                et_pwd.setSelection(selection)
            }
            R.id.btn_login -> {
                login(this@LoginActivity)
            }
            R.id.verifyCode -> {
                if (time.get() != "获取验证码") {
                    return
                }
                if (!TextUtils.isEmpty(et_account.text.toString())) {
                    account.set(et_account.text.toString())
                }
                // Accepts only 11 characters starting with "1", such as "13800000000"; because
                // account is replaced only by non-empty text, clearing the field keeps the
                // previous number.
                if (!TextUtils.isEmpty(account.get()) && account.get()!!.startsWith("1") && account.get()!!.length == 11) {
                    getVerifyCode(this@LoginActivity)
                    // The button stays disabled until internet re-enables it, either on a failed
                    // request or when the countdown ends.
                    verifyCode.isEnabled = false
                    verifyCode.setTextColor(resources.getColor(R.color.main_normal))
                } else {
                    Toast.makeText(this@LoginActivity, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.nativecode -> {//本地验证码
                // The image and rCode are refreshed together on each tap.
                nativecode.setImageBitmap(Code.getInstance().createBitmap())
                rCode = Code.getInstance().getCode().toLowerCase()
            }
        }
    }

    /**
     * Uses the same phone rule as the code button, then needs a code before building the request.
     */
    private fun login(activity: Activity) {
        if (!TextUtils.isEmpty(et_account.text.toString())) {
            account.set(et_account.text.toString())
        }
        if (!TextUtils.isEmpty(account.get()) && account.get()!!.startsWith("1") && account.get()!!.length == 11) {
            if (!TextUtils.isEmpty(et_verify.text.toString())) {
                code.set(et_verify.text.toString())
            }
            // Like account, code keeps an earlier value when the field is blank, so the empty
            // check runs on code.
            if (TextUtils.isEmpty(code.get())) {
                Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show()
                return
            }
                val MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8")
                var login = ""
                var body = RequestBody.create(MEDIA_TYPE_JSON, "")
                // With no password, the body is JSON {account, verCode} and the header carries
                // "Basic " with nothing after it; with a password, the header carries base64 of
                // "account:pwd" (for example "13800000000:abc") and the body stays empty.
                if (TextUtils.isEmpty(pwd.get())) {
                    val json = JsonObject()
                    json.addProperty("account", account.get())
                    json.addProperty("verCode", code.get())
                    body = RequestBody.create(MEDIA_TYPE_JSON, json.toString())
                } else {
                    login = account.get() + ":" + pwd.get()
                    login = EncodeUtils.base64Encode2String(login.toByteArray())
                }
                // Account and code also go in the query string of the address passed through
                // RobustRepository.address.
                val request = Request.Builder()//通过验证码登录
                        .url(RobustRepository.address("https://login.example/rest/authenticateByCode?account=" + account.get() + "&verCode=" + code.get()))
                        .addHeader("Authorization", "Basic "+login)
                        .addHeader("Accept-Language", "zh-cn,zh;q=0.9")
                        .post(body)
                        .build()
                Log.e("LoginActivity", "登录----")
                val client = OkHttpClient()
                var call = client.newCall(request)
                // enqueue calls back on an OkHttp thread, so both outcomes switch to the UI thread
                // before postValue touches views.
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e("LoginActivity", e.toString())
                        // The failure text has no "{", so postValue shows it as a toast.
                        runOnUiThread { postValue("网络异常，请稍后重试") }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // Errors while reading the body are only logged, which leaves the
                            // screen unchanged.
                            var result = response.body()!!.string()
                            runOnUiThread { postValue(result) }
                            Log.e("LoginActivity", "结果=》")
                        }catch (ex: Exception){
                            ex.printStackTrace()
                            Log.e("LoginActivity","异常=>"+ex.toString())
                        }
                    }
                })
        } else {
            Toast.makeText(activity, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * "ok" opens MainActivity at once, text without "{" is shown as a toast, an empty string does
     * nothing, and anything else is parsed as JSON.
     */
    private fun postValue(it: String) {
        Log.e("LoginActivity", "登录信息---")
        if ("ok" == it) {
            val intent = Intent(this@LoginActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else if (!TextUtils.isEmpty(it)) {
            if (!it.contains("{")) {
                Toast.makeText(this@LoginActivity, it, Toast.LENGTH_SHORT).show()
                return
            }
            var gson = Gson()
            try {
                var jo = JSONObject(it)
                // Code 0 means success: data is saved raw as tokenData and also parsed into
                // TokenBean for the access token, its exp (read back by onCreate) and the refresh
                // token.
                if (jo.getInt("code") == 0) {
                    val data = jo.getString("data")
                    val entity = gson.fromJson(data, TokenBean::class.java)
                    SPUtils.getInstance().put("tokenData",data)
                    SPUtils.getInstance().put("token", entity.accessToken.token)
                    SPUtils.getInstance().put("expireTime", entity.accessToken.exp)
                    SPUtils.getInstance().put("refreshToken", entity.refreshToken.token)
                    SPUtils.getInstance().put("account", account.get())
                    SPUtils.getInstance().put("pwd", pwd.get())
                    SPUtils.getInstance().put("phone", account.get())
                    // The whole _extend value is saved, and its region field is also saved on its
                    // own.
                    if (jo.toString().contains("_extend")) {
                        SPUtils.getInstance().put("extend", jo.getString("_extend"))
                        SPUtils.getInstance().put("region", jo.getJSONObject("_extend").getString("region"))
                    }
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    intent.putExtra("isloginin", 1)
                    startActivity(intent)
                    finish()
                } else {
                    // Any non-zero code counts as a failure; only the message "坏的凭证" or "Bad
                    // credentials" shows a wrong-credentials toast, and other messages show
                    // nothing.
                    counts.set(counts.get()!!.plus(1))
                    if (counts.get()!! > 10000) {
                        nativecode.setImageBitmap(Code.getInstance().createBitmap())
                        rCode = Code.getInstance().getCode().toLowerCase()
                    }
                    if("坏的凭证" == jo.getString("message") || "Bad credentials" == jo.getString("message")){
                        Toast.makeText(this@LoginActivity, "用户名或密码错误", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // JSON errors, such as a missing code or message key, end here with a
                // network-error toast.
                e.printStackTrace()
                Log.e("LoginActivity", e.toString())
                Toast.makeText(this@LoginActivity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows "120s" right away as the first countdown value, sends a GET with the phone number, and
     * passes the reply to VerifyCodeCallback.
     */
    fun getVerifyCode(activity: Activity) {
        if (time.get() != "获取验证码") {
            return
        }
        verifyCode.text = "120s"
        if (!TextUtils.isEmpty(account.get()) && account.get()!!.startsWith("1") && account.get()!!.length == 11) {

            val request = Request.Builder()
                    .url(RobustRepository.address("https://sms.example/app/sendLoginVerCode?phone=" + account.get()))
                    .addHeader("Accept-Language", "zh-cn,zh;q=0.9")
                    .get()
                    .build()
            val client = OkHttpClient()
            var call = client.newCall(request)
            Log.e("LoginActivity", "请求--")
            call.enqueue(VerifyCodeCallback(this@LoginActivity, activity))
        } else {
            Toast.makeText(activity, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
        }
    }
}
