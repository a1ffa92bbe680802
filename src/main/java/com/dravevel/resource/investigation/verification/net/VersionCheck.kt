/*
 * Fetches the update server's JSON on an OkHttp thread and compares its versionCode with the
 * installed one. Only a newer version hops to the UI thread, where the callback and a storage
 * permission request run. The address passes through RobustRepository.address, so the server
 * property redirects this call too. Failures are only logged, so the caller hears nothing when the
 * check fails.
 */
package com.dravevel.resource.investigation.verification.net

import android.Manifest
import android.app.Activity
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.pm.PackageInfoCompat
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Asks the update server for its newest version. A newer one than the installed versionCode hands
 * its download address to the callback and asks for storage with request code 1003.
 */
object VersionCheck {
    interface onDownUrlGet {
        fun onGet(downurl: String)
    }

    /**
     * The callback runs before the permission request, and both run on the main thread.
     */
    fun checkUpdate(activity: Activity, url: String, appId: String, callback: onDownUrlGet) {
        // HttpUrl.get throws on a malformed address, and it does so on the calling thread before
        // anything is queued.
        val httpUrl = HttpUrl.get(RobustRepository.address(url)).newBuilder().addQueryParameter("appId", appId).build()
        OkHttpClient().newCall(Request.Builder().url(httpUrl).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("VersionCheck", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body must be a JSON object with a numeric versionCode and a string
                    // downurl. A missing key throws JSONException, which is caught and logged
                    // below.
                    val jo = JSONObject(response.body()!!.string())
                    val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    // For example, server 5 against installed 4 reports the address, while 4
                    // against 4 does nothing. getLongVersionCode also includes the major version
                    // bits.
                    if (jo.getLong("versionCode") > PackageInfoCompat.getLongVersionCode(info)) {
                        val downurl = jo.getString("downurl")
                        // onResponse runs on an OkHttp thread, so both UI steps are posted to the
                        // main thread.
                        activity.runOnUiThread {
                            callback.onGet(downurl)
                            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1003)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("VersionCheck", e.toString())
                }
            }
        })
    }
}
