/*
 * Login kinds with the strings they are saved under. getType maps a saved string back to its kind.
 */
package com.skt.tid.constants

/**
 * How the user is logged in, as stored by PreferenceUtil.setLoginState. LOGOUT and UNKNOWN are no
 * login.
 */
enum class LoginType(val type: String) {
    TID_BIZ("tid_biz"),
    APP_TO_APP_LOGIN("app_to_app"),
    ID_PWD_LOGIN("id_pwd"),
    UNKNOWN("unknown"),
    LOGOUT("logout");

    fun isLogin(): Boolean = this != LOGOUT && this != UNKNOWN

    companion object {
        /**
         * For example, "id_pwd" gives ID_PWD_LOGIN, while null or "x" gives UNKNOWN, for which
         * isLogin is false.
         */
        fun getType(type: String?): LoginType = values().firstOrNull { it.type == type } ?: UNKNOWN
    }
}
