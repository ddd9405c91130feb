/*
 * Enumerates the library's error kinds, each pairing a numeric code from 10000 upward with a fixed
 * message; VintageException takes one of these and uses its text as the start of the exception
 * message.
 */
package com.weibo.vintage.exception;

/**
 * 异常类型，每种类型带有错误码与错误信息
 */
public enum ExcepFactor {
    E_DEFAULT(10000, "vintage internal error"),
    E_PARAM_INVALID_ERROR(10001, "parameter is invalid"),
    E_SERVICE_ID_NOT_EXISTS(10002, "service id does not exist"),
    E_SERVICE_UNAVAILABLE(10003, "service is unavailable"),
    E_NOT_SUPPORT_ACTION(10004, "action is not supported"),
    E_INVALID_NAMING_SERVICE_PRIORITY(10005, "naming service priority is invalid"),
    E_INVALID_NAMING_SERVICE_SMART_ID(10006, "naming service smart id is invalid");

    private final int errorCode;

    private final String errorMsg;

    private ExcepFactor(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        // Gives the text used in exception messages, e.g. "10001 parameter is invalid"; the code
        // is reachable only through this text.
        return errorCode + " " + errorMsg;
    }
}
