/*
 * Each start request spawns its own plain thread. That thread downloads the package, exposes it
 * through FileProvider and opens it with an install intent. The thread then stops only its own
 * start ID. Every failure is only logged, so the caller never hears whether the update was
 * installed.
 */
package com.dravevel.resource.investigation.verification.net

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.FileProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads the package at "updatepath" into the app's storage, hands it to the system installer
 * and stops.
 */
class UpdateService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras become empty strings. An empty app name saves the file as ".apk". An
        // empty path makes Request.Builder.url throw inside the thread, where the catch logs it.
        val appName = intent?.getStringExtra("app_name") ?: ""
        val updatePath = intent?.getStringExtra("updatepath") ?: ""
        Thread {
            try {
                val file = File(getExternalFilesDir(null), "$appName.apk")
                // execute blocks until the answer arrives, which is why the work runs on its own
                // thread instead of the main one.
                val response = OkHttpClient().newCall(Request.Builder().url(updatePath).build()).execute()
                if (!response.isSuccessful) throw IOException("下载失败 ${response.code()}")
                response.body()!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                // The authority is the package name plus ".fileprovider". If no provider with that
                // authority covers the file, getUriForFile throws and the catch logs it.
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: Exception) {
                Log.e("UpdateService", e.toString())
            }
            // This runs after both success and failure. stopSelf(startId) ignores an ID older than
            // the newest start, so an earlier thread finishing does not stop a later download.
            stopSelf(startId)
        }.start()
        // The service is not sticky. If the process dies mid-download, the system does not restart
        // it and the download is lost.
        return START_NOT_STICKY
    }
}
