/*
 * Thread factory for executors such as the naming notify pool.
 */
package com.weibo.vintage.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 创建以prefix加序号命名的守护线程
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;

    private final AtomicInteger number = new AtomicInteger(0);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Numbering starts at 1 and the AtomicInteger keeps names unique across concurrent calls;
        // for example, prefix "pool" gives "pool1", then "pool2".
        Thread thread = new Thread(runnable, prefix + number.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
