/*
 * Holds shared string keys, a page size and a date pattern in one object, so other code reads them
 * as compile-time constants instead of repeating literals.
 */
package com.dravevel.resource.investigation.verification.view

object ProviderCommon {

    const val CULTURE_CIVILIZATION = "cultureCivilization"
    const val VIRTUAL_ONLINE = "virtualOnline"
    const val TRAIN_ONLINE = "trainOnline"
    const val VENUE_BOOKING = "venueBooking"
    const val TICKET_ONLINE = "ticketOnline"
    const val TICKET_GDS = "ticketGds"
    const val VENUE_CIVILIZATION = "venueCivilization"

    /**用户基本信息*/
    const val PAGE_SIZE = 10//分页参数

    const val TOKEN = "TOKEN"//用户信息上携带的token
    const val USERID = "USERID"//用户id
    const val USERNAME = "USERNAME"//用户名
    const val PHONE = "PHONE"//用户手机号
    const val HEADIMAGE = "HEADIMAGE"//用户头像
    const val PWD = "PWD"//用户密码
    const val ACCOUNT = "ACCOUNT"//账号
    const val ACCOUNT_TYPE = "ACCOUNT_TYPE"//账号类型
    const val LOGIN_NAME = "loginName"
    const val LOGIN_TYPE = "loginType"

    /**
     * This pattern matches the "yyyy-MM-dd" literals the date picker formats with, and the
     * three-part year-month-day split in TimeToCalendar.
     */
    const val DATE_TYPE = "yyyy-MM-dd"

}
