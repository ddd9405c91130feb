/*
 * Talks to the naming server over HTTP: register and unregister POST a form of action, service,
 * cluster, node endpoint and extInfo, while lookup and getsign send GET requests and parse the
 * reply as a ResponsePacket. start must run before any request, because it creates the HTTP client
 * and the heartbeat proxy that register hands nodes to. Subscribing to a cluster starts one daemon
 * NotifyTask per cluster key; it compares the server's sign with the one lookup stored in the
 * shared signMap and, when they differ, looks the cluster up again and dispatches its nodes to the
 * listeners on their own executor or a shared pool.
 */
package com.weibo.vintage.proxy;

import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.failover.NodeExciseStrategy;
import com.weibo.vintage.json.JsonUtil;
import com.weibo.vintage.listener.NamingServiceChangeListener;
import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.ResponsePacket;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.service.NamingService;
import com.weibo.vintage.utils.ApacheHttpClient;
import com.weibo.vintage.utils.ClusterSignAlgorithm;
import com.weibo.vintage.utils.NamedThreadFactory;
import com.weibo.vintage.utils.VintageConfigWrapper;
import com.weibo.vintage.utils.VintageConstants;
import com.weibo.vintage.utils.VintageHelper;
import com.weibo.vintage.utils.VintageLogger;
import com.weibo.vintage.utils.VintageUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

/**
 * 通过http访问naming server的命名服务：注册、注销、查找集群，并按心跳间隔轮询集群的sign，
 * 变化时通知监听器；注册的节点交给SessionHeartBeatProxy保活
 */
public class NamingServerProxy implements NamingService {

    private VintageConfigWrapper configWrapper;

    private String serverUrl;

    /**
     * Created in start, not in the constructor, so it is null until start has run.
     */
    private ApacheHttpClient httpClient;

    private SessionHeartBeatProxy heartBeatProxy;

    private NodeExciseStrategy nodeExciseStrategy;

    /**
     * Last known sign per cluster key; the map comes from the caller, so other holders of it see
     * the signs that lookup writes, and NotifyTask reads it to detect changes.
     */
    private final ConcurrentHashMap<String, String> signMap;

    /**
     * key: cluster key value: Set<Listener>
     */
    private final ConcurrentHashMap<String, Set<NamingServiceChangeListener>> nodeChangeListeners =
            new ConcurrentHashMap<String, Set<NamingServiceChangeListener>>();

    /**
     * Cluster keys that already have a polling thread; add returns true only the first time, so
     * each key gets a single NotifyTask however many listeners subscribe, and the unsubscribe
     * methods do not remove keys from it.
     */
    private final Set<String> notifyClusterKeys = new CopyOnWriteArraySet<String>();

    /**
     * Shared by all instances for listeners that supply no executor of their own.
     */
    private static final ExecutorService NOTIFY_EXECUTOR_SERVICE =
            Executors.newCachedThreadPool(new NamedThreadFactory("NamingService_notify_threadpool"));

    public NamingServerProxy(VintageConfig vintageConfig, NodeExciseStrategy nodeExciseStrategy,
            ConcurrentHashMap<String, String> signMap) {
        this.configWrapper = new VintageConfigWrapper(vintageConfig);
        // The pull server URL is fixed here from the config, so every later request goes to the
        // same address.
        this.serverUrl = configWrapper.buildNamingPullServerUrl();
        this.nodeExciseStrategy = nodeExciseStrategy;
        this.signMap = signMap;
    }

