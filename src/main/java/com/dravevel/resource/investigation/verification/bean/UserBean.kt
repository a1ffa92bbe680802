/*
 * Holds a user's department, name, phone and venue id.
 */
package com.dravevel.resource.investigation.verification.bean

/**
 * Only venueId is numeric, and any field may be null.
 */
data class UserBean(
        // 用户部门
        var userDep: String?,
        // 用户名
        var userName: String?,
        // 用户联系方式
        var userPhone: String?,
        // 场馆id
        var venueId: Int?
)
