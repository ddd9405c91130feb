/*
 * Holds an HTTP message in memory: a protocol version that defaults to HTTP/1.1, a string body,
 * and headers kept in one case-insensitive sorted map from name to a list of values. addHeader
 * appends to a name's list, setHeader replaces the list with a single value, and removeHeader
 * drops the whole list and returns it.
 */
package com.weibo.vintage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.httpclient.HttpVersion;

/**
 * 默认的http消息：头信息按名称保存（不区分大小写），一个名称可有多个值
 */
public class DefaultHttpMessage implements HttpMessage {

    /**
     * Because the comparator ignores case, "Accept" and "accept" share one entry. Lists are
     * created only by addHeader, which puts a value in at once, so each stored list starts
     * non-empty.
     */
    private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    private HttpVersion version = HttpVersion.HTTP_1_1;

    private String content;

    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    public List<String> getHeaders(String name) {
        List<String> values = headers.get(name);
        // The stored list itself is returned, so changes to it change the message; an unknown name
        // gets a fresh empty list that is not stored.
        return values == null ? new ArrayList<String>() : values;
    }

    public Set<Map.Entry<String, List<String>>> getHeaders() {
        return headers.entrySet();
    }

    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    public Set<String> getHeaderNames() {
        return headers.keySet();
    }

    public HttpVersion getProtocolVersion() {
        return version;
    }

    public void setProtocolVersion(HttpVersion version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            headers.put(name, values);
        }
        values.add(value);
    }

    public void setHeader(String name, String value) {
        removeHeader(name);
        addHeader(name, value);
    }

    public List<String> removeHeader(String name) {
        return headers.remove(name);
    }

    public void clearHeaders() {
        headers.clear();
    }
}
