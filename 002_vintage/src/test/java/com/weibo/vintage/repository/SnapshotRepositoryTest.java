/*
 * Checks SnapshotRepository, which stores a value and its sign under a key inside the directory
 * given to SnapshotProcessor, for both a naming cluster and a config group. It then checks how
 * DataRepositoryFactory combines a second repository with the local snapshot directory. Each test
 * writes under its own TemporaryFolder.
 */
package com.weibo.vintage.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NodeStatus;
import com.weibo.vintage.model.StaticsConfigMap;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.processor.SnapshotProcessor;
import com.weibo.vintage.utils.VintageConfigWrapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SnapshotRepositoryTest {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void namingClusterIsSavedReadAndDeleted() throws Exception {
        // The processor is rooted at a naming subfolder while the key also starts with /naming;
        // the test only relies on set, get and delete agreeing with each other.
        SnapshotRepository<NamingServiceCluster> snapshot =
                new SnapshotRepository<NamingServiceCluster>(new SnapshotProcessor(folder.getRoot() + "/naming"));
        Set<NamingServiceNode> nodes = new HashSet<NamingServiceNode>();
        nodes.add(NamingServiceNode.parser("10.0.0.1:80", NodeStatus.working));
        NamingServiceCluster cluster = new NamingServiceCluster("svc", "cl", nodes);
        cluster.setSign("s1");
        String key = "/naming/svc#cl";

        // Before any set, get on the key yields null rather than throwing.
        assertNull(snapshot.get(key));
        assertTrue(snapshot.set(key, cluster));
        assertEquals("s1", snapshot.getSign(key));
        // The node was parsed with NodeStatus.working, so it must come back in the working set.
        assertEquals(nodes, snapshot.get(key).getWorkingNodes());

        assertTrue(snapshot.delete(key));
        assertNull(snapshot.get(key));
        // delete removes the sign along with the value.
        assertNull(snapshot.getSign(key));
    }

    @Test
    public void configGroupIsSavedReadAndDeleted() throws Exception {
        SnapshotRepository<StaticsConfigMap> snapshot =
                new SnapshotRepository<StaticsConfigMap>(new SnapshotProcessor(folder.getRoot().getPath()));
        StaticsConfigMap configMap = new StaticsConfigMap("a/b", Collections.singletonMap("k", "v"));
        configMap.setSign("s2");
        // The group id contains a slash, so the key has one more path segment than /config plus a
        // single name.
        String key = "/config/a/b";

        assertTrue(snapshot.set(key, configMap));
        assertEquals("s2", snapshot.getSign(key));
        assertEquals("v", snapshot.get(key).getKey("k"));

        assertTrue(snapshot.delete(key));
        assertNull(snapshot.get(key));
    }

    @Test
    public void factoryCachesASnapshotValueWithItsSign() throws Exception {
        SnapshotRepository<StaticsConfigMap> snapshot =
                new SnapshotRepository<StaticsConfigMap>(new SnapshotProcessor(folder.getRoot().getPath()));
        // remote plays the server side for the factory: a second repository in its own new folder,
        // so it holds only what is set on it directly.
        SnapshotRepository<StaticsConfigMap> remote =
                new SnapshotRepository<StaticsConfigMap>(new SnapshotProcessor(folder.newFolder().getPath()));
        StaticsConfigMap same = new StaticsConfigMap("same", Collections.singletonMap("k", "v"));
        same.setSign("s1");
        snapshot.set("/config/same", same);
        remote.set("/config/same", same);
        StaticsConfigMap gone = new StaticsConfigMap("gone", Collections.singletonMap("k", "v"));
        gone.setSign("s2");
        // gone is written only to the local snapshot, never to remote.
        snapshot.set("/config/gone", gone);
        VintageConfig config = new VintageConfig();
        // The factory's config points at the directory that snapshot wrote to, which is what lets
        // the factory find gone there.
        config.setSnapshotDir(folder.getRoot().getPath());
        DataRepositoryFactory<StaticsConfigMap> factory = new DataRepositoryFactory<StaticsConfigMap>(
                remote, new VintageConfigWrapper(config), new ConcurrentHashMap<String, String>());

        // the snapshot agrees with the remote sign
        assertEquals("s1", factory.get("/config/same").getSign());
        // the remote has nothing, so the snapshot is the fallback
        assertEquals("s2", factory.get("/config/gone").getSign());
    }
}
