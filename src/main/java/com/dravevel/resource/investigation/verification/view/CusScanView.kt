/*
 * Turns a scanned code into a venue write-off or sign-in request, then reopens the scan screen.
 * resultBack parses the scan text as JSON and checks its mode against the mode stored in SPUtils.
 * It calls writeOff when the code has no nowDate and writeOffArtTraining when it does, and both
 * send the stored venueId and userName. A success, a server error message, a network error, a mode
 * mismatch and an unreadable code all end in a toast followed by startToActivity, which restarts
 * CaptureActivity after a delay so the toast is shown before the screen is replaced.
 */
package com.dravevel.resource.investigation.verification.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.widget.Toast
import com.ailiwean.core.Result
import com.ailiwean.core.view.style1.NBZxingView
import com.ailiwean.core.zxing.ScanTypeConfig
import com.dravevel.resource.investigation.verification.net.RobustRepository
import com.dravevel.resource.investigation.verification.ui.CaptureActivity
import com.dravevel.resource.investigation.verification.utils.SPUtils
import com.google.android.cameraview.AspectRatio
import com.google.gson.JsonParser
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject

/**
 * Scans with ScanTypeConfig.ALL and a 16:9 camera aspect ratio, and turns on black-edge QR
 * support.
 */
class CusScanView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, def: Int = 0) : NBZxingView(context, attributeSet, def) {

    override fun configScanType(): ScanTypeConfig = ScanTypeConfig.ALL

    fun toParse(string: String) {
        parseFile(string)
    }


    override fun provideAspectRatio(): AspectRatio = AspectRatio.of(16, 9)

    override fun resultBack(result: Result) {
        Log.e("resultBack", "$result")
        // Empty scan text does nothing: no toast and no restart of the scan screen.
        if (!TextUtils.isEmpty(result.text)){
            try{
                val jsonObject = JSONObject(result.text)
                // "undefine" marks a missing date and selects writeOff instead of
                // writeOffArtTraining. The test looks at the raw text, so "nowDate" appearing only
                // inside a value still reaches getString. That call throws and lands in the catch
                // below.
                var nowDate:String =if(result.text.contains("nowDate")){
                    jsonObject.getString("nowDate")
                }else{
                    "undefine"
                }
                // A missing or non-numeric id, or a missing mode, throws JSONException and ends in
                // the catch below.
                var id= jsonObject.getInt("id")
                val mode = jsonObject.getString("mode")
                // The code's mode must match the mode stored in SPUtils: "room" codes need
                // "verify" and "artTraining" codes need "signIn". Once matched, both branches pick
                // the request the same way, by whether nowDate was given.
                if("room"==mode){
                    if ("verify"==SPUtils.getInstance().getString("mode")) {
                        if ("undefine"==nowDate) {
                            // toInt throws NumberFormatException for a stored venueId that isn't
                            // an integer, and the catch below turns that into the unreadable-code
                            // toast.
                            writeOff(id, SPUtils.getInstance().getString("venueId").toInt())
                        }else{
                            writeOffArtTraining(id,nowDate,SPUtils.getInstance().getString("venueId").toInt())
                        }
                    } else {
                        Toast.makeText(
                            context,
                            "非活动室预约二维码，无法核销！"
                            , Toast.LENGTH_SHORT
                        ).show()
                        startToActivity()
                    }
                }else if("artTraining"==mode){
                    if ("signIn"==SPUtils.getInstance().getString("mode")) {
                        if ("undefine"==nowDate) {
                            writeOff(id, SPUtils.getInstance().getString("venueId").toInt())
                        }else{
                            writeOffArtTraining(id,nowDate,SPUtils.getInstance().getString("venueId").toInt())
                        }
                    } else {
                        Toast.makeText(
                            context,
                            "非课程培训二维码，无法签到！"
                            , Toast.LENGTH_SHORT
                        ).show()
                        startToActivity()
                    }
                }else{
                    Toast.makeText(
                        context,
                        "二维码读取失败，请联系系统管理员。"
                        , Toast.LENGTH_SHORT
                    ).show()
                    startToActivity()
                }
            }catch (e:Exception){
                Toast.makeText(
                    context,
                    "二维码读取失败，请联系系统管理员。"
                    , Toast.LENGTH_SHORT
                ).show()
                startToActivity()
            }
        }
    }