    @Override
    public boolean start() {
        boolean isSuccess = true;
        // A failure while building the client or starting the heartbeat is logged and reported as
        // false, so callers must check the result before issuing requests.
        try {
            this.httpClient = new ApacheHttpClient(configWrapper.getMaxConnectionPerHost(),
                    configWrapper.getConnectionTimeout(), configWrapper.getSocketTimeout(),
                    configWrapper.getPacketMaxSize());
            // The heartbeat proxy gets this same client instance, so both use one connection pool
            // and the same timeouts.
            this.heartBeatProxy = new SessionHeartBeatProxy(configWrapper, httpClient);
            this.heartBeatProxy.start();
            VintageLogger.info("naming service start server proxy successful");
        } catch (Exception e) {
            VintageLogger.error("naming service start server proxy failed", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public void close() {
        // The null check covers close before start, or after a start that failed before the
        // heartbeat proxy was created.
        if (heartBeatProxy != null) {
            heartBeatProxy.close();
        }
    }

    /**
     * A validated response without "success":true throws the exception built from the packet, as
     * config register does; a registered node is handed to the heartbeat.
     */
    @Override
    public boolean register(String serviceId, String clusterId, NamingServiceNode node) {
        boolean registerSuccess = post("register", serviceId, clusterId, node);
        if (registerSuccess) {
            // Only the node's address is handed over, and only after the server confirmed success,
            // so a failed register starts no heartbeat for the node.
            heartBeatProxy.sendHeartBeat(serviceId, clusterId, node.getAddress());
        }
        return registerSuccess;
    }

    @Override
    public boolean unregister(String serviceId, String clusterId, NamingServiceNode node) {
        return post("unregister", serviceId, clusterId, node);
    }

    /**
     * Shared by register and unregister; the service and cluster checks run before any request,
     * and values that encoding turns into null are left out of the form because
     * ApacheHttpClient.post skips null values, so a blank extInfo is simply not sent.
     */
    private boolean post(String action, String serviceId, String clusterId, NamingServiceNode node) {
        VintageUtils.isBlank(serviceId, action + " naming service, service id can not be blank");
        VintageUtils.isBlank(clusterId, action + " naming service, cluster id can not be blank");
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("action", action);
        nameValuePairs.put("service", encoding(serviceId));
        nameValuePairs.put("cluster", encoding(clusterId));
        nameValuePairs.put("node", encoding(node.getEndpoint()));
        nameValuePairs.put("extInfo", encoding(node.getExtInfo()));
        String responseData = this.httpClient.post(this.serverUrl, nameValuePairs);
        ResponsePacket packet = ResponsePacket.parser(responseData, true);
        boolean success = false;
        // If validateResponse rejects the packet, nothing is logged or thrown here and the result
        // stays false; that is the only way this method returns false.
        if (VintageUtils.validateResponse(packet, action)) {
            JsonNode body = packet.getJsonNodeBody();
            // A missing body or a missing success field counts as false through the default passed
            // to getJsonBooleanValue, and then leads to the exception below.
            success = body != null && JsonUtil.getJsonBooleanValue(body.get("success"), false);
            VintageLogger.info(new StringBuilder(128).append("naming service ").append(action).append("[")
                    .append(success).append("], code=").append(packet.getStatusCode()).append(", response=")
                    .append(packet.toString()));
            if (!success) {
                throw VintageUtils.buildException(packet);
            }
        }
        return success;
    }

    /**
     * On success the cluster's sign is recorded under its cluster key, which the polling thread
     * and DataRepositoryFactory read. A VintageException is logged and gives null.
     */
    @Override
    public NamingServiceCluster lookup(String serviceId, String clusterId) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(this.serverUrl).append("?action=").append("lookup").append("&service=")
                .append(encoding(serviceId)).append("&cluster=").append(encoding(clusterId));
        try {
            // lookup asks for a gzip-compressed reply, which execute decompresses; getSign sends
            // no such request header.
            String responseData = this.httpClient.getAsync(urlBuilder.toString(), true);
            ResponsePacket packet = ResponsePacket.parser(responseData, true);
            // A reply that fails validation or has no body falls through to the null return
            // without a log entry.
            if (VintageUtils.validateResponse(packet, "lookup") && packet.getJsonNodeBody() != null) {
                NamingServiceCluster cluster = NamingServiceCluster.parser(packet.getJsonNodeBody().toString());
                // Only VintageException is caught below; any other runtime exception from parsing
                // the cluster reaches the caller, and in NotifyTask that is the loop's catch.
                signMap.put(configWrapper.buildClusterKey(serviceId, clusterId), cluster.getSign());
                VintageLogger.info("naming service lookup success, response=" + cluster.toLogJson());
                return cluster;
            }
        } catch (VintageException ex) {
            VintageLogger.error("naming server proxy lookup data from server failed,", ex);
        }
        return null;
    }

    /**
     * Accepts only "/naming/<service>#<cluster>" keys; null on any failure.
     */
    @Override
    public String getSign(String key) {
        String sign = null;
        if (!key.startsWith(VintageConstants.NAMING_DEFAULT_KEY_PREFIX)) {
            VintageLogger.error("naming service getsign failed, the key_prefix is wrong. the key is: " + key);
            return sign;
        }
        StringBuilder urlBuilder = new StringBuilder();
        // Service and cluster are split back out of the key and encoded again for the query
        // string.
        urlBuilder.append(this.serverUrl).append("?action=").append("getsign").append("&service=")
                .append(encoding(VintageConfigWrapper.getNamingServiceId(key))).append("&cluster=")
                .append(encoding(VintageConfigWrapper.getNamingClusterId(key)));
        try {
            ResponsePacket packet = ResponsePacket.parser(this.httpClient.getAsync(urlBuilder.toString()), true);
            if (VintageUtils.validateResponse(packet, "getsign") && packet.getJsonNodeBody() != null) {
                // A body without a sign field throws here and is caught below, so the result is
                // null, which NotifyTask treats as no change.
                sign = packet.getJsonNodeBody().get("sign").getValueAsText();
            }
        } catch (Exception e) {
            VintageLogger.error("naming service getsign failed,", e);
        }
        return sign;
    }

    @Override
    public boolean subscribeNodeChanges(String serviceId, String clusterId, NamingServiceChangeListener listener) {
        VintageUtils.isBlank(serviceId, "subscribe naming service, service id can not be blank");
        VintageUtils.isBlank(clusterId, "subscribe naming service, cluster id can not be blank");
        String clusterKey = configWrapper.buildClusterKey(serviceId, clusterId);
        // putIfAbsent followed by get leaves one listener set per key when two threads subscribe
        // at once; the copy-on-write set lets notifyListeners iterate while listeners are added or
        // removed.
        nodeChangeListeners.putIfAbsent(clusterKey, new CopyOnWriteArraySet<NamingServiceChangeListener>());
        nodeChangeListeners.get(clusterKey).add(listener);
        // A later subscribe for the same cluster only adds its listener, and the thread already
        // running notifies it too.
        if (notifyClusterKeys.add(clusterKey)) {
            Thread notifyThread = new Thread(new NotifyTask(serviceId, clusterId, clusterKey),
                    "naming-notify-thread-" + clusterKey);
            // Daemon, so the polling threads do not keep the JVM from exiting.
            notifyThread.setDaemon(true);
            notifyThread.start();
        }
        return true;
    }

    @Override
    public boolean unsubscribeNodeChanges(String serviceId, String clusterId, NamingServiceChangeListener listener) {
        // Returns true even when the cluster has no listeners or this listener was never added.
        Set<NamingServiceChangeListener> listeners = nodeChangeListeners.get(configWrapper.buildClusterKey(serviceId, clusterId));
        if (listeners != null) {
            listeners.remove(listener);
        }
        return true;
    }

    @Override
    public boolean unsubscribeAllNodeChanges(String serviceId, String clusterId) {
        // The listener set is dropped but the key stays in notifyClusterKeys, so a later subscribe
        // for this cluster reuses the polling thread already running instead of starting another.
        nodeChangeListeners.remove(configWrapper.buildClusterKey(serviceId, clusterId));
        return true;
    }

    @Override
    public boolean unsubscribeAllNodeChanges() {
        nodeChangeListeners.clear();
        return true;
    }

    @Override
    public void setNodeExciseStrategy(NodeExciseStrategy strategy) {
        this.nodeExciseStrategy = strategy;
    }

    /**
     * Blank input yields null, like the config proxy's encoding.
     */
    private static String encoding(String parameter) {
        try {
            // Example: "a b#c" becomes "a+b%23c"; null, empty or whitespace-only input becomes
            // null.
            return StringUtils.isBlank(parameter) ? null : URLEncoder.encode(parameter, VintageConstants.DEFAULT_URL_ENCODING);
        } catch (UnsupportedEncodingException ex) {
            // This is reached only when the configured charset name is unknown, and the raw value
            // is then used unencoded.
            return parameter;
        }
    }

    /**
     * Polls one cluster's sign every heartbeat interval; when it differs from the one in signMap,
     * looks the cluster up and hands all its nodes, working and unreachable, to the listeners.
     */
    private class NotifyTask implements Runnable {

        private final String serviceId;

        private final String clusterId;

        private final String clusterKey;

        NotifyTask(String serviceId, String clusterId, String clusterKey) {
            this.serviceId = serviceId;
            this.clusterId = clusterId;
            this.clusterKey = clusterKey;
        }

        public void run() {
            // Exceptions are logged inside the loop so a failed poll does not end the thread, and
            // the interrupt flag is checked once per pass.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    String newSign = getSign(clusterKey);
                    String oldSign = signMap.get(clusterKey);
                    // A null newSign, meaning the request failed, skips the pass; with no stored
                    // sign the server's sign is compared with DEFAULT_SIGN, so a server sign equal
                    // to it counts as unchanged until lookup stores a real one.
                    if (newSign != null && !newSign.equals(oldSign == null ? ClusterSignAlgorithm.DEFAULT_SIGN : oldSign)) {
                        // lookup also stores the new sign in signMap, so the next pass sees no
                        // change unless the cluster changes again; if lookup returns null the old
                        // sign stays and the next pass tries again.
                        NamingServiceCluster cluster = lookup(serviceId, clusterId);
                        if (cluster != null) {
                            notifyListeners(new NodeExciseStrategy.Statics().process(cluster));
                        }
                    }
                } catch (Exception ex) {
                    VintageLogger.error("Exception happens when naming NotifyTask running, cluster=" + clusterKey, ex);
                }
                VintageHelper.safeSleep(configWrapper.getHeartbeatInterval());
            }
        }

        private void notifyListeners(final Set<NamingServiceNode> nodes) {
            // The set is read again on each notification, so listeners added or removed since
            // subscribing are honoured, and a cluster whose listener set was removed is skipped.
            Set<NamingServiceChangeListener> listeners = nodeChangeListeners.get(clusterKey);
            if (listeners == null) {
                return;
            }
            for (final NamingServiceChangeListener listener : listeners) {
                // Each listener gets its own job, so a slow listener does not delay the others and
                // an exception from one is logged without stopping the rest.
                Runnable job = new Runnable() {
                    public void run() {
                        try {
                            // Every change is reported with NotifyAction.heartbeat.
                            listener.handleNodeChange(serviceId, clusterId, nodes, NotifyAction.heartbeat);
                        } catch (Exception e) {
                            VintageLogger.error("naming service notify failed, cluster=" + clusterKey + " listener=" + listener, e);
                        }
                    }
                };
                // A listener's own executor is used first; otherwise the shared cached pool runs
                // the job, reusing idle threads and creating new ones as needed.
                if (listener.getExecutor() != null) {
                    listener.getExecutor().execute(job);
                } else {
                    NOTIFY_EXECUTOR_SERVICE.execute(job);
                }
            }
        }
    }
}
