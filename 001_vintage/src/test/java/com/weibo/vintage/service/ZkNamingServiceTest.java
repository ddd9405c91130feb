/*
 * Runs producer and consumer naming services as separate clients of one server. The producer
 * registers and unregisters nodes, and the consumer is expected to see each change through lookup
 * and its listener. Changes arrive asynchronously, so later assertions poll against a deadline.
 * The second test expires the producer's session and waits for its node to be created again under
 * a new session.
 */
package com.weibo.vintage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weibo.vintage.listener.NamingServiceChangeListener;
import com.weibo.vintage.model.InstanceType;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.VintageConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Producer and consumer against a real ZooKeeper server started in-process on a free port.
 */
public class ZkNamingServiceTest {

    /**
     * Used as a class rule, so one folder serves the whole class and is deleted after it.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ZooKeeperServer zooKeeper;

    private static ServerCnxnFactory factory;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        File dir = folder.newFolder();
        // The same folder holds snapshots and transaction logs; 2000 ms is the server's tick time.
        zooKeeper = new ZooKeeperServer(dir, dir, 2000);
        // Port 0 lets the system pick a free port, which getLocalPort reads back when the services
        // are configured; 20 caps the connections per client address.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 20);
        factory.startup(zooKeeper);
    }

    @AfterClass
    public static void stopZooKeeper() {
        factory.shutdown();
    }

    private static ZkNamingService start(String serviceId, InstanceType type) {
        VintageConfig config = new VintageConfig();
        config.setServiceId(serviceId);
        config.setInstanceType(type);
        config.setPushServerAddress("127.0.0.1:" + factory.getLocalPort());
        ZkNamingService service = new ZkNamingService(config);
        // If start returns false the test fails at once, before any registration.
        assertTrue(service.start());
        return service;
    }

    private static NamingServiceNode node(int port) {
        return NamingServiceNode.parser("127.0.0.1:" + port);
    }

    private static Set<NamingServiceNode> nodes(int... ports) {
        Set<NamingServiceNode> nodes = new HashSet<NamingServiceNode>();
        for (int port : ports) {
            nodes.add(node(port));
        }
        return nodes;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 15 seconds; past the deadline the assertion fails with
        // "timed out".
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private static void waitForNodes(final ZkNamingService consumer, final Set<NamingServiceNode> expected) throws Exception {
        // Node equality is by endpoint, so nodes built here without a status match those returned
        // by lookup.
        waitFor(() -> expected.equals(consumer.lookup("svc", "cl").getNodes()));
    }

    @Test
    public void producerNodesReachTheConsumer() throws Exception {
        ZkNamingService producer = start("svc", InstanceType.producer);
        assertTrue(producer.register("svc", "cl", node(9001)));
        assertTrue(producer.register("svc", "cl", node(9002)));
        final ZkNamingService consumer = start("svc", InstanceType.consumer);
        // Nodes registered before the consumer starts are expected at once, without waiting.
        assertEquals(nodes(9001, 9002), consumer.lookup("svc", "cl").getNodes());

        final AtomicInteger heard = new AtomicInteger();
        consumer.subscribeNodeChanges("svc", "cl", new NamingServiceChangeListener() {
            public void handleNodeChange(String service, String cluster, Set<NamingServiceNode> nodes, NotifyAction action) {
                heard.incrementAndGet();
            }

            public Executor getExecutor() {
                // Returns null; the test only counts how often the listener is called.
                return null;
            }
        });
        assertTrue(producer.register("svc", "cl", node(9003)));
        waitForNodes(consumer, nodes(9001, 9002, 9003));
        // Waiting on the count shows that the listener fired for at least one change.
        waitFor(() -> heard.get() > 0);

        // a cluster created after the consumer subscribed is heard too
        assertTrue(producer.register("svc", "cl2", node(9004)));
        waitFor(() -> consumer.lookup("svc", "cl").getNodes().contains(node(9004)));
        assertTrue(producer.unregister("svc", "cl2", node(9004)));
        waitForNodes(consumer, nodes(9001, 9002, 9003));

        assertTrue(producer.unregister("svc", "cl", node(9001)));
        waitForNodes(consumer, nodes(9002, 9003));

        producer.close();
        // Closing the producer is expected to leave the consumer with no nodes.
        waitForNodes(consumer, nodes());
        consumer.close();
        // Checks all live threads, so this waits until every consumer check thread has ended after
        // close.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof ZkNamingService.CheckConsumerThread));
    }

    @Test
    public void producerNodesAreCreatedAgainAfterItsSessionExpires() throws Exception {
        final ZkNamingService producer = start("svc-expiry", InstanceType.producer);
        assertTrue(producer.register("svc-expiry", "cl", node(9101)));
        // The path has the naming key form /naming/#service/cluster/endpoint.
        final String path = "/naming/#svc-expiry/cl/127.0.0.1:9101";
        final Stat stat = new Stat();
        producer.zkClient.readData(path, stat);
        // For an ephemeral node, the owner is the id of the session that created it.
        final long oldSession = stat.getEphemeralOwner();

        // Closing the session on the server expires it for the producer, which deletes its
        // ephemeral nodes.
        zooKeeper.closeSession(oldSession);

        waitFor(() -> {
            try {
                producer.zkClient.readData(path, stat);
                return stat.getEphemeralOwner() != oldSession;
            } catch (ZkNoNodeException deletedWithTheOldSession) {
                return false;
            }
        });
        producer.close();
    }
}
