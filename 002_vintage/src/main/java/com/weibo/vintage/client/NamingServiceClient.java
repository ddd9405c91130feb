/*
 * Client for a naming service that registers and unregisters nodes per service and cluster,
 * manages change subscriptions, and answers lookups from a local repository. The shorter overloads
 * fill in the default cluster id and the configured service id, then call the three-argument
 * forms, which pass straight to the HTTP proxy. The proxy and the repository factory are built
 * around the same clusterSignMap, and the node excision strategy is applied to every cluster that
 * lookup returns. start brings up the proxy and schedules snapshot dumps at the naming dump
 * interval; close shuts down the proxy and then stops the dumps.
 */
package com.weibo.vintage.client;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.failover.NodeExciseStrategy;
import com.weibo.vintage.listener.NamingServiceChangeListener;
import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.proxy.NamingServerProxy;
import com.weibo.vintage.repository.DataRepositoryFactory;
import com.weibo.vintage.repository.NamingHttpRemoteRepository;
import com.weibo.vintage.service.NamingService;
import com.weibo.vintage.service.StatefulService;
import com.weibo.vintage.utils.VintageConfigWrapper;
import com.weibo.vintage.utils.VintageConstants;
import com.weibo.vintage.utils.VintageLogger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;

/**
 * 命名服务客户端的实现类.
 */
public class NamingServiceClient implements StatefulService {

    /**
     * Proxy that every register, unregister and subscribe call goes through; the remote repository
     * used by lookups also wraps it.
     */
    private NamingService httpNamingService;

    private NodeExciseStrategy nodeExciseStrategy;

    /**
     * Serves lookup reads by cluster key, backed by a remote repository over the proxy, with a
     * periodic snapshot dump driven by start and close.
     */
    private DataRepositoryFactory<NamingServiceCluster> dataRepositoryFactory;

    /**
     * The same map instance goes to both the proxy and the repository factory, so both work from
     * one set of per-cluster signatures.
     */
    private final ConcurrentHashMap<String, String> clusterSignMap = new ConcurrentHashMap<String, String>(); //用于存储集群signature的Map

    /**
     * Holds cluster keys whose change subscription has been set up, so each key is subscribed at
     * most once per client.
     */
    private List<String> lookupedClusterList = new CopyOnWriteArrayList<String>(); //被查找过的集群集合

    private VintageConfigWrapper configWrapper;


    public NamingServiceClient(VintageConfig config) {
        // The field is always null when the constructor runs, so the Dynamic strategy is chosen
        // here; it must be set before the proxy is built because the proxy takes it as an
        // argument.
        if(nodeExciseStrategy == null) {   //设置默认的节点剔除策略
            nodeExciseStrategy = new NodeExciseStrategy.Dynamic();
        }
        if (config == null) {
            throw new NullPointerException("vintage config is null.please initialize it.");
        }
        // The passed config is changed in place, so the caller's object also gets the default
        // naming snapshot directory.
        if (StringUtils.isBlank(config.getSnapshotDir())) {
            config.setSnapshotDir(VintageConstants.DEFAULT_NAMING_SERVER_SNAPSHOT_DIR);
        }
        configWrapper = new VintageConfigWrapper(config);   //封装配置信息

        // The proxy is created before the factory because the factory's remote repository wraps
        // it.
        httpNamingService = new NamingServerProxy(config, nodeExciseStrategy, clusterSignMap);
        dataRepositoryFactory = new DataRepositoryFactory<NamingServiceCluster>(new NamingHttpRemoteRepository(httpNamingService), configWrapper, clusterSignMap);
        VintageLogger.info(new StringBuilder(128).append("nodeExciseStrategy is ").append(nodeExciseStrategy)
                .append("VintageConfig is ").append(config));
    }

