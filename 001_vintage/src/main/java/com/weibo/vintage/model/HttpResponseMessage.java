package com.weibo.vintage.model;

/**
 * 网络响应信息
 * 
 * 
 */
public interface HttpResponseMessage extends HttpMessage {

    /**
     * 获取statuscode
     * 
     * @return
     */
    public HttpStatusCode getStatusCode();

    /**
     * 设置statuscode
     * 
     * @param code
     */
    public void setStatusCode(HttpStatusCode code);
}
