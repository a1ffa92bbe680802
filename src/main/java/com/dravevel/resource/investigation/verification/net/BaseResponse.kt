package com.dravevel.resource.investigation.verification.net

/**
 * Server answer: code 0 is success; data holds a single object, datas one page of a list.
 */
data class BaseResponse<T>(
        var code: Int?,
        var message: String?,
        var data: T?,
        var datas: T?
)
