/*
 * Holds one meeting-room booking and its write-off, all as text.
 */
package com.dravevel.resource.investigation.verification.bean

/**
 * The appointment and the write-off each keep date and time as separate strings, and all seven
 * fields are nullable.
 */
data class VerifyListBeanItem(
        // 预约日期
        var appointmentDate: String?,
        // 预约时间
        var appointmentTime: String?,
        var endPoint: String?,
        // 会议室名称
        var roomName: String?,
        // 核销日期
        var writeOffDate: String?,
        // 核销时间
        var writeOffTime: String?,
        // 核销人
        var writeOffUser: String?
)
