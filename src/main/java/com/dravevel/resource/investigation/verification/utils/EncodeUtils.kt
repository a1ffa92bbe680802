/*
 * Encodes bytes as Base64, with NO_WRAP keeping the result on one line.
 */
package com.dravevel.resource.investigation.verification.utils

import android.util.Base64

object EncodeUtils {
    fun base64Encode2String(input: ByteArray): String = Base64.encodeToString(input, Base64.NO_WRAP)
}
