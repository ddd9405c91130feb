/*
 * Exercises StaticsConfigServiceClient against a server started by the base class. One test covers
 * register, lookup, key listing and unregister of config keys. The other checks that group and key
 * listeners are told about a create, a value change and a delete.
 */
package com.weibo.vintage.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.listener.ConfigServiceChangeListener;
import com.weibo.vintage.listener.ConfigServiceKeyChangeListener;
import com.weibo.vintage.model.NodeAction;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.utils.VintageConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StaticsConfigServiceClientTest extends StandInServerTestBase {

    private static final String CONFIG = "/config/service";

    private StaticsConfigServiceClient startClient() throws Exception {
        return start(new StaticsConfigServiceClient(config(startServer(VintageConstants.NAMING_SERVER_HEARTBEAT_INTERVAL), CONFIG, "svc")));
    }

    @Test
    public void keysAreRegisteredLookedUpAndUnregistered() throws Exception {
        StaticsConfigServiceClient client = startClient();
        assertTrue(client.register("group", "plain", "v1"));
        // The value holds a space, a plus sign, non-ASCII letters and a percent sign, each of
        // which URL encoding rewrites, so the lookups below check that it comes back unchanged
        // through encoding and decoding.
        assertTrue(client.register("group", "text", "a b+中文%"));

        Map<String, String> expected = new HashMap<String, String>();
        expected.put("plain", "v1");
        expected.put("text", "a b+中文%");
        assertEquals(expected, client.lookup("group"));
        assertEquals("a b+中文%", client.lookup("group", "text"));
        // Key order from the client is not asserted, so both sides are compared as sets.
        assertEquals(expected.keySet(), new TreeSet<String>(client.getKeyListByGroup("group")));

        assertTrue(client.unregister("group", "plain"));
        assertNull(client.lookup("group", "plain"));
        // A second unregister of the same key must raise VintageException; returning normally
        // reaches fail().
        try {
            client.unregister("group", "plain");
            fail();
        } catch (VintageException expected2) {
        }
    }

    @Test
    public void groupAndKeyListenersHearChanges() throws Exception {
        StaticsConfigServiceClient client = startClient();
        assertTrue(client.register("group", "k1", "v1"));
        // The callbacks arrive asynchronously, since the asserts below wait for them, so both
        // collectors are thread-safe collections that the test can read while events are added.
        final List<Map<?, ?>> groupEvents = new CopyOnWriteArrayList<Map<?, ?>>();
        final BlockingQueue<String> keyEvents = new LinkedBlockingQueue<String>();
        client.subscribeGroupDataChanges("group", new ConfigServiceChangeListener() {
            public void handleDataChange(String group, Object data, NotifyAction action) {
                groupEvents.add((Map<?, ?>) data);
            }

            public Executor getExecutor() {
                return null;
            }
        });
        // The key listener is attached to k2 before k2 exists, so its first event must be the
        // creation.
        client.subscribeKeyChanges("group", "k2", new ConfigServiceKeyChangeListener() {
            public void handleKeyChange(String group, String key, Object value, NotifyAction action, NodeAction nodeAction) {
                keyEvents.add(nodeAction + "=" + value);
            }

            public Executor getExecutor() {
                return null;
            }
        });

        assertTrue(client.register("group", "k2", "v2"));
        // poll gives null after 10 seconds without an event, which fails the equality check
        // instead of blocking the test forever.
        assertEquals("NodeCreated=v2", keyEvents.poll(10, TimeUnit.SECONDS));
        assertTrue(client.register("group", "k2", "v3"));
        assertEquals("NodeValueChanged=v3", keyEvents.poll(10, TimeUnit.SECONDS));
        final Map<String, String> changed = new HashMap<String, String>();
        changed.put("k1", "v1");
        changed.put("k2", "v3");
        // The group listener passes the whole group map, and contains compares maps by equality,
        // so any event equal to {k1=v1, k2=v3} ends the wait whatever its map class.
        waitFor(() -> groupEvents.contains(changed));
        assertTrue(client.unregister("group", "k2"));
        // A deleted key is reported with a null value, which string concatenation renders as
        // "null".
        assertEquals("NodeDeleted=null", keyEvents.poll(10, TimeUnit.SECONDS));
        // Only the latest group event is checked, because earlier group maps stay in the list.
        waitFor(() -> groupEvents.get(groupEvents.size() - 1).equals(Collections.singletonMap("k1", "v1")));
    }
}
