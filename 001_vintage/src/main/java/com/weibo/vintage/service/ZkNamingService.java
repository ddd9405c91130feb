/*
 * Keeps a ZooKeeper-backed naming registry in one of two roles, chosen at start. A producer writes
 * an ephemeral node for each registered endpoint, remembers each key in registeredNodeKeys, and
 * rewrites them all when ZooKeeper reports a new session. A consumer keeps the shared nodes set
 * current from three sources: a recursive child watch on the service key, an initial full read,
 * and a background thread that re-reads every two minutes. Each watch event then signals the
 * subscribed listeners. lookup just wraps whatever nodes holds, so only a started consumer sees it
 * filled.
 */
package com.weibo.vintage.service;

import com.weibo.vintage.failover.NodeExciseStrategy;
import com.weibo.vintage.listener.NamingServiceChangeListener;
import com.weibo.vintage.model.InstanceType;
import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.ServiceType;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.utils.RetryStrategy;
import com.weibo.vintage.utils.VintageConfigWrapper;
import com.weibo.vintage.zkclient.ZkChildListener;
import com.weibo.vintage.zkclient.ZkStateListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口实现类，提供分布式服务通用的注册和注销功能
 *
 *
 */
public class ZkNamingService extends ZooKeeperService implements NamingService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private VintageConfigWrapper configWrapper;

    /**
     * Holds the endpoint keys whose ephemeral node was created successfully. keepProducerAlive
     * recreates exactly these, and unregister drops a key only once its deletion succeeds.
     */
    private final Set<String> registeredNodeKeys = new CopyOnWriteArraySet<String>();

    /**
     * Listeners signalled by notifyInstanceChange; the copy-on-write set lets iteration go on
     * while another thread subscribes or unsubscribes.
     */
    private final Set<NamingServiceChangeListener> nodeChangeListeners = new CopyOnWriteArraySet<NamingServiceChangeListener>();

    // 每隔两分钟连接一次，检测服务是否存在
    private static final long CHECK_LOCAL_SERVER_STATUS_INTEVAL = 120000;

    // 这里服务下所有节点集合
    private volatile Set<NamingServiceNode> nodes = new CopyOnWriteArraySet<NamingServiceNode>();

    // Polling thread started by initConsumer; close interrupts it.
    private CheckConsumerThread monitor;

    /**
     * Marks the caller's VintageConfig object itself as a naming service before building the
     * wrapper.
     */
    public ZkNamingService(VintageConfig vintageConfig) {
        super(vintageConfig);
        vintageConfig.setServiceType(ServiceType.naming);
        this.configWrapper = new VintageConfigWrapper(vintageConfig);
    }

    @Override
    public boolean start() {
        // A failed connection returns false without entering either role; consumer type goes to
        // initConsumer, and any other type, null included, goes to initProducer.
        boolean isSuccess = initZkConnection();

        if (isSuccess) {
            if (vintageConfig.getInstanceType() == InstanceType.consumer) {
                return initConsumer();
            } else {
                return initProducer();
            }
        }

        return isSuccess;
    }

    @Override
    public void close() {
        // monitor exists only after a successful consumer start; interrupting it ends its polling
        // loop before the ZooKeeper client is closed.
        if (monitor != null) {
            monitor.interrupt();
        }
        closeZkConnection();
    }

    /**
     * 初始化 之后 添加事件监听器，客户端状态变动了
     *
     * @return
     */
    private boolean initProducer() {
        try {
            // Producers watch only session state. A state change is just logged, while a new
            // session triggers keepProducerAlive, because ephemeral nodes from the old session are
            // gone.
            zkClient.subscribeStateChanges(new ZkStateListener() {

                @Override
                public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
                    logger.info("naming service handle state changed, serviceId=" + vintageConfig.getServiceId());
                }

                @Override
                public void handleNewSession() throws Exception {
                    logger.info("naming service handle new session, serviceId=" + vintageConfig.getServiceId());
                    keepProducerAlive();
                }
            });

            return true;
        } catch (Exception e) {
            logger.error("naming service register subscribe state changes failed, e");
            return false;
        }
    }

    /**
     * 会话重建后，重新创建已注册的节点
     */
    private void keepProducerAlive() {
        // Each key goes through createNamingNode, which treats an existing node as success; a key
        // that still fails is logged but stays in the set.
        for (String nodeKey : registeredNodeKeys) {
            createNamingNode(nodeKey);
        }
    }

    /**
     * 注册节点，如果节点不存在，就创建新节点。
     * 先生成节点名称，然后创建节点
     * 注意：节点是EPHEMERAL类型的
     */
    @Override
    public boolean register(String serviceId, String clusterId, NamingServiceNode node) {

        // register and unregister must build the same key from clusterId and the node's host:port
        // for removal to match; serviceId is not used here.
        String nodeKey = configWrapper.buildNamingKey(clusterId, node.getEndpoint());

        // Only a successful create records the key, so a failed registration is not retried on
        // later sessions.
        if (createNamingNode(nodeKey)) {
            registeredNodeKeys.add(nodeKey);
            logger.info("naming service register success, key=" + nodeKey);
            return true;
        } else {
            logger.error("naming service register failed, key=" + nodeKey);
            return false;
        }
    }

    /**
     * 添加配置中心层次模型EPHEMERAL结点
     *
     * @param nodeKey
     * @return
     */
    private boolean createNamingNode(final String nodeKey) {
        try {
            RetryStrategy.retryUntilSuccess(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    // Creates missing parents, ignores an already existing node and makes the node
                    // ephemeral; any exception escaping retryUntilSuccess is caught below and
                    // becomes false.
                    createNode(nodeKey, true, true, true);
                    return null;
                }
            }, 3, 0);

            logger.info("naming service create node success, key=" + nodeKey);

            return true;
        } catch (Exception e) {
            logger.error("naming service create node failed, key=" + nodeKey, e);
            return false;
        }
    }

    /**
     * 删除配置中心层次模型EPHEMERAL结点
     *
     * @param nodeKey
     * @return
     */
    private boolean deleteNamingNode(final String nodeKey) {
        try {
            RetryStrategy.retryUntilSuccess(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    // A node that is already gone counts as deleted, so unregistering twice still
                    // returns true.
                    deleteNode(nodeKey, true);
                    return null;
                }
            }, 3, 0);

            logger.info("naming service delete node success, key=" + nodeKey);
            return true;
        } catch (Exception e) {
            logger.error("naming service delete node failed, key=" + nodeKey, e);
            return false;
        }
    }

    /**
     * 删除节点
     *
     * @param serviceId
     * @param clusterId
     * @param node
     * @return
     */
    @Override
    public boolean unregister(String serviceId, String clusterId, NamingServiceNode node) {
        // Built the same way as in register, so the path deleted is the one register created.
        String nodeKey = configWrapper.buildNamingKey(clusterId, node.getEndpoint());
        if (deleteNamingNode(nodeKey)) {
            registeredNodeKeys.remove(nodeKey);
            logger.info("naming service unregister success, key=" + nodeKey);
            return true;
        } else {
            logger.error("naming service unregister failed, key=" + nodeKey);
            return false;
        }
    }

    @Override
    public NamingServiceCluster lookup(String serviceId, String clusterId) {
        // Ignores both arguments and wraps the shared nodes set, which the consumer paths replace
        // or clear; a producer gets the initially empty set.
        NamingServiceCluster cluster = new NamingServiceCluster();
        cluster.setNodes(this.nodes);
        return cluster;
    }

    /**
     * 订阅服务名的更改
     *
     * @param serviceId
     * @param clusterId
     * @param listener
     * @return
     */
    @Override
    public boolean subscribeNodeChanges(String serviceId, String clusterId, NamingServiceChangeListener listener) {
        // A null listener is skipped. The method returns true either way, including for a listener
        // already present.
        if (listener != null) { // 如果监听 在就加入set 集合
            synchronized (nodeChangeListeners) {
                nodeChangeListeners.add(listener);
            }
        }
        return true;
    }

    @Override
    public boolean unsubscribeNodeChanges(String serviceId, String clusterId, NamingServiceChangeListener listener) {
        // Removing a null or unknown listener changes nothing and still returns true.
        if (listener != null) { // 如果监听 在就从set 集合移除
            synchronized (nodeChangeListeners) {
                nodeChangeListeners.remove(listener);
            }
        }
        return true;
    }

    /**
     * 取消所有监听
     *
     * @return
     */
    @Override
    public boolean unsubscribeAllNodeChanges() {
        synchronized (nodeChangeListeners) {
            nodeChangeListeners.clear();
        }
        return true;
    }

    /**
     * 初始化消费者
     *
     * @return
     */
    private boolean initConsumer() {
        // Short-circuit order: the watch is installed before the first full read. If subscription
        // fails, the read and the polling thread are skipped; a failed read also leaves monitor
        // unset.
        if (subscribeNodeChangeNotify() && syncFromServer()) {
            monitor = new CheckConsumerThread(CHECK_LOCAL_SERVER_STATUS_INTEVAL);
            monitor.start();
            return true;
        } else {
            return false;
        }
    }

    private boolean subscribeNodeChangeNotify() {
        try {
            zkClient.subscribeChildChanges(configWrapper.getServiceKey(), new ZkChildListener() {

                @Override
                public boolean isRecursiveListen() {
                    // Asks ZkCustomClient to report changes anywhere below the service key, not
                    // only its direct children.
                    return true;
                }

                @Override
                public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
                    logger.info("naming service handle child change, serviceid=" + vintageConfig.getServiceId() +
                            " parent=" + parentPath +
                            " old=" + ZkNamingService.this.nodes +
                            " new=" + (currentChilds != null ? currentChilds : "[]"));

                    // A non-empty child list is parsed into a fresh set that replaces nodes in one
                    // volatile write, so readers see either the old or the new set.
                    if (currentChilds != null && currentChilds.size() > 0) {
                        Set<NamingServiceNode> list = new CopyOnWriteArraySet<NamingServiceNode>();
                        for (String item : currentChilds) {
                            list.add(NamingServiceNode.parser(item));
                        }
                        ZkNamingService.this.nodes = list;
                    } else {
                        logger.warn("naming service has not any server, name=" + vintageConfig.getServiceId() +
                                " parent=" + parentPath);

                        // An empty or null list falls back to a full read of every cluster, which
                        // either installs what it finds or clears nodes.
                        syncFromServer();
                    }

                    //进行实例更改的通知
                    notifyInstanceChange();
                }
            });

            return true;
        } catch (Exception e) {
            logger.error("naming service subscribe child changes failed,", e);
            return false;
        }
    }

    private void notifyInstanceChange() {
        for (final NamingServiceChangeListener listener : nodeChangeListeners) {
            // A listener with its own executor is called on it asynchronously; one without is
            // called inline on the calling thread. Each call passes empty strings, a null node and
            // NotifyAction.immediately. Exceptions are logged, so one failing listener cannot stop
            // the rest.
            if (listener.getExecutor() != null) {
                listener.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            listener.handleNodeChange("", "", null, NotifyAction.immediately);
                        } catch (Exception e) {
                            logger.error("notify instance change failed,", e);
                        }
                    }
                });
            } else {
                try {
                    listener.handleNodeChange("", "", null, NotifyAction.immediately);
                } catch (Exception e) {
                    logger.error("notify instance change failed,", e);
                }
            }

        }
    }

    /**
     * 从注册中心同步
     *
     * @return
     */
    private boolean syncFromServer() {
        boolean isSuccess = true;
        try {
            Set<NamingServiceNode> list = getFromServer();
            // A non-empty read replaces nodes, while an empty one clears the current set in place
            // rather than swapping it. On an exception nodes is left unchanged and false is
            // returned.
            if (list.size() > 0) {
                this.nodes = list;
                logger.info("naming service subscribe success, instances=" + this.nodes);
            } else {
                this.nodes.clear();
                logger.warn("naming service sync from server success, but find not any server, name=" + vintageConfig.getServiceId() +
                        " key=" + configWrapper.getServiceKey());
            }
        } catch (Exception e) {
            logger.error("naming service sync from server failed, name=" + vintageConfig.getServiceId() +
                    " key=" + configWrapper.getServiceKey(), e);
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * 拿去节点list：服务下每个cluster的节点
     *
     * @return
     * @throws Exception
     */
    private Set<NamingServiceNode> getFromServer() throws Exception {
        Set<NamingServiceNode> result = new CopyOnWriteArraySet<NamingServiceNode>();

        // Walks two levels, the service key and then each cluster. For example, cluster c1 with
        // children n1 and n2 plus cluster c2 with n3 gives three parsed nodes, fewer if parsed
        // nodes are equal.
        for (String clusterId : zkClient.getChildren(configWrapper.getServiceKey())) {
            for (String item : zkClient.getChildren(configWrapper.getServiceKey() + "/" + clusterId)) {
                result.add(NamingServiceNode.parser(item));
            }
        }

        return result;
    }

    /**
     * 定时从服务器同步节点列表
     */
    public class CheckConsumerThread extends Thread {

        /**
         * Pause in milliseconds between full reads; initConsumer passes
         * CHECK_LOCAL_SERVER_STATUS_INTEVAL, which is two minutes.
         */
        private long interval;

        public CheckConsumerThread(long interval) {
            this.interval = interval;
        }

        @Override
        public void run() {

            // Stops once interrupted, which close does.
            while (!isInterrupted()) {
                // The first read runs at once, right after the one initConsumer made. The loop
                // exits once interrupted, because safeSleep restores the interrupt flag that
                // Thread.sleep clears.
                syncFromServer();
                safeSleep(interval);
            }

        }
    }

    @Override
    public boolean unsubscribeAllNodeChanges(String serviceId, String clusterId) {
        return false;
    }

    @Override
    public void setNodeExciseStrategy(NodeExciseStrategy strategy) {
    }

    @Override
    public String getSign(String key) {
        return null;
    }

}
