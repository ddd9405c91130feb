package com.weibo.vintage.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpVersion;

/**
 * http消息的抽象接口
 * 
 * 
 */
public interface HttpMessage {

    /**
     * 获取头信息
     * 
     * @param name
     * @return
     */
    public String getHeader(String name);

    /**
     * 获取多重头信息
     * 
     * @param name
     * @return
     */
    public List<String> getHeaders(String name);

    /**
     * 获取是有头部内容
     * 
     * @return
     */
    public Set<Map.Entry<String, List<String>>> getHeaders();

    /**
     * 是否包含头信息
     * 
     * @param name
     * @return
     */
    public boolean containsHeader(String name);

    /**
     * 获取所有头信息名称集合
     * 
     * @return
     */
    public Set<String> getHeaderNames();

    /**
     * 获取协议版本
     * 
     * @return
     */
    public HttpVersion getProtocolVersion();

    /**
     * 设置协议版本
     * 
     * @param version
     */
    public void setProtocolVersion(HttpVersion version);

    /**
     * 获取内容
     * 
     * @return
     */
    public String getContent();

    /**
     * 设置内容
     * 
     * @param content
     */
    public void setContent(String content);

    /**
     * 添加一个头信息
     * 
     * @param name
     * @param value
     */
    public void addHeader(String name, String value);

    /**
     * 设置头信息
     * 
     * @param name
     * @param value
     */
    public void setHeader(String name, String value);

    /**
     * 移除一个头信息
     * 
     * @param name
     */
    public List<String> removeHeader(String name);

    /**
     * 清除所有头信息
     */
    public void clearHeaders();

}
