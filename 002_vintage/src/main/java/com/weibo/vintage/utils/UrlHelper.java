/*
 * Checks that an address is a usable http or https URL before the client relies on it.
 */
package com.weibo.vintage.utils;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

public class UrlHelper {

    /**
     * 不是带主机名的http(s)地址时抛出参数错误
     */
    public static void validatUrl(String url) {
        try {
            URL parsed = new URL(url);
            if (("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                    && StringUtils.isNotBlank(parsed.getHost())) {
                return;
            }
        } catch (MalformedURLException e) {
            // A malformed string is logged and then falls through to the same parameter error as a
            // wrong scheme.
            VintageLogger.warn("url is malformed, url=" + url, e);
        }
        throw new VintageException(ExcepFactor.E_PARAM_INVALID_ERROR, url);
    }
}
