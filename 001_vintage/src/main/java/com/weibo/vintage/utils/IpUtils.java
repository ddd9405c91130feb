/*
 * Validates IPv4 text and port numbers.
 */
package com.weibo.vintage.utils;

import java.util.regex.Pattern;

public class IpUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");

    /**
     * 只接受点分十进制的IPV4地址
     */
    public static boolean isValidIP(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * 0到65535；0表示没有端口
     */
    public static boolean isValidPort(int port) {
        return port >= 0 && port <= 65535;
    }
}
