/*
 * Client side of a static configuration service reached over HTTP. It reads whole groups or single
 * keys, lists a group's keys, registers and unregisters key-value pairs, and pushes changes to
 * subscribed listeners. start must run before any request, because it builds the HTTP client that
 * every request uses. Subscribing to a group or to one key starts a daemon thread once per group.
 * That thread polls the group's sign and, when it differs from the sign cached in the
 * caller-supplied groupSignMap, reloads the group, hands the full map to group listeners, and
 * diffs each value against a stored MD5 digest to notify key listeners.
 */
package com.weibo.vintage.proxy;

import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.json.JsonUtil;
import com.weibo.vintage.listener.ConfigServiceChangeListener;
import com.weibo.vintage.listener.ConfigServiceKeyChangeListener;
import com.weibo.vintage.model.NodeAction;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.ResponsePacket;
import com.weibo.vintage.model.StaticsConfigMap;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.processor.SnapshotProcessor;
import com.weibo.vintage.service.StaticConfigService;
import com.weibo.vintage.utils.ApacheHttpClient;
import com.weibo.vintage.utils.ClusterSignAlgorithm;
import com.weibo.vintage.utils.MD5Utils;
import com.weibo.vintage.utils.NamedThreadFactory;
import com.weibo.vintage.utils.UrlHelper;
import com.weibo.vintage.utils.VintageConfigWrapper;
import com.weibo.vintage.utils.VintageConstants;
import com.weibo.vintage.utils.VintageHelper;
import com.weibo.vintage.utils.VintageLogger;
import com.weibo.vintage.utils.VintageUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

public class StaticsConfigServerProxy implements StaticConfigService {

    /**
     * Timeout passed to getAsync on every sign request: the polling threads use it, and so does
     * the one-argument getSign. The setter changes it for polls that run after the change.
     */
    private int heartbeatGetSignTimeout = 1000;

    private VintageConfigWrapper configWrapper;

    /**
     * Base URL built from the configuration; each action is sent here either as a query string
     * (?action=...&group=...) or as POST form fields.
     */
    private String serverUrl;

    /**
     * Stays null until start succeeds, so any lookup, getSign or register call made before that
     * has no client to send with.
     */
    private ApacheHttpClient httpClient;

    /**
     * Group id to its whole-group listeners. Changes to this map are guarded by synchronizing on
     * the map itself, so that a get followed by a put for the same group cannot interleave with
     * another caller.
     */
    private final ConcurrentHashMap<String, Set<ConfigServiceChangeListener>> dataChangeListeners =
            new ConcurrentHashMap<String, Set<ConfigServiceChangeListener>>();

    /**
     * Supplied by the constructor caller and possibly shared with others. It is keyed by
     * configWrapper.buildConfigKey(groupId), not by the raw group id, and it holds the last sign
     * seen from a successful lookup.
     */
    private final ConcurrentHashMap<String, String> groupSignMap;

    /**
     * key: groupId value: key: config key value: MD5 of the value
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, String>> groupKeyMD5Map =
            new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();

    /**
     * key: groupKey value: Set<Listener>
     */
    private final ConcurrentHashMap<String, Set<ConfigServiceKeyChangeListener>> groupKeyDataChangeListeners =
            new ConcurrentHashMap<String, Set<ConfigServiceKeyChangeListener>>();

    /**
     * Group ids that already have a polling thread. Nothing in this class removes an id, so a
     * group keeps its thread after all of its listeners unsubscribe.
     */
    private final Set<String> groupIdList = new CopyOnWriteArraySet<String>();
    /**
     * Static counter, so thread names stay unique across every proxy instance, even for the same
     * group id.
     */
    private static final AtomicInteger notifyThreadNumber = new AtomicInteger(0);

    /**
     * One pool shared by every proxy instance. It runs notifications for listeners that do not
     * supply their own executor.
     */
    private static final ExecutorService NOTIFY_EXECUTOR_SERVICE;