    @Override
    public boolean start() {
        boolean isSuccess = false;
        try {
            // The result is whatever the proxy's start returns; any exception, including one from
            // scheduling the snapshot dump, is logged and turns the result into false.
            isSuccess = httpNamingService.start();
            dataRepositoryFactory.startCacheDumpSnapshot(configWrapper.getConfig().getNamingDumpInterval());
        } catch (Exception e) {
            VintageLogger.error("naming service client start http naming service failed, ", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public void close() {
        // Both steps share one try block, so if closing the proxy throws, the snapshot dump is not
        // stopped.
        try {
            httpNamingService.close();
            dataRepositoryFactory.stopCacheDumpSnapshot();
        } catch (Exception e) {
            VintageLogger.error("naming service client close http naming service failed,", e);
        }

    }

    /**
     * Uses the default cluster id and the service id from the configuration.
     */
    public boolean register(NamingServiceNode node) throws VintageException {
        return register(VintageConstants.NAMING_DEFAULT_CLUSTER_ID, node);
    }

    public boolean register(String clusterId, NamingServiceNode node) throws VintageException {
        return register(configWrapper.getServiceId(), clusterId, node);
    }

    public boolean register(String serviceId, String clusterId, NamingServiceNode node) throws VintageException {
        return httpNamingService.register(serviceId, clusterId, node);
    }

    public boolean unregister(NamingServiceNode node) throws VintageException {
        return unregister(VintageConstants.NAMING_DEFAULT_CLUSTER_ID, node);
    }

    public boolean unregister(String clusterId, NamingServiceNode node) throws VintageException {
        return unregister(configWrapper.getServiceId(), clusterId, node);
    }

    public boolean unregister(String serviceId, String clusterId, NamingServiceNode node) throws VintageException {
        return httpNamingService.unregister(serviceId, clusterId, node);
    }

    public Set<NamingServiceNode> lookup() throws VintageException {
        return lookup(VintageConstants.NAMING_DEFAULT_CLUSTER_ID);
    }

    public Set<NamingServiceNode> lookup(String clusterId) throws VintageException {
        return lookup(configWrapper.getServiceId(), clusterId);
    }

    public Set<NamingServiceNode> lookup(String serviceId, String clusterId) throws VintageException {
        //检查服务标识符是否为空
        if (StringUtils.isBlank(serviceId)) {
            throw new VintageException(ExcepFactor.E_PARAM_INVALID_ERROR, "service", "查找服务时,服务标识符不能为空", serviceId);
        }
        //检查集群标识符是否为空
        if (StringUtils.isBlank(clusterId)) {
            throw new VintageException(ExcepFactor.E_PARAM_INVALID_ERROR, "cluster", "查找服务时,集群标识符不能为空", clusterId);
        }
        // Example: the key comes from buildClusterKey(serviceId, clusterId), and the cluster is
        // read from the repository before any subscription exists, so the first lookup is served
        // by the repository's get.
        final String clusterKey = configWrapper.buildClusterKey(serviceId, clusterId);
        final NamingServiceCluster cluster = dataRepositoryFactory.get(clusterKey);

        // The unlocked check skips the lock once a key is known; the second check under the lock
        // keeps two threads that both missed from subscribing the same key twice.
        if (!lookupedClusterList.contains(clusterKey)) {
            synchronized (lookupedClusterList) {
                if (!lookupedClusterList.contains(clusterKey)) {
                    lookupedClusterList.add(clusterKey);
                    subscribeNodeChanges(serviceId, clusterId, new NamingServiceChangeListener() { //设置订阅回调函数，用于储存从http服务器拉取的最新服务器信息.
                        @Override
                        public void handleNodeChange(String serviceId, String clusterId, Set<NamingServiceNode> nodes,
                                                     NotifyAction notifyAction) throws Exception {
                            // Writes with the clusterKey captured from the enclosing lookup rather
                            // than rebuilding it from the callback arguments, so notifications
                            // replace exactly the entry that lookup reads.
                            dataRepositoryFactory.setCache(clusterKey, new NamingServiceCluster(serviceId,clusterId,nodes), false);
                        }

                        @Override
                        public Executor getExecutor() {
                            return null;
                        }
                    });
                }
            }
        }
        // The strategy is read at call time, so a change made through setNodeExciseStrategy
        // affects the next lookup.
        return nodeExciseStrategy.process(cluster);
    }

    public boolean subscribeNodeChanges(String clusterId, NamingServiceChangeListener listener) throws VintageException {
        return subscribeNodeChanges(configWrapper.getServiceId(), clusterId, listener);
    }

    public boolean subscribeNodeChanges(String serviceId, String clusterId, NamingServiceChangeListener listener) throws VintageException {
        return httpNamingService.subscribeNodeChanges(serviceId, clusterId, listener);
    }

    public boolean unsubscribeNodeChanges(String clusterId, NamingServiceChangeListener listener) throws VintageException {
        return unsubscribeNodeChanges(configWrapper.getServiceId(), clusterId, listener);
    }

    public boolean unsubscribeNodeChanges(String serviceId, String clusterId, NamingServiceChangeListener listener) throws VintageException {
        return httpNamingService.unsubscribeNodeChanges(serviceId, clusterId, listener);
    }

    public boolean unsubscribeAllNodeChanges(String clusterId) throws VintageException {
        return unsubscribeAllNodeChanges(configWrapper.getServiceId(), clusterId);
    }

    public boolean unsubscribeAllNodeChanges(String serviceId, String clusterId) throws VintageException {
        return httpNamingService.unsubscribeAllNodeChanges(serviceId,clusterId);
    }

    public boolean unsubscribeAllNodeChanges() throws VintageException {
        return httpNamingService.unsubscribeAllNodeChanges();
    }

    /**
     * Keeps the client and the proxy on the same strategy; the null check only matters if this
     * runs before the proxy exists.
     */
    public void setNodeExciseStrategy(NodeExciseStrategy nodeExciseStrategy) {
        this.nodeExciseStrategy = nodeExciseStrategy;
        if(httpNamingService!=null) {
            httpNamingService.setNodeExciseStrategy(nodeExciseStrategy);
        }
    }

    public NodeExciseStrategy getNodeExciseStrategy() {
        return nodeExciseStrategy;
    }


    public VintageConfigWrapper getConfigWrapper() {
        return configWrapper;
    }

    /**
     * The factory and proxy keep the wrapper and config they were given at construction; only
     * service-id defaults and key building in this class use the new wrapper.
     */
    public void setConfigWrapper(VintageConfigWrapper configWrapper) {
        this.configWrapper = configWrapper;
    }
}
