/*
 * Routes all of the library's log calls to one slf4j logger with a fixed name, so logging
 * configuration targets that name rather than class names.
 */
package com.weibo.vintage.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's log, written through slf4j.
 */
public class VintageLogger {

    private static final Logger logger = LoggerFactory.getLogger("vintage");

    public static void debug(CharSequence msg) {
        // String.valueOf turns a null message into the text "null" and lets any CharSequence, such
        // as a StringBuilder, be passed.
        logger.debug(String.valueOf(msg));
    }

    public static void info(CharSequence msg) {
        logger.info(String.valueOf(msg));
    }

    public static void warn(CharSequence msg) {
        logger.warn(String.valueOf(msg));
    }

    public static void warn(CharSequence msg, Throwable e) {
        logger.warn(String.valueOf(msg), e);
    }

    public static void error(CharSequence msg) {
        logger.error(String.valueOf(msg));
    }

    public static void error(CharSequence msg, Throwable e) {
        logger.error(String.valueOf(msg), e);
    }
}
