/*
 * Wraps a commons-httpclient HttpClient on a multi-threaded connection manager whose per-host
 * limit and connect and read timeouts come from the constructor. Every GET and POST goes through
 * execute, which runs the request, decompresses a gzip-encoded body, reads it into memory in
 * 4096-byte chunks while enforcing packetMaxSize, and releases the connection afterwards. getAsync
 * and postAsync run synchronously on the calling thread, like post.
 */
package com.weibo.vintage.utils;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * http客户端：返回响应体的UTF-8文本，不论http状态（由响应包中的code说明结果）；
 * 响应体超过packetMaxSize时拒绝，连不上服务端时抛出E_SERVICE_UNAVAILABLE
 */
public class ApacheHttpClient {

    private final HttpClient httpClient;

    private final int packetMaxSize;

    public ApacheHttpClient(int maxConnectionPerHost, int connectionTimeout, int socketTimeout, int packetMaxSize) {
        // One manager serves all requests, and maxConnectionPerHost bounds the concurrent requests
        // to a single server.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = connectionManager.getParams();
        params.setDefaultMaxConnectionsPerHost(maxConnectionPerHost);
        params.setConnectionTimeout(connectionTimeout);
        // This socket timeout applies to every request unless getAsync(url, timeoutMillis) sets
        // its own on the method.
        params.setSoTimeout(socketTimeout);
        this.httpClient = new HttpClient(connectionManager);
        this.packetMaxSize = packetMaxSize;
    }

    public String getAsync(String url) {
        return getAsync(url, false);
    }

    /**
     * acceptGzip为true时请求gzip压缩的响应，并解压
     */
    public String getAsync(String url, boolean acceptGzip) {
        GetMethod method = new GetMethod(url);
        if (acceptGzip) {
            method.setRequestHeader(VintageConstants.ACCEPT_ENCODING, VintageConstants.GZIP_ENCODING);
        }
        return execute(url, method);
    }

    /**
     * 最多等待timeoutMillis毫秒的响应
     */
    public String getAsync(String url, long timeoutMillis) {
        GetMethod method = new GetMethod(url);
        // Overrides the read timeout for this request only; the connect timeout stays as
        // configured.
        method.getParams().setSoTimeout((int) timeoutMillis);
        return execute(url, method);
    }

    /**
     * 以表单提交参数；值为null的参数不提交
     */
    public String post(String url, Map<String, String> params) {
        PostMethod method = new PostMethod(url);
        // Form values are encoded with VintageConstants.ENCODE, the same charset execute uses to
        // decode responses.
        method.getParams().setContentCharset(VintageConstants.ENCODE);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                method.addParameter(param.getKey(), param.getValue());
            }
        }
        return execute(url, method);
    }

    public String postAsync(String url, Map<String, String> params) {
        return post(url, params);
    }

    private String execute(String url, HttpMethodBase method) {
        try {
            httpClient.executeMethod(method);
            InputStream body = method.getResponseBodyAsStream();
            // A response without a body gives the empty string, not null.
            if (body == null) {
                return "";
            }
            Header encoding = method.getResponseHeader(VintageConstants.CONTENT_ENCODING);
            // The response header decides, not the request flag, so a gzip body is decoded even
            // when the caller did not ask for one, and an uncompressed reply to a gzip request is
            // read as it is.
            if (encoding != null && encoding.getValue().contains("gzip")) {
                body = new GZIPInputStream(body);
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count = body.read(buffer); count != -1; count = body.read(buffer)) {
                content.write(buffer, 0, count);
                // The check runs after each chunk: with packetMaxSize 10000 and full reads the
                // totals are 4096, 8192 and 12288, so the third read fails; a body of exactly
                // packetMaxSize bytes passes.
                if (content.size() > packetMaxSize) {
                    // This exception is not an IOException, so it is not caught below and keeps
                    // E_DEFAULT instead of becoming E_SERVICE_UNAVAILABLE.
                    throw new VintageException(ExcepFactor.E_DEFAULT, "response is larger than " + packetMaxSize + " bytes", url);
                }
            }
            return content.toString(VintageConstants.ENCODE);
        } catch (IOException e) {
            // Connection failures, timeouts and gzip decoding errors are IOExceptions and all
            // surface as E_SERVICE_UNAVAILABLE carrying the URL.
            throw new VintageException(ExcepFactor.E_SERVICE_UNAVAILABLE, url, e.getMessage());
        } finally {
            // Releasing in finally returns the connection to the pool on every path, including the
            // size-limit exception; otherwise the per-host limit would soon be used up.
            method.releaseConnection();
        }
    }
}
