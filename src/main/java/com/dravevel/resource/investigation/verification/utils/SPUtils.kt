package com.dravevel.resource.investigation.verification.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * String settings kept in SharedPreferences, so they last across restarts. An unset key reads as "".
 */
class SPUtils private constructor(private val sp: SharedPreferences) {

    fun getString(key: String): String = sp.getString(key, "") ?: ""

    // A null value removes the key, so it reads back as "".
    fun put(key: String, value: String?) {
        sp.edit().putString(key, value).apply()
    }

    companion object {
        private lateinit var instance: SPUtils

        fun init(context: Context) {
            instance = SPUtils(context.getSharedPreferences("verification", Context.MODE_PRIVATE))
        }

        fun getInstance(): SPUtils = instance
    }
}
