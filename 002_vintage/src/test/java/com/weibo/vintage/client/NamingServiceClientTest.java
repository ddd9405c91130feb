package com.weibo.vintage.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.failover.NodeExciseStrategy;
import com.weibo.vintage.listener.NamingServiceChangeListener;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.stubs.NamingConfigServer;
import com.weibo.vintage.utils.SwitcherUtils;
import com.weibo.vintage.utils.VintageConstants;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.junit.Test;

public class NamingServiceClientTest extends StandInServerTestBase {

    private static final String NAMING = "/naming/service";

    @Test
    public void registeredNodesAreLookedUpAndChangesHeard() throws Exception {
        NamingConfigServer server = startServer(VintageConstants.NAMING_SERVER_HEARTBEAT_INTERVAL);
        final NamingServiceClient client = start(new NamingServiceClient(config(server, NAMING, "svc")));
        assertTrue(client.register("cl", node(9001)));
        assertTrue(client.register("cl", node(9002)));
        assertEquals(nodes(9001, 9002), client.lookup("cl"));

        final List<Set<NamingServiceNode>> heard = new CopyOnWriteArrayList<Set<NamingServiceNode>>();
        NamingServiceChangeListener listener = new NamingServiceChangeListener() {
            public void handleNodeChange(String service, String cluster, Set<NamingServiceNode> nodes, NotifyAction action) {
                heard.add(nodes);
            }

            public Executor getExecutor() {
                return null;
            }
        };
        client.subscribeNodeChanges("cl", listener);
        assertTrue(client.unregister("cl", node(9001)));
        // The notification comes from the polling thread, so both the lookup and the listener
        // count are polled until they match.
        waitFor(() -> client.lookup("cl").equals(nodes(9002)));
        waitFor(() -> heard.size() == 1);
        // Exactly one notification arrives for the one change, carrying the set left after 9001
        // was unregistered.
        assertEquals(nodes(9002), heard.get(0));

        client.unsubscribeNodeChanges("cl", listener);
        assertTrue(client.register("cl", node(9003)));
        waitFor(() -> client.lookup("cl").equals(nodes(9002, 9003)));
        // 300 ms spans about three 100 ms polling intervals, long enough for a notification to
        // arrive had the listener still been subscribed.
        Thread.sleep(300);
        assertEquals(1, heard.size());

        try {
            // A blank service id is expected to be rejected with a VintageException.
            client.lookup(" ", "cl");
            fail();
        } catch (VintageException expected) {
        }
    }

    @Test
    public void extClientRegistersOneNodeOnEveryServer() throws Exception {
        NamingConfigServer first = startServer(VintageConstants.NAMING_SERVER_HEARTBEAT_INTERVAL);
        NamingConfigServer second = startServer(VintageConstants.NAMING_SERVER_HEARTBEAT_INTERVAL);
        // The ext client takes a list of server URLs in addition to its config.
        NamingServiceExtClient ext = start(new NamingServiceExtClient(config(first, NAMING, "svc"),
                Arrays.asList(url(first, NAMING), url(second, NAMING))));

        // Each service is then checked on one server: svc-a on the first, svc-b on the second.
        assertTrue(ext.register(Arrays.asList("svc-a", "svc-b"), "cl", node(9001)));
        assertEquals(nodes(9001), start(new NamingServiceClient(config(first, NAMING, "svc-a"))).lookup("cl"));
        assertEquals(nodes(9001), start(new NamingServiceClient(config(second, NAMING, "svc-b"))).lookup("cl"));
        try {
            // A second register through the same ext client, with another node, is expected to
            // throw a VintageException.
            ext.register(Arrays.asList("svc-a"), "cl", node(9002));
            fail();
        } catch (VintageException expected) {
        }
    }

    @Test
    public void heartbeatsKeepNodesWorkingAndRatioTopsUpFromTheOthers() throws Exception {
        // 3000 is the server's heartbeat timeout in milliseconds, after which a node that sends no
        // heartbeats turns unreachable.
        NamingConfigServer server = startServer(3000);
        final NamingServiceClient alive = start(new NamingServiceClient(config(server, NAMING, "svc")));
        NamingServiceClient silent = start(new NamingServiceClient(config(server, NAMING, "svc")));
        assertTrue(alive.register("cl", node(9001)));
        assertTrue(silent.register("cl", node(9002)));
        assertEquals(nodes(9001, 9002), alive.lookup("cl"));

        // Closing this client stops the heartbeats for 9002.
        silent.close();
        // Sets the heartbeat switch open explicitly; a switch never set already reads as open.
        SwitcherUtils.initSwitcher("feature.configserver.heartbeat", true);
        // 9002 turns unreachable once the timeout passes, while 9001, registered with it, stays working
        waitFor(() -> alive.lookup("cl").equals(nodes(9001)));

        // With Ratio(100) in place, lookup is expected to return the unreachable 9002 as well as
        // 9001.
        alive.setNodeExciseStrategy(new NodeExciseStrategy.Ratio(100));
        assertEquals(nodes(9001, 9002), alive.lookup("cl"));
    }
}
