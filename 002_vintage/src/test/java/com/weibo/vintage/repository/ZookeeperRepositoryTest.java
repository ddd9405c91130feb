/*
 * Starts a ZooKeeper server on loopback, connects a ZkCustomClient to it, and checks that
 * ZookeeperRepository sets, reads and deletes a value at one path.
 */
package com.weibo.vintage.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weibo.vintage.zkclient.ZkCustomClient;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against a real ZooKeeper server started in-process on a free port.
 */
public class ZookeeperRepositoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dataIsSetGotAndDeleted() throws Exception {
        File dir = folder.getRoot();
        // Port 0 lets the system choose a free port; 10 caps client connections.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        // The temporary folder serves as both snapshot and log directory, with a 2000 ms tick.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        ZkCustomClient client = new ZkCustomClient("127.0.0.1:" + factory.getLocalPort());
        try {
            // The node is created before the repository writes to it.
            client.createPersistent("/repository/key", true);
            ZookeeperRepository<String> repository = new ZookeeperRepository<String>(client);

            assertTrue(repository.set("/repository/key", "value"));
            assertEquals("value", repository.get("/repository/key"));
            assertTrue(repository.delete("/repository/key"));
            assertFalse(client.exists("/repository/key"));
        } finally {
            // Runs even when an assertion fails, so the server's port and threads are released.
            client.close();
            factory.shutdown();
        }
    }
}
