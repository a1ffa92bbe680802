/*
 * Shows the scan screen in one of two modes, taken from the "type" extra that MainActivity and
 * SignInActivity set to "verify" or "signIn". The mode is kept in a field that the history button
 * reads later. It is also stored under "mode" in SPUtils before the scan view is started with this
 * activity.
 */
package com.dravevel.resource.investigation.verification.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.dravevel.resource.investigation.verification.R
import com.dravevel.resource.investigation.verification.utils.SPUtils
import com.dravevel.resource.investigation.verification.view.CusScanView

class CaptureActivity : AppCompatActivity(){
    /**
     * Null until onCreate reads the extra; any value other than "signIn" or "verify" makes the
     * history button do nothing.
     */
    private var type: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<ImageView>(R.id.iv_history).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                //历史记录
                if("signIn"==type){
                    //签到
                    var intent = Intent(this@CaptureActivity, SignInHistoryActivity::class.java)
                    intent.putExtra("signIn", "signIn")
                    startActivity(intent)
                }
                if("verify"==type){
                    //验证
                    var intent = Intent(this@CaptureActivity, VerifyHistoryActivity::class.java)
                    intent.putExtra("verify", "verify")
                    startActivity(intent)
                }

            }
        })
        initCapture()
        // Read after the listeners are attached, which works because clicks are only delivered
        // once onCreate has returned.
        type = intent.getStringExtra("type")
        // Stored before synchLifeStart below, using the same value the history button checks.
        SPUtils.getInstance().put("mode",type)
        findViewById<CusScanView>(R.id.zxingview).synchLifeStart(this)
    }
    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()
    }
    private fun initCapture(){
    }
}
