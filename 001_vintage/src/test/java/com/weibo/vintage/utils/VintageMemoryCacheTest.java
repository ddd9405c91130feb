/*
 * Checks that VintageMemoryCache returns a stored value, gives null for a value stored under a
 * blank key, and gives null for the first value once the wait has passed.
 */
package com.weibo.vintage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VintageMemoryCacheTest {

    @Test
    public void valueExpiresAndBlankKeyIsDropped() throws Exception {
        VintageMemoryCache<String> cache = new VintageMemoryCache<String>(200);
        cache.set("k", "v");
        cache.set(" ", "blank");
        assertEquals("v", cache.get("k"));
        assertNull(cache.get(" "));

        // The 300 ms wait is longer than the 200 given to the constructor, and the test then
        // expects "k" to read back null.
        Thread.sleep(300);
        assertNull(cache.get("k"));
    }
}
