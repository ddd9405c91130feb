/*
 * Small helpers shared across the library: endpoint text, parameter checks, and checking server
 * response packets and converting them into exceptions.
 */
package com.weibo.vintage.utils;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.model.ResponsePacket;

import org.apache.commons.lang.StringUtils;

public class VintageUtils {

    /**
     * 格式：host:port
     */
    public static String addressToString(String host, int port) {
        return host + ":" + port;
    }

    /**
     * 空白的值抛出参数错误，message说明是哪个参数
     */
    public static void isBlank(String value, String message) {
        if (StringUtils.isBlank(value)) {
            // The exception message is the factor text followed by the given message in brackets,
            // e.g. "10001 parameter is invalid [service id]".
            throw new VintageException(ExcepFactor.E_PARAM_INVALID_ERROR, message);
        }
    }

    /**
     * 响应不为空且状态为OK时返回true，否则记录动作与响应并返回false
     */
    public static boolean validateResponse(ResponsePacket packet, String action) {
        if (packet != null && packet.getStatusCode().isOk()) {
            return true;
        }
        VintageLogger.error("vintage " + action + " failed, response=" + packet);
        return false;
    }

    /**
     * 由服务端报告失败的响应生成异常，带上响应码与响应内容
     */
    public static VintageException buildException(ResponsePacket packet) {
        // Prefers the text body and falls back to the JSON body. The packet must be non-null
        // because it is dereferenced here.
        Object body = packet.getBody() != null ? packet.getBody() : packet.getJsonNodeBody();
        return new VintageException(ExcepFactor.E_DEFAULT, packet.getCode(), body);
    }
}