    static {
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues tasks once its 20 core
        // threads are busy instead of growing toward the maximum of 100; threads idle beyond the
        // 20 core ones would end after one minute.
        NOTIFY_EXECUTOR_SERVICE =
                new ThreadPoolExecutor(
                                       20,
                                       100,
                                       1,
                                       TimeUnit.MINUTES,
                                       new LinkedBlockingQueue<Runnable>(),
                                       new NamedThreadFactory("StaticConfig_notify_threadpool"),
                                       new RejectedExecutionHandler() {
                                           // A rejected task is only logged, so that notification
                                           // is dropped and never retried.
                                           public void rejectedExecution(Runnable r,
                                                   ThreadPoolExecutor executor) {
                                               VintageLogger
                                                       .error("Task is being rejected by executor!");
                                           }
                                       });

    }

    /**
     * This constructor takes the server URL as built and does not pass it through
     * UrlHelper.validatUrl.
     */
    public StaticsConfigServerProxy(VintageConfig vintageConfig,
            ConcurrentHashMap<String, String> groupSignMap) {
        this.configWrapper = new VintageConfigWrapper(vintageConfig);
        // Builds the server URL from the configuration.
        this.serverUrl = configWrapper.buildNamingPullServerUrl();
        this.groupSignMap = groupSignMap;
    }

    public StaticsConfigServerProxy(VintageConfig vintageConfig, SnapshotProcessor snapshotProcessor,
            ConcurrentHashMap<String, String> groupSignMap) {
        this.configWrapper = new VintageConfigWrapper(vintageConfig);
        this.serverUrl = configWrapper.buildNamingPullServerUrl();

        // Validates the URL that every later request is built on.
        UrlHelper.validatUrl(this.serverUrl);
        this.groupSignMap = groupSignMap;
    }

