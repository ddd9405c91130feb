/*
 * Process-wide named on/off switches held in a static concurrent map.
 */
package com.weibo.vintage.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内的功能开关；从未设置的开关视为打开
 */
public class SwitcherUtils {

    private static final Map<String, Boolean> switchers = new ConcurrentHashMap<String, Boolean>();

    public static void initSwitcher(String name, boolean open) {
        switchers.put(name, open);
    }

    public static boolean switcherIsOpen(String name) {
        // A switch never set (null) or set to true reads as open; only an explicit false closes
        // it.
        return !Boolean.FALSE.equals(switchers.get(name));
    }
}
