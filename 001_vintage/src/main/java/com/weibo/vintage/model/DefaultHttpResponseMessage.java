/*
 * Response message whose status code starts as OK until setStatusCode replaces it.
 */
package com.weibo.vintage.model;

/**
 * 默认响应信息
 * 
 * 
 */
public class DefaultHttpResponseMessage extends DefaultHttpMessage implements HttpResponseMessage {

    private HttpStatusCode code = HttpStatusCode.OK;

    public HttpStatusCode getStatusCode() {
        return code;
    }

    public void setStatusCode(HttpStatusCode code) {
        this.code = code;

    }

}
