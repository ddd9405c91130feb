/*
 * Maps a fixed set of HTTP status numbers to constants. toString yields the number, not the
 * constant name, and parser matches incoming text against that number.
 */
package com.weibo.vintage.model;

/**
 * Description : http 返回码
 * 
 */
public enum HttpStatusCode {
    OK(200), BAD_REQUEST(400), UNAUTHORIZED(401), INTERNAL_SERVER_ERROR(500), SERVICE_UNAVAILABLE(503), NOT_MODIFIED(304);

    private int code;

    /**
     * 根据statuscode
     * 
     * @param code
     */
    private HttpStatusCode(int code) {
        this.code = code;
    }

    /**
     * 获取code码
     * 
     * @return
     */
    public int getCode() {
        return code;
    }

    /**
     * 是否为OK的结果
     * 
     * @return
     */
    public boolean isOk() {
        // Compares the numeric code, so only OK itself is true.
        return code == OK.getCode();
    }

    /**
     * 根据传输过来的statuscode,生产HttpStatusCode响应对象
     * 
     * @param code
     * @return
     */
    public static HttpStatusCode parser(String code) {
        // Matches on the numeric text: "400" gives BAD_REQUEST. Any unmatched text, including
        // "200", "404" or null, falls through to OK.
        if (codeEquals(BAD_REQUEST, code)) {
            return BAD_REQUEST;
        }
        if (codeEquals(NOT_MODIFIED, code)) {
            return NOT_MODIFIED;
        }
        if (codeEquals(UNAUTHORIZED, code)) {
            return UNAUTHORIZED;
        }
        if (codeEquals(INTERNAL_SERVER_ERROR, code)) {
            return INTERNAL_SERVER_ERROR;
        }
        if (codeEquals(SERVICE_UNAVAILABLE, code)) {
            return SERVICE_UNAVAILABLE;
        }

        return OK;
    }

    /**
     * 判断code与statusCode.toString()相同
     * 
     * @param statusCode
     * @param code
     * @return
     */
    private static boolean codeEquals(HttpStatusCode statusCode, String code) {
        // Uses the overridden toString, so code must be digits such as "503", not a name like
        // "SERVICE_UNAVAILABLE".
        return statusCode.toString().equals(code);
    }

    /**
     * 转换成String格式
     * 
     * @return
     */
    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
