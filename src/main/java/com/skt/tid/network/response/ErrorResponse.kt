/*
 * Models an SDK or server error as a code string and a message, with the Code enum listing the
 * known codes. Instances come from Gson parsing (detail_code, error_description), from a Code,
 * from another ErrorResponse or from a map keyed "error" and "error_description". toMap turns an
 * instance back into such a map. Checks such as isOk and isInvalidToken compare the stored string
 * against a Code's number.
 */
package com.skt.tid.network.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ErrorResponse {
    var headers: Map<String, List<String>>? = null

    /**
     * Codes without an explicit message get getDefaultMessage(code), so ERROR_INTERNAL gives "T아이디
     * 이용 오류가 발생했습니다. (1008)".
     */
    enum class Code(
        val code: Int,
        val message: String = getDefaultMessage(code)
    ) {
        OK(0, "SUCCESS"),
        NO_CLIENT_ID(1001),
        ERROR_NOT_INITIALIZED(1002),
        HTTP_IO_EXCEPTION(1003, "네트워크 상태 확인이 필요합니다. (1003)"),
        ERROR_PREVIOUS(1005, "이전 요청을 수행 중입니다. 잠시 후 다시 시도해 주십시오. (1005)"),
        ERROR_INTERNAL(1008),
        ERROR_ENCRYPT(1101),
        ERROR_DECRYPT(1102),
        NO_TOKEN(1201, "Token이 존재하지 않음"),
        ERROR_JSON_FORMAT(1301),
        ERROR_EMPTY_RESULT(1302),
        ERROR_INVALID_RESULT(1303),
        ERROR_INVALID_LOGIN_URL(1304),
        ERROR_LOAD_CUSTOM_TAB(1305),
        ERROR_WEBVIEW_NOT_AVAILABLE(1306),
        ERROR_INVALID_PATH(1205),
        USER_CANCEL(1500, "사용자에 의해 취소되었습니다."),
        APP_TO_APP_LOGIN_CANCEL(1501, "App to App 로그인 승인 요청이 취소되었습니다."),
        ERROR_THIRD_PARTY(1600, "Third Party 오류"),
        TOKEN_RESTORE_SUCCESS(1700),
        TOKEN_RESTORE_FAILURE(1701),
        INVALID_ACCESS_TOKEN(4014),
        INVALID_TOKEN(4015),
        OTHER_TID_LOGIN(8091, "다른 T 아이디로 로그인"),
        RESET_TID_LOGIN(8092, "ID/PW 로그인"),
        NO_TID_AUTHENTICATOR(10000, "TID Authenticator 정보가 없습니다."),
        NOT_INSTALLED_AUTHENTICATOR(11000, "Authenticator가 설치되어 있지 않습니다."),
        NOT_FOUNDED_AUTHENTICATOR(11001, "Authenticator를 찾지 못 했습니다."),
        NOT_FOUND_SCHEME(11002, "scheme를 실행할 수 없습니다."),
        WEB_OPEN_ERROR(11003, "외부 브라우저를 열 수 없습니다. "),
        ERROR_REQUEST_DATA(12000, "요청 DATA 오류입니다."),
        EMPTY_RESULT(15000, "응답 결과값이 없습니다"),
        UNKNOWN_RESULT(16000, "처리 불가능한 JavaScriptInterface 입니다."),
        UNKNOWN_ERROR(99999, "알 수 없는 에러입니다.");

        /**
         * Compares as strings, so "1008" matches ERROR_INTERNAL, while null or "01008" never
         * match.
         */
        fun equalsCode(code: String?): Boolean {
            return code == this.code.toString()
        }

        fun getErrorResponse(): ErrorResponse {
            return ErrorResponse(this)
        }

        fun toMap(): Map<String, String> {
            return mapOf(KEY_ERROR to "$code", KEY_ERROR_DESCRIPTION to message)
        }
    }

    @SerializedName("detail_code")
    @Expose
    var errorCode: String? = null

    @SerializedName("error_description")
    @Expose
    var errorMessage: String? = null

    constructor()
    constructor(error: Code) {
        errorCode = error.code.toString()
        errorMessage = error.message
    }

    /**
     * Appends the extra text in parentheses: USER_CANCEL with "timeout" gives its message plus "
     * (timeout)"; null keeps the plain Code message.
     */
    constructor(error: Code, errorMessage: String?) {
        errorCode = error.code.toString()
        this.errorMessage = if (errorMessage == null) {
            error.message
        } else {
            error.message + " (" + errorMessage + ")"
        }
    }

    constructor(errorCode: String?, errorMessage: String?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    constructor(error: ErrorResponse) {
        errorCode = error.errorCode
        errorMessage = error.errorMessage
    }

    /**
     * A null map leaves both fields null, and a missing key leaves its field null too.
     */
    constructor(map: HashMap<String, String>?) {
        map?.apply {
            errorCode = get(KEY_ERROR)
            errorMessage = get(KEY_ERROR_DESCRIPTION)
        }
    }

    /**
     * Treats both INVALID_TOKEN (4015) and NO_TOKEN (1201) as an invalid token.
     */
    fun isInvalidToken(): Boolean {
        return Code.INVALID_TOKEN.equalsCode(errorCode) || Code.NO_TOKEN.equalsCode(errorCode)
    }

    fun isOk(): Boolean {
        return Code.OK.equalsCode(errorCode)
    }

    /**
     * With no errorCode, the default Code's map is returned; otherwise a null errorMessage becomes
     * the string "null" in the map.
     */
    fun toMap(defaultError: Code): Map<String, String> {
        return errorCode
            ?.let { mapOf(KEY_ERROR to it, KEY_ERROR_DESCRIPTION to errorMessage.toString()) }
            ?: defaultError.toMap()
    }

    override fun toString(): String {
        return "errorCode:$errorCode, errorMessage:$errorMessage"
    }

    companion object {
        /**
         * Both toMap methods and the map constructor use these keys, so a map produced here can be
         * read back.
         */
        private const val KEY_ERROR = "error"
        private const val KEY_ERROR_DESCRIPTION = "error_description"
        /**
         * Does the same check as isOk but on an AuthResult, and returns false when it has no error
         * response.
         */
        fun OK(authResult: AuthResult): Boolean {
            return Code.OK.equalsCode(authResult.errorResponse?.errorCode)
        }

        fun getDefaultMessage(code: Int): String {
            return "T아이디 이용 오류가 발생했습니다. ($code)"
        }
    }
}
