package com.dravevel.resource.investigation.verification.bean

/**
 * The login answer's data; exp is "yyyy-MM-dd HH:mm:ss".
 */
data class TokenBean(
        var accessToken: Token,
        var refreshToken: Token
) {
    data class Token(var token: String?, var exp: String?)
}
