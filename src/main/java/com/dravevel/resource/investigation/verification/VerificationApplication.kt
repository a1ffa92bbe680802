package com.dravevel.resource.investigation.verification

import android.app.Application
import com.dravevel.resource.investigation.verification.utils.SPUtils

/**
 * Hands the application context to SPUtils before any screen reads the stored login.
 */
class VerificationApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SPUtils.init(this)
    }
}