    /**
     * Returns false instead of throwing when the client cannot be built; in that case httpClient
     * stays null.
     */
    @Override
    public boolean start() {
        boolean isSuccess = true;
        try {
            this.httpClient = new ApacheHttpClient(configWrapper.getMaxConnectionPerHost(),
                    configWrapper.getConnectionTimeout(), configWrapper.getSocketTimeout(),
                    configWrapper.getPacketMaxSize());
            VintageLogger.info("statics config start server proxy successful");
        } catch (Exception e) {
            VintageLogger.error("statics config start server proxy failed", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public void close() {
    }

    /**
     * One polling thread per group. Each pass fetches the group sign with the short heartbeat
     * timeout and does a full lookup only when the sign differs from the one cached in
     * groupSignMap. It then sleeps for the interval. Every exception is caught and logged, so the
     * loop ends only when the thread is interrupted.
     */
    private class configSubscribeNotifyThread extends Thread {

        private String groupId;
        /**
         * The 20 second default is always replaced by the constructor argument, which
         * createNotifyThreadIfNeed takes from the configured heartbeat interval.
         */
        private long interval = 20 * 1000L;

        public configSubscribeNotifyThread(String name, String groupId, long interval) {
            super(name);
            this.groupId = groupId;
            this.interval = interval;
        }

        public void run() {
            VintageLogger.info("thread " + getName() + " statics config service start heartbeat, group="
                    + this.groupId);
            // Each pass measures its own cost and then sleeps the full interval after it. Passes
            // are therefore spaced by interval plus the request time, not by a fixed rate.
            while (!isInterrupted()) {
                long start = System.currentTimeMillis();
                // The listener set is read once, before the network calls, so a listener added
                // during this pass is first notified on the next changed sign.
                Set<ConfigServiceChangeListener> listeners = dataChangeListeners.get(groupId);
                try {
                    // Returns null on any failure, which the else branch below logs; that pass
                    // makes no further request.
                    String newSign = getSign(this.groupId, StaticsConfigServerProxy.this.heartbeatGetSignTimeout);
                    String groupKey = StaticsConfigServerProxy.this.configWrapper.buildConfigKey(this.groupId);
                    // A group with no cached sign compares against DEFAULT_SIGN. On the first pass
                    // this forces a reload unless the server already reports that default.
                    String oldSign = groupSignMap.get(groupKey);
                    if (oldSign == null) {
                        oldSign = ClusterSignAlgorithm.DEFAULT_SIGN;
                    }
                    if (newSign != null) {
                        if (!newSign.equals(oldSign)) {
                            // On success, lookupFromConfigServer stores the new sign in
                            // groupSignMap, so the next pass compares equal and does nothing. If
                            // the lookup does not succeed, the cached sign is left as it was and
                            // the next pass tries again.
                            StaticsConfigMap configMap =
                                    StaticsConfigServerProxy.this.lookupFromConfigServer(this.groupId);
                            VintageLogger.info("http statics config service heartbeat, cluster node changed,"
                                    + " newSign=" + newSign + " oldSign=" + oldSign + " group=" + this.groupId);
                            if (listeners != null && !listeners.isEmpty()) {
                                // Group listeners receive the whole key-value map, not just the
                                // keys that changed.
                                notifyListener(this.groupId, listeners, configMap.getMaps());
                            }
                            // Runs after the group listeners are scheduled and on this same
                            // polling thread. Key listeners are therefore only checked when the
                            // group's sign changes.
                            refreshGroupKeyMD5Map(this.groupId, configMap.getMaps());
                        }
                    } else {
                        VintageLogger
                                .error("http statics config service heartbeat get sign from server failed, sign is null, group="
                                        + this.groupId);
                    }
                } catch (VintageException vintaeEx) {
                    VintageLogger.error(new StringBuilder(128)
                            .append("VintageException happens when SubscribeNotifyThread running,details "),
                            vintaeEx);
                } catch (Exception ex) {
                    VintageLogger.error(new StringBuilder(128)
                            .append("Exception happens when SubscribeNotifyThread running,details "), ex);
                }
                long end = System.currentTimeMillis();
                VintageLogger.info("http statics config service heartbeat cost=" + (end - start));
                // Sleeps through VintageHelper.safeSleep; the loop condition checks isInterrupted
                // again after each sleep.
                VintageHelper.safeSleep(interval);
            }
        }

        private void notifyListener(final String groupId,
                Set<ConfigServiceChangeListener> listeners, final Map<String, String> configMap) {
            // Each listener gets its own job, so a slow or failing listener does not hold up or
            // break the others.
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            for (final ConfigServiceChangeListener listener : listeners) {
                // Null entries in the set are skipped.
                if (listener != null) {
                    Runnable job = new Runnable() {
                        public void run() {
                            try {
                                listener.handleDataChange(groupId, configMap, NotifyAction.heartbeat);
                            } catch (Exception e) {
                                VintageLogger.error("http statics config service notify failed, group= "
                                        + groupId + " listener=" + listener, e);
                            }
                        }
                    };
                    // The listener's own executor, when it has one, takes the job instead of the
                    // shared pool.
                    if (listener.getExecutor() != null) {
                        listener.getExecutor().execute(job);
                    } else {
                        NOTIFY_EXECUTOR_SERVICE.execute(job);
                    }
                }
            }
        }

    }

    /**
     * Key-level counterpart of notifyListener, always called with NotifyAction.heartbeat. It does
     * not skip null listeners, and the value is null for NodeDeleted.
     */
    private void notifyKeyChangeListener(final String groupId, final String key, final String value,
            Set<ConfigServiceKeyChangeListener> listeners, final NodeAction nodeAction) {
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        for (final ConfigServiceKeyChangeListener listener : listeners) {
            // Exceptions from the handler are caught inside the job, so they are logged and never
            // reach the executor.
            Runnable job = new Runnable() {
                public void run() {
                    try {
                        listener.handleKeyChange(groupId, key, value, NotifyAction.heartbeat, nodeAction);
                    } catch (Exception e) {
                        VintageLogger.error("http statics config service notify failed, group= " + groupId
                                + "key: " + key + " listener=" + listener, e);
                    }
                }
            };
            if (listener.getExecutor() != null) {
                listener.getExecutor().execute(job);
            } else {
                NOTIFY_EXECUTOR_SERVICE.execute(job);
            }
        }
    }

    /**
     * Accepts only a full key that starts with CONFIG_DEFAULT_KEY_PREFIX;
     * VintageConfigWrapper.getConfigKey extracts the group id from it. Any other key is logged and
     * gives null without a request.
     */
    @Override
    public String getSign(String key) {
        String sign = null;
        if (key.startsWith(VintageConstants.CONFIG_DEFAULT_KEY_PREFIX)) {
            String groupId = VintageConfigWrapper.getConfigKey(key);
            sign = getSign(groupId, this.heartbeatGetSignTimeout);
        } else {
            VintageLogger.error("statics config service getsign failed, the key_prefix is wrong. the key is: "
                    + key);
        }
        return sign;
    }

    /**
     * Never throws VintageException from the request; it logs it and returns null, as it also does
     * for a response that fails validation.
     */
    @Override
    public StaticsConfigMap lookup(String groupId) {
        VintageUtils.isBlank(groupId, "查找配置时,分组标识符不能为空");
        StaticsConfigMap configMaps = null;
        try {
            // As a side effect this updates groupSignMap. A polling thread may then find the sign
            // unchanged and skip notifying its listeners about a change that this call already
            // fetched.
            configMaps = lookupFromConfigServer(groupId);
        } catch (VintageException ex) {
            VintageLogger.error("statics config server proxy lookup data from server failed,", ex);
        }
        return configMaps;
    }

    /**
     * Fetches one key and returns the decoded value of the first element of the response's nodes
     * array. An invalid response, a missing body, a missing nodes array or an empty one each yield
     * null, and so does a blank value, because decoding maps blank to null.
     */
    @Override
    public String lookup(String groupId, String key) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(this.serverUrl).append("?action=").append(VintageConstants.CONFIG_SERVICE_LOOKUP).append("&group=")
                .append(encoding(groupId)).append("&key=").append(encoding(key));
        VintageLogger.debug("lookup's url is " + urlBuilder.toString());
        // Unlike getSign, this request is not wrapped in a catch, so whatever the client or parser
        // throws reaches the caller.
        String responseData = this.httpClient.getAsync(urlBuilder.toString(), true);
        ResponsePacket reponsePacket = ResponsePacket.parser(responseData, true);
        String result = null;
        if (VintageUtils.validateResponse(reponsePacket, VintageConstants.CONFIG_SERVICE_LOOKUP)) {
            JsonNode jsonNode = reponsePacket.getJsonNodeBody();
            if (jsonNode == null) {
                return result;
            }
            JsonNode nodes = jsonNode.get("nodes");
            if (nodes == null) {
                return result;
            }
            Iterator<JsonNode> iterator = nodes.getElements();
            if (iterator == null || !iterator.hasNext()) {
                return result;
            }
            result = decoding((iterator.next()).get("value").getValueAsText());
        }
        return result;
    }

    /**
     * URL-encodes with DEFAULT_URL_ENCODING. A blank input gives null, and an unsupported charset
     * leaves the input unencoded after logging.
     */
    private String encoding(String parameter) {
        if (StringUtils.isBlank(parameter)) {
            return null;
        } else {
            try {
                return URLEncoder.encode(parameter, VintageConstants.DEFAULT_URL_ENCODING);
            } catch (UnsupportedEncodingException ex) {
                VintageLogger.error("urlEncoder.encode has exception,parameter is " + parameter, ex);
                return parameter;
            }
        }
    }

    /**
     * Reverses encoding with the same charset. Blank gives null, and an unsupported charset
     * returns the input unchanged.
     */
    private String decoding(String parameter) {
        if (StringUtils.isBlank(parameter)) {
            return null;
        } else {
            try {
                return URLDecoder.decode(parameter, VintageConstants.DEFAULT_URL_ENCODING);
            } catch (UnsupportedEncodingException ex) {
                VintageLogger.error("urlEncoder.decode has exception,parameter is " + parameter, ex);
                return parameter;
            }
        }
    }

    /**
     * Loads every key of a group. It returns the parsed map only when the response validates and
     * StaticsConfigMap.parser yields a non-null result; otherwise it returns null and leaves
     * groupSignMap untouched.
     */
    private StaticsConfigMap lookupFromConfigServer(String groupId) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(this.serverUrl).append("?action=").append(VintageConstants.CONFIG_SERVICE_LOOKUP).append("&group=")
                .append(encoding(groupId));
        VintageLogger.debug("lookup's url is " + urlBuilder.toString());
        String responseData = this.httpClient.getAsync(urlBuilder.toString(), true);
        ResponsePacket reponsePacket = ResponsePacket.parser(responseData, true);
        if (VintageUtils.validateResponse(reponsePacket, VintageConstants.CONFIG_SERVICE_LOOKUP)) {
            // The JSON body is turned back into text so that StaticsConfigMap.parser can read the
            // sign and the key-value map from it.
            String jsonData = reponsePacket.getJsonNodeBody().toString();
            StaticsConfigMap staticConfig = StaticsConfigMap.parser(jsonData);
            if (staticConfig != null) {
                VintageLogger.info("statics config lookup success,  code = " + reponsePacket.getStatusCode()
                        + " response=" + staticConfig.toLogJson());
                String groupKey = this.configWrapper.buildConfigKey(groupId);
                // Caches the sign under the wrapper-built key. This is the key the polling thread
                // reads, so the cached sign always belongs to a map that was fully loaded.
                groupSignMap.put(groupKey, staticConfig.getSign());
                return staticConfig;
            } else {
                VintageLogger.error("statics config lookup failed, result is null,  code = "
                        + reponsePacket.getStatusCode() + " response=" + reponsePacket.toString());
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Double-checked registration: the unsynchronized contains skips the lock once a group is
     * known. The second check inside the lock ensures that two subscribers racing on a new group
     * start only one thread.
     */
    private void createNotifyThreadIfNeed(String groupId) {
        if (!groupIdList.contains(groupId)) {
            synchronized (groupIdList) {
                if (!groupIdList.contains(groupId)) {
                    groupIdList.add(groupId);
                    Thread notifyThread =
                            new configSubscribeNotifyThread("statics-notify-thread-" + groupId + "-"
                                    + notifyThreadNumber.incrementAndGet(), groupId,
                                    configWrapper.getHeartbeatInterval());
                    // Daemon, so polling threads never keep the JVM alive.
                    notifyThread.setDaemon(true);
                    notifyThread.start();
                }
            }
        }

    }

    /**
     * Requests only the group's sign, a small value, and uses it to detect change cheaply before a
     * full lookup. Every exception, including a response without a sign field, is caught and
     * logged, and the method then returns null.
     */
    public String getSign(String groupId, long timeout) {
        VintageUtils.isBlank(groupId, "获取sign时,分组标识符不能为空");
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(this.serverUrl).append("?action=").append(VintageConstants.CONFIG_SERVICE_GETSIGN).append("&group=")
                .append(encoding(groupId));
        VintageLogger.debug("getSign's url is " + urlBuilder.toString());

        String sign = null;

        try {
            String responseData = httpClient.getAsync(urlBuilder.toString(), timeout);
            ResponsePacket reponsePacket = ResponsePacket.parser(responseData, true);
            if (VintageUtils.validateResponse(reponsePacket, VintageConstants.CONFIG_SERVICE_GETSIGN)) {
                JsonNode jsonNode = reponsePacket.getJsonNodeBody();
                if (jsonNode != null) {
                    // The sign is read as text from the sign field of the response body.
                    sign = jsonNode.get("sign").getValueAsText();
                    VintageLogger.info("statics config getsign success,  code = " + reponsePacket.getStatusCode()
                            + " sign=" + sign);
                }
            }
        } catch (Exception e) {
            VintageLogger.error("statics config service getsign failed,", e);
            sign = null;
        }
        return sign;
    }

    public void setHeartbeatGetSignTimeout(final int heartbeatGetSignTimeout) {
        this.heartbeatGetSignTimeout = heartbeatGetSignTimeout;
    }

    /**
     * Always returns true. Adding the same listener twice keeps a single entry, because the set
     * ignores duplicates.
     */
    @Override
    public boolean subscribeNodeChanges(String groupId, ConfigServiceChangeListener listener) {
        VintageUtils.isBlank(groupId, "订阅分组配置变更时,分组标识符不能为空");
        // Get-or-create under the map's lock, so that concurrent subscribers to a new group end up
        // sharing one listener set.
        synchronized (dataChangeListeners) {
            Set<ConfigServiceChangeListener> listeners = dataChangeListeners.get(groupId);

            if (listeners == null) {
                // 保存group到监听器之间的映射关系
                listeners = new CopyOnWriteArraySet<ConfigServiceChangeListener>();
                dataChangeListeners.put(groupId, listeners);
            }

            // 将当前监听器注册到group对应的监听器列表里
            listeners.add(listener);
            VintageLogger.info("subscribe http statics config service data change, group=" + groupId
                    + " listener_count=" + listeners.size());
        }
        // Called outside the lock, because it takes its own lock on groupIdList.
        createNotifyThreadIfNeed(groupId);
        return true;
    }



    /**
     * Leaves the group's set in the map even when it becomes empty; the polling thread keeps
     * running and skips notification while the set is empty.
     */
    @Override
    public boolean unsubscribeNodeChanges(String groupId, ConfigServiceChangeListener listener) {
        VintageUtils.isBlank(groupId, "取消订阅分组配置变更时,分组标识符不能为空");
        synchronized (dataChangeListeners) {
            Set<ConfigServiceChangeListener> listeners = dataChangeListeners.get(groupId);

            // 将当前监听器从group对应的监听器列表中舍去
            if (listeners != null) {
                listeners.remove(listener);
                VintageLogger.info("unsubscribe http statics config service data change, group=" + groupId
                        + " listener_count=" + listeners.size());
            }

        }
        return true;
    }

    /**
     * Drops every group listener but not the key listeners, and the group's polling thread is not
     * stopped.
     */
    @Override
    public boolean unsubscribeAllNodeChanges(String groupId) {
        VintageUtils.isBlank(groupId, "取消订阅分组配置变更的所有事件时,分组标识符不能为空");
        synchronized (dataChangeListeners) {
            dataChangeListeners.remove(groupId);
            VintageLogger.info("unsubscribe http statics config service  all data change, group=" + groupId);
        }

        return true;
    }

    /**
     * Clears group listeners for all groups; key listeners and polling threads are left as they
     * are.
     */
    @Override
    public boolean unsubscribeAllNodeChanges() {

        synchronized (dataChangeListeners) {
            dataChangeListeners.clear();
            VintageLogger.info("unsubscribe http statics config service all data change");
        }

        return true;
    }

    /**
     * Key listeners are stored under buildConfigGroupKey(groupId, key), the same composite key
     * that refreshGroupKeyMD5Map looks up. Both places must build it the same way for
     * notifications to arrive.
     */
    @Override
    public boolean subscribeKeyChanges(String groupId, String key, ConfigServiceKeyChangeListener listener) {

        VintageUtils.isBlank(groupId, "订阅分组某一个key配置变更时,分组标识符不能为空");
        VintageUtils.isBlank(key, "订阅分组某一个key配置变更时,key不能为空");
        String groupKey = VintageConfigWrapper.buildConfigGroupKey(groupId, key);
        synchronized (groupKeyDataChangeListeners) {
            Set<ConfigServiceKeyChangeListener> listeners = groupKeyDataChangeListeners.get(groupKey);

            if (listeners == null) {
                // 保存group到监听器之间的映射关系
                listeners = new CopyOnWriteArraySet<ConfigServiceKeyChangeListener>();
                groupKeyDataChangeListeners.put(groupKey, listeners);
            }

            // 将当前监听器注册到groupKey对应的监听器列表里
            listeners.add(listener);
            VintageLogger.info("subscribe http statics config service key change, group=" + groupId
                    + ", key: " + key + ", groupKey: " + groupKey + ", listener_count=" + listeners.size());
        }

        // A key subscription needs the group's polling thread too, because key changes are only
        // found while a group change is being processed.
        createNotifyThreadIfNeed(groupId);
        return true;

    }

    /**
     * Returns true whether or not a listener set existed for the key.
     */
    @Override
    public boolean unsubscribeKeyChanges(String groupId, String key, ConfigServiceKeyChangeListener listener) {
        VintageUtils.isBlank(groupId, "取消订阅分组某一个key配置变更时,分组标识符不能为空");
        VintageUtils.isBlank(key, "取消订阅分组某一个key配置变更时,key不能为空");
        String groupKey = VintageConfigWrapper.buildConfigGroupKey(groupId, key);
        synchronized (groupKeyDataChangeListeners) {
            Set<ConfigServiceKeyChangeListener> listeners = groupKeyDataChangeListeners.get(groupKey);
            if (listeners == null) {
                return true;
            }

            // 将当前监听器从group对应的监听器列表中舍去
            listeners.remove(listener);

            VintageLogger.info("unsubscribe http statics config service key change, group=" + groupId
                    + ", key: " + key + ", listener_count=" + listeners.size());
        }
        return true;
    }

    /**
     * Diffs a group's new values against stored MD5 digests and notifies key listeners. Example:
     * stored {a: md5("1"), b: md5("2")}, new map {a: "1", b: "3", c: "4"}, with listeners on every
     * key. a matches and nothing happens; b's digest is replaced and NodeValueChanged is sent with
     * "3"; c is left over and is recorded with NodeCreated. A null map counts as empty, so every
     * stored key is deleted.
     */
    public void refreshGroupKeyMD5Map(String groupId, Map<String, String> newKeyValueMap) {

        // The copy has each handled key removed below, so what is left is the new keys, and the
        // caller's map is never changed.
        Map<String, String> copiedNewKeyValueMap = new HashMap<String, String>();
        copiedNewKeyValueMap.putAll(newKeyValueMap == null ? new HashMap<String, String>() : newKeyValueMap);
        ConcurrentHashMap<String, String> keyValueMd5Map = groupKeyMD5Map.get(groupId);

        // A group seen for the first time starts with no digests. A key that already exists on the
        // server is therefore reported as NodeCreated on the first refresh after someone
        // subscribes to it.
        if (keyValueMd5Map == null) {
            keyValueMd5Map = new ConcurrentHashMap<String, String>();
            groupKeyMD5Map.put(groupId, keyValueMd5Map);
        }

        // 对已经存在的key进行更新或删除
        if (keyValueMd5Map.size() > 0) {
            // Entries are removed during this loop. ConcurrentHashMap iterators are weakly
            // consistent and do not throw ConcurrentModificationException.
            for (Map.Entry<String, String> entry : keyValueMd5Map.entrySet()) {
                String key = entry.getKey();
                String md5 = entry.getValue();
                String groupKey = VintageConfigWrapper.buildConfigGroupKey(groupId, key);
                String newValue = copiedNewKeyValueMap.get(key);
                Set<ConfigServiceKeyChangeListener> listeners = groupKeyDataChangeListeners.get(groupKey);
                // A key missing from the new map is dropped and NodeDeleted is sent, if any
                // listener is registered.
                if (newValue == null) {
                    VintageLogger.info("Delete key, groupId: " + groupId + ", key: " + key);
                    // 已经不存在的key则进行删除
                    keyValueMd5Map.remove(key);
                    notifyKeyChangeListener(groupId, key, null, listeners, NodeAction.NodeDeleted);
                } else if (listeners != null && !listeners.isEmpty()) {
                    // Digests are compared only while the key has listeners. Without listeners the
                    // stored digest is not updated, so a later subscriber is compared against the
                    // old digest.
                    String newMd5 = MD5Utils.md5(newValue);
                    VintageLogger.info("GroupKey md5 compare, old: " + md5 + ", new: " + newMd5
                            + ", groupId: " + groupId + ", key: " + key + ", value: " + newValue);
                    // 对于需要更新的变量进行更新
                    if (!StringUtils.equals(md5, newMd5)) {
                        keyValueMd5Map.put(key, newMd5);
                        notifyKeyChangeListener(groupId, key, newValue, listeners, NodeAction.NodeValueChanged);
                    }
                }
                // Removing the key here keeps the second loop limited to keys that were not stored
                // before.
                copiedNewKeyValueMap.remove(key);
            }
        }

        // 对新增的key进行新增
        for (Map.Entry<String, String> entry : copiedNewKeyValueMap.entrySet()) {
            // New keys without listeners are skipped and not stored, so a key first gets a digest
            // only when someone listens to it.
            String groupKey = VintageConfigWrapper.buildConfigGroupKey(groupId, entry.getKey());
            Set<ConfigServiceKeyChangeListener> listeners = groupKeyDataChangeListeners.get(groupKey);
            if (listeners == null || listeners.isEmpty()) {
                continue;
            }
            String md5 = MD5Utils.md5(entry.getValue());
            VintageLogger.info("Add new key, groupId: " + groupId + ", key: " + entry.getKey() + ", value: "
                    + entry.getValue());
            keyValueMd5Map.put(entry.getKey(), md5);
            notifyKeyChangeListener(groupId, entry.getKey(), entry.getValue(),
                    groupKeyDataChangeListeners.get(groupKey), NodeAction.NodeCreated);
        }

    }

    /**
     * Returns null, not an empty list, when the response is invalid, has no keys array, or the
     * array is empty. Otherwise it returns each element as text, in response order.
     */
    @Override
    public List<String> getKeyListByGroup(String groupId) {
        VintageUtils.isBlank(groupId, "查找key列表时,分组标识符不能为空");
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(this.serverUrl).append("?action=").append(VintageConstants.CONFIG_SERVICE_STATICS_GETKEYS).append("&group=")
                .append(encoding(groupId));
        VintageLogger.debug("getkeys url is " + urlBuilder.toString());
        String responseData = this.httpClient.getAsync(urlBuilder.toString(), false);
        ResponsePacket packet = ResponsePacket.parser(responseData, true);
        List<String> nodeList = null;
        if (VintageUtils.validateResponse(packet, VintageConstants.CONFIG_SERVICE_STATICS_GETKEYS)) {
            if (packet.getJsonNodeBody() == null || packet.getJsonNodeBody().get("keys") == null) {
                return nodeList;
            }
            Iterator<JsonNode> iterator = packet.getJsonNodeBody().get("keys").getElements();
            if (iterator == null || !iterator.hasNext()) {
                return nodeList;
            }
            nodeList = new ArrayList<String>();
            while (iterator.hasNext()) {
                JsonNode jsonNode = iterator.next();
                nodeList.add(jsonNode.getValueAsText());
            }
        }
        return nodeList;
    }

    /**
     * Sends the values URL-encoded as POST form fields. Success needs a validated response whose
     * body has a success field that is true; a validated response without it throws the exception
     * built from the packet. A response that fails validation returns false without throwing.
     */
    @Override
    public boolean register(String groupId, String key, String value) {
        VintageUtils.isBlank(groupId, "注册配置信息时,分组标识符不能为空");
        VintageUtils.isBlank(key, "注册配置信息时,配置信息的key不能为空");
        VintageUtils.isBlank(value, "注册配置信息时,配置信息的value不能为空");
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("action", VintageConstants.CONFIG_SERVICE_REGISTER);
        nameValuePairs.put("group", encoding(groupId));
        nameValuePairs.put("key", encoding(key));
        nameValuePairs.put("value", encoding(value));
        String responseData = this.httpClient.post(this.serverUrl, nameValuePairs);
        ResponsePacket packet = ResponsePacket.parser(responseData, true);
        boolean registerSuccess = false;
        if (VintageUtils.validateResponse(packet, VintageConstants.CONFIG_SERVICE_REGISTER)) {
            registerSuccess = (packet.getJsonNodeBody() != null)
                    && (packet.getJsonNodeBody().get("success") != null)
                    && JsonUtil.getJsonBooleanValue(packet.getJsonNodeBody().get("success"), false);
            VintageLogger.info(new StringBuilder(128).append("statics-config service ").append(VintageConstants.CONFIG_SERVICE_REGISTER)
                    .append("[").append(registerSuccess).append("], code=").append(packet.getStatusCode())
                    .append(", response=").append(packet.toString()));
            if (!registerSuccess) {
                throw VintageUtils.buildException(packet);
            }
        }
        return registerSuccess;
    }

    /**
     * Works like register without a value: a validated response must carry success=true or an
     * exception is thrown, and a response that fails validation returns false.
     */
    @Override
    public boolean unregister(String groupId, String key) {
        VintageUtils.isBlank(groupId, "取消注册配置信息时,分组标识符不能为空");
        VintageUtils.isBlank(key, "取消注册配置信息时,配置信息的key不能为空");
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("action", VintageConstants.CONFIG_SERVICE_UNREGISTER);
        nameValuePairs.put("group", encoding(groupId));
        nameValuePairs.put("key", encoding(key));
        String responseData = this.httpClient.post(this.serverUrl, nameValuePairs);
        ResponsePacket packet = ResponsePacket.parser(responseData, true);
        boolean unregisterSuccess = false;
        if (VintageUtils.validateResponse(packet, VintageConstants.CONFIG_SERVICE_UNREGISTER)) {
            unregisterSuccess = (packet.getJsonNodeBody() != null)
                    && (packet.getJsonNodeBody().get("success") != null)
                    && JsonUtil.getJsonBooleanValue(packet.getJsonNodeBody().get("success"), false);
            VintageLogger.info(new StringBuilder(128).append("statics-config service ").append(VintageConstants.CONFIG_SERVICE_UNREGISTER)
                    .append("[").append(unregisterSuccess).append("], code=").append(packet.getStatusCode())
                    .append(", response=").append(packet.toString()));
            if (!unregisterSuccess) {
                throw VintageUtils.buildException(packet);
            }
        }
        return unregisterSuccess;
    }

}
