/*
 * Checks that clients fall back to snapshot files when the server is down. A naming client and a
 * config client each register data with dump intervals of 100 ms, and the test waits until both
 * snapshots exist. It then stops the server and expects new clients to answer lookups from the
 * shared folder, while a client pointed at an empty folder must fail.
 */
package com.weibo.vintage.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.processor.SnapshotProcessor;
import com.weibo.vintage.repository.SnapshotRepository;
import com.weibo.vintage.stubs.NamingConfigServer;
import com.weibo.vintage.utils.VintageConstants;

import java.util.Collections;

import org.junit.Test;

public class SnapshotFallbackTest extends StandInServerTestBase {

    private static final String NAMING = "/naming/service";

    private static final String CONFIG = "/config/service";

    @Test
    public void snapshotsServeLookupsWhileTheServerIsDown() throws Exception {
        NamingConfigServer server = startServer(VintageConstants.NAMING_SERVER_HEARTBEAT_INTERVAL);
        VintageConfig namingConfig = config(server, NAMING, "svc");
        // A 100 ms dump interval makes the naming client write its snapshot soon after the lookup.
        namingConfig.setNamingDumpInterval(100);
        NamingServiceClient naming = start(new NamingServiceClient(namingConfig));
        naming.register("cl", node(9001));
        assertEquals(nodes(9001), naming.lookup("cl"));
        VintageConfig configConfig = config(server, CONFIG, "svc");
        // Same for the config client, so both snapshots appear quickly.
        configConfig.setStaticsConfigDumpInterval(100);
        StaticsConfigServiceClient configs = start(new StaticsConfigServiceClient(configConfig));
        configs.register("group", "k", "v");
        assertEquals(Collections.singletonMap("k", "v"), configs.lookup("group"));

        // A separate SnapshotRepository reads the folder the clients write into.
        final SnapshotRepository<Object> snapshot =
                new SnapshotRepository<Object>(new SnapshotProcessor(folder.getRoot().getPath()));
        // The server is stopped only once both keys, "/naming/svc#cl" and "/config/group", have a
        // snapshot.
        waitFor(() -> snapshot.get("/naming/svc#cl") != null && snapshot.get("/config/group") != null);
        server.stop();

        // A new client on the stopped server still answers, from the snapshot folder it shares
        // through the config.
        assertEquals(nodes(9001), start(new NamingServiceClient(config(server, NAMING, "svc"))).lookup("cl"));
        assertEquals(Collections.singletonMap("k", "v"),
                start(new StaticsConfigServiceClient(config(server, CONFIG, "svc"))).lookup("group"));

        VintageConfig noSnapshot = config(server, CONFIG, "svc");
        // An empty folder leaves no snapshot to fall back on, so the lookup must throw.
        noSnapshot.setSnapshotDir(folder.newFolder().getPath());
        try {
            start(new StaticsConfigServiceClient(noSnapshot)).lookup("group");
            fail();
        } catch (VintageException expected) {
        }
    }
}
