/*
 * Runs a task repeatedly until one call returns normally.
 */
package com.weibo.vintage.utils;

import java.util.concurrent.Callable;

public class RetryStrategy {

    /**
     * 最多调用times次，直到一次正常返回；两次调用之间休眠intervalMillis，全部失败时抛出最后一次的异常
     */
    public static <T> T retryUntilSuccess(Callable<T> callable, int times, long intervalMillis) throws Exception {
        Exception last = null;
        for (int i = 0; i < times; i++) {
            // Sleeps only between attempts, so times 3 with 100 ms gives at most three calls and
            // two sleeps. An interrupt during a sleep ends the retries with InterruptedException.
            if (i > 0 && intervalMillis > 0) {
                Thread.sleep(intervalMillis);
            }
            try {
                return callable.call();
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }
}
