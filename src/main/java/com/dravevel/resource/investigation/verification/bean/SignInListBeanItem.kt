/*
 * Holds one sign-in record, with every value kept as text.
 */
package com.dravevel.resource.investigation.verification.bean

/**
 * Every field is nullable and has no default, so callers must pass all six.
 */
data class SignInListBeanItem(
        // 核销人
        var writeOffUser: String?,
        // 签到时间
        var siginTime: String?,
        // 培训名称
        var artTrainingName: String?,
        // 参会人
        var name: String?,
        // 签到日期
        var siginDate: String?,
        var endPoint: String?
)