    /**
     * Sends the stored userName, a fixed endpoint label, venueId, the code's id and its nowDate.
     * The Observer is typed Any, so the reply is read back through its string form.
     */
    private fun writeOffArtTraining(id: Int, nowDate: String, venueId:Int) {
        RobustRepository.service.writeOffArtTraining(SPUtils.getInstance().getString("userName"),"app_end_point_1",venueId,id,nowDate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Any> {
                override fun onSubscribe(d: Disposable?) {
                }

                override fun onNext(baseResponse: Any?) {
                    // get(...)?.toString() returns JSON text, or null for a missing field. A numeric
                    // code 0 yields "0" and counts as success, but a string code "0" yields "\"0\""
                    // and does not. A string message is shown with its surrounding quotes, and a
                    // missing one as an empty toast.
                    var jsonObject = JsonParser().parse(baseResponse.toString()).asJsonObject
                    var code=jsonObject.get("code")?.toString()
                    var message=jsonObject.get("message")?.toString() ?: ""
                    if ("0"==code) {
                        Toast.makeText(
                            context,
                            "核销成功"
                            , Toast.LENGTH_SHORT
                        ).show()
                    }else{
                        Toast.makeText(
                            context,
                            message
                            , Toast.LENGTH_SHORT
                        ).show()
                    }
                    // The scan screen restarts after success, failure and a failed request.
                    startToActivity()
                }

                override fun onError(throwable: Throwable?) {
                    Toast.makeText(
                        context,
                        "网络异常，请稍后重试"
                        , Toast.LENGTH_SHORT
                    ).show()
                    startToActivity()
                }

                override fun onComplete() {
                }
            })
    }

    private fun writeOff(id: Int, venueId: Int) {
        // The argument order differs from writeOffArtTraining: userName comes last here.
        RobustRepository.service.writeOff("app_end_point_1",venueId,id,SPUtils.getInstance().getString("userName"))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Any> {
                override fun onSubscribe(d: Disposable?) {
                }

                override fun onNext(baseResponse: Any?) {
                    // Same reply handling as writeOffArtTraining: success only when code
                    // serialises to exactly "0".
                    var jsonObject = JsonParser().parse(baseResponse.toString()).asJsonObject
                    var code=jsonObject.get("code")?.toString()
                    var message=jsonObject.get("message")?.toString() ?: ""
                    if ("0"==code) {
                        Toast.makeText(
                            context,
                            "核销成功"
                            , Toast.LENGTH_SHORT
                        ).show()
                    }else{
                        Toast.makeText(
                            context,
                            message
                            , Toast.LENGTH_SHORT
                        ).show()
                    }
                    startToActivity()
                }

                override fun onError(throwable: Throwable?) {
                    Toast.makeText(
                        context,
                        "网络异常，请稍后重试"
                        , Toast.LENGTH_SHORT
                    ).show()
                    startToActivity()
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * After 2500 ms on the view's handler, relaunches CaptureActivity with the stored mode as its
     * "type" extra and finishes the current activity, turning off transition animations before and
     * after finish. The casts require the view's context to be an Activity.
     */
    fun startToActivity() {
        handler.postDelayed({
            val intent = Intent(context, CaptureActivity::class.java)
            intent.putExtra("type",SPUtils.getInstance().getString("mode"))
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(0, 0)
            (context as Activity).finish()
            (context as Activity).overridePendingTransition(0, 0)
        },2500)
    }

    /**
     * 如果想支持扫描黑边二维码，需要回复该值为true
     */
    override fun isSupportBlackEdgeQrScan(): Boolean = true

}
