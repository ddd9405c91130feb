/*
 * Runs up to four clients against the addresses in args. A NamingServiceClient registers two nodes
 * in cluster default, subscribes to changes and looks them up, and a StaticsConfigServiceClient
 * registers and reads two keys of one group. When a second argument is given, a ZooKeeper producer
 * registers a node and a consumer looks it up. All clients share one temporary snapshot directory,
 * and args[0] must be the server's base URL, since the client paths are appended to it.
 */
package com.weibo.vintage.example;

import com.weibo.vintage.client.NamingServiceClient;
import com.weibo.vintage.client.StaticsConfigServiceClient;
import com.weibo.vintage.listener.NamingServiceChangeListener;
import com.weibo.vintage.model.InstanceType;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.service.ZkNamingService;

import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Registers and looks up service nodes and config keys on a naming/config server and, given a
 * ZooKeeper address, through a ZooKeeper producer and consumer.
 * Arguments: http://127.0.0.1:PORT [zookeeperHost:port]
 */
public class VintageExample {

    /**
     * Every client here gets the same service id and snapshot directory; only the server address
     * and instance type are set afterwards.
     */
    private static VintageConfig config(String serviceId, String snapshotDir) {
        VintageConfig config = new VintageConfig();
        config.setServiceId(serviceId);
        config.setSnapshotDir(snapshotDir);
        return config;
    }

    public static void main(String[] args) throws Exception {
        // A new temporary directory is made on each run, so snapshots from earlier runs are not
        // read back.
        String snapshotDir = Files.createTempDirectory("vintage-example").toString();

        VintageConfig namingConfig = config("example-service", snapshotDir);
        namingConfig.setPullServerAddress(args[0] + "/naming/service");
        NamingServiceClient naming = new NamingServiceClient(namingConfig);
        naming.start();
        // Nodes are given as host:port strings.
        naming.register("default", NamingServiceNode.parser("127.0.0.1:8001"));
        naming.register("default", NamingServiceNode.parser("127.0.0.1:8002"));
        naming.subscribeNodeChanges("default", new NamingServiceChangeListener() {
            public void handleNodeChange(String service, String cluster, Set<NamingServiceNode> nodes, NotifyAction action) {
                System.out.println("nodes changed: " + nodes);
            }

            public Executor getExecutor() {
                return null;
            }
        });
        System.out.println("nodes: " + naming.lookup("default"));

        VintageConfig staticsConfig = config("example-service", snapshotDir);
        // The config client uses the /config/service path of the same server.
        staticsConfig.setPullServerAddress(args[0] + "/config/service");
        StaticsConfigServiceClient configs = new StaticsConfigServiceClient(staticsConfig);
        configs.start();
        configs.register("example-group", "timeout", "3000");
        configs.register("example-group", "greeting", "hello world");
        System.out.println("group: " + configs.lookup("example-group"));
        System.out.println("timeout: " + configs.lookup("example-group", "timeout"));
        // getKeyListByGroup gives only the key names, while lookup with a key gives that key's
        // value.
        System.out.println("keys: " + configs.getKeyListByGroup("example-group"));

        if (args.length > 1) {
            VintageConfig producerConfig = config("example-service", snapshotDir);
            producerConfig.setPushServerAddress(args[1]);
            producerConfig.setInstanceType(InstanceType.producer);
            ZkNamingService producer = new ZkNamingService(producerConfig);
            producer.start();
            producer.register("example-service", "default", NamingServiceNode.parser("127.0.0.1:8003"));

            // clone keeps the push address, service id and snapshot directory, so the consumer
            // differs from the producer only in instance type.
            VintageConfig consumerConfig = producerConfig.clone();
            consumerConfig.setInstanceType(InstanceType.consumer);
            ZkNamingService consumer = new ZkNamingService(consumerConfig);
            consumer.start();
            System.out.println("zookeeper nodes: " + consumer.lookup("example-service", "default").getNodes());
            consumer.close();
            producer.close();
        }
        naming.close();
        configs.close();
        // the ZooKeeper consumer's check thread keeps polling after close
        System.exit(0);
    }
}
