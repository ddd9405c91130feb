package com.weibo.vintage.client;

import static org.junit.Assert.assertTrue;

import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.service.StatefulService;
import com.weibo.vintage.stubs.NamingConfigServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the stand-in naming/config server in-process on free loopback ports, keeps snapshots in a
 * temp folder, and closes what a test started.
 */
public abstract class StandInServerTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<NamingConfigServer> servers = new ArrayList<NamingConfigServer>();

    private final List<StatefulService> clients = new ArrayList<StatefulService>();

    protected NamingConfigServer startServer(long heartbeatTimeoutMillis) throws IOException {
        // Port 0 is passed so a free port is used; url reads the actual port back through getPort.
        NamingConfigServer server = new NamingConfigServer(0, heartbeatTimeoutMillis);
        server.start();
        servers.add(server);
        return server;
    }

    protected static String url(NamingConfigServer server, String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    protected VintageConfig config(NamingConfigServer server, String path, String serviceId) {
        VintageConfig config = new VintageConfig();
        config.setServiceId(serviceId);
        config.setPullServerAddress(url(server, path));
        // All clients of a test share the rule's temp folder, so snapshots written by one client
        // are visible to another.
        config.setSnapshotDir(folder.getRoot().getPath());
        // A 100 ms heartbeat interval keeps polling tests quick, since NamingServerProxy polls
        // signs at this interval.
        config.setHeartbeatInterval(100);
        return config;
    }

    protected <T extends StatefulService> T start(T client) {
        // The start result is asserted so a test fails at once if a client cannot start, and only
        // started clients are recorded for closing.
        assertTrue(client.start());
        clients.add(client);
        return client;
    }

    @After
    public void closeAll() {
        // Clients are closed first, then servers stopped; a server a test already stopped is
        // stopped again here.
        for (StatefulService client : clients) {
            client.close();
        }
        for (NamingConfigServer server : servers) {
            server.stop();
        }
    }

    protected static NamingServiceNode node(int port) {
        return NamingServiceNode.parser("127.0.0.1:" + port);
    }

    protected static Set<NamingServiceNode> nodes(int... ports) {
        Set<NamingServiceNode> nodes = new HashSet<NamingServiceNode>();
        for (int port : ports) {
            nodes.add(node(port));
        }
        return nodes;
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A condition gets 15 seconds, rechecked every 50 ms; an exception from the condition
        // fails the test at once.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
