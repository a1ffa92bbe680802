/*
 * Formats and parses dates under the Chinese locale, with a new SimpleDateFormat per call.
 * TimeToDate throws ParseException on text that does not match the pattern.
 */
package com.dravevel.resource.investigation.verification.view

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {
    fun getYearMonthDay(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.CHINA).format(date)

    fun TimeToDate(time: String, pattern: String): Date = SimpleDateFormat(pattern, Locale.CHINA).parse(time)!!
}
