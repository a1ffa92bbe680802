/*
 * Sign-in landing screen. The sign button requests the camera permission through RxPermissions and
 * opens CaptureActivity in "signIn" mode only if it is granted, while the history button opens
 * SignInHistoryActivity directly. The greeting is built from the cached department, name and phone
 * when all three are non-empty. Otherwise the user is fetched with the stored token, and the
 * greeting comes from the response.
 */
package com.dravevel.resource.investigation.verification.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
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

import io.reactivex.functions.Consumer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class SignInActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<Button>(R.id.tv_sign).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // RxPermissions emits true when the camera permission is granted, including when
                // it was already granted earlier, and false when it is refused.
                RxPermissions(this@SignInActivity).request(Manifest.permission.CAMERA).subscribe(object :
                    Consumer<Boolean> {
                    override fun accept(t: Boolean?) {
                        // t is nullable, so comparing with true treats a null value as a refusal.
                        if (t == true) {
                            Log.e("CaptureActivity", "获取权限成功")
                            val intent = Intent(this@SignInActivity, CaptureActivity::class.java)
                            intent.putExtra("type", "signIn")
                            startActivity(intent)
                        } else {
                            Toast.makeText(this@SignInActivity, "获取相机权限失败,请设置", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }

                })
            }
        })

        findViewById<Button>(R.id.tv_sign_history).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                //历史记录
                var intent = Intent(this@SignInActivity, SignInHistoryActivity::class.java)
                // This is the same extra CaptureActivity sends from its history button in signIn
                // mode, so both routes open the history the same way.
                intent.putExtra("signIn", "signIn")
                startActivity(intent)
            }
        })
        // The greeting is set only if department, name and phone are all non-empty. After logout
        // the phone is "", so the user is fetched from the server instead.
        if(SPUtils.getInstance().getString("userDep").length>0
            &&SPUtils.getInstance().getString("userName").length>0
            &&SPUtils.getInstance().getString("phone").length>0){
            // For example, department "A", name "B" and phone "123" give "A-B(123)您好！".
            findViewById<TextView>(R.id.tv_content).text= SPUtils.getInstance().getString("userDep")+"-"+SPUtils.getInstance().getString("userName")+"(${SPUtils.getInstance().getString("phone")})您好！"
        }else{
            getWriteOffUser()
        }
    }
    private fun getWriteOffUser() {
        // The header is built from the token SPUtils holds when onCreate runs.
        var call = RobustRepository.getService().getWriteOffUser("Bearer ${SPUtils.getInstance().getString("token")}")
        // The request runs on the IO scheduler, and results come back on the main thread for the
        // view and Toast calls.
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
            Observer<BaseResponse<UserBean>> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable?) {
            }

            override fun onNext(t: BaseResponse<UserBean>?) {
                if(t?.code==0){
                    t?.data?.let{
                        // The phone here is the response's userPhone and is not stored. userDep is
                        // not stored here either, so the cached check in onCreate only passes with
                        // values saved elsewhere, such as by MainActivity.
                        findViewById<TextView>(R.id.tv_content).text= it.userDep+"-"+it.userName+"(${it.userPhone})您好！"
                        SPUtils.getInstance().put("venueId","${it.venueId ?: ""}")
                        SPUtils.getInstance().put("userName","${it.userName ?: ""}")
                    }
                }else{
                    // A non-zero code or a null response blanks venueId and userName, but leaves
                    // userDep and phone as they were.
                    SPUtils.getInstance().put("venueId","")
                    SPUtils.getInstance().put("userName","")
                    Toast.makeText(this@SignInActivity, t?.message ?: "", Toast.LENGTH_SHORT)
                        .show()
                }

            }

            // Errors keep the greeting and stored values unchanged, and say so.
            override fun onError(e: Throwable?) {
                Toast.makeText(this@SignInActivity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show()
            }

        })

    }
}
