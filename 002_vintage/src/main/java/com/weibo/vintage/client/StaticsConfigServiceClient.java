/*
 * Client for a static configuration service that holds key-value entries in groups. lookup of a
 * whole group reads from a repository factory and, on the first lookup of each group, subscribes a
 * listener that writes pushed group data back into that repository. All other operations,
 * including single-key lookup, go straight to the HTTP proxy. The proxy and the repository factory
 * share groupSignMap, and start and close drive the proxy together with the periodic snapshot dump
 * at the static config dump interval.
 */
package com.weibo.vintage.client;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.listener.ConfigServiceChangeListener;
import com.weibo.vintage.listener.ConfigServiceKeyChangeListener;
import com.weibo.vintage.model.NotifyAction;
import com.weibo.vintage.model.StaticsConfigMap;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.proxy.StaticsConfigServerProxy;
import com.weibo.vintage.repository.DataRepositoryFactory;
import com.weibo.vintage.repository.StaticsConfigHttpRemoteRepository;
import com.weibo.vintage.service.StatefulService;
import com.weibo.vintage.service.StaticConfigService;
import com.weibo.vintage.utils.VintageConfigWrapper;
import com.weibo.vintage.utils.VintageConstants;
import com.weibo.vintage.utils.VintageLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.apache.commons.lang.StringUtils;

/**
 * 静态配置服务客户端的实现类.
 */
public class StaticsConfigServiceClient implements StatefulService {
    private StaticConfigService httpStaticsConfigService;

    private DataRepositoryFactory<StaticsConfigMap> dataRepositoryFactory;

    private VintageConfigWrapper configWrapper;

    /**
     * The same map instance is given to both the proxy and the repository factory.
     */
    private final ConcurrentHashMap<String, String> groupSignMap = new ConcurrentHashMap<String, String>(); //用于存储分组signature的Map

    /**
     * Entries are raw group ids, not the built config keys, so the repository is keyed one way and
     * this list another.
     */
    private List<String> lookupedGroupList = new CopyOnWriteArrayList<String>(); //被查找过的分组集合

    public StaticsConfigServiceClient(VintageConfig config) {
        if(config == null) {
            throw new NullPointerException("vintage config is null.please initialize it.");
        }
        // The caller's config is changed in place to use the default config snapshot directory.
        if(StringUtils.isBlank(config.getSnapshotDir())) {
            config.setSnapshotDir(VintageConstants.DEFAULT_CONFIG_SERVER_SNAPSHOT_DIR);
        }
        this.httpStaticsConfigService = new StaticsConfigServerProxy(config, groupSignMap);
        configWrapper = new VintageConfigWrapper(config);
        this.dataRepositoryFactory = new DataRepositoryFactory<StaticsConfigMap>(new StaticsConfigHttpRemoteRepository(httpStaticsConfigService), configWrapper, groupSignMap);
    }

    @Override
    public boolean start() {
        boolean isSuccess = false;
        try {
            // The proxy's start result is returned; any exception, including one from scheduling
            // the snapshot dump, is logged and makes the result false.
            isSuccess = httpStaticsConfigService.start();
            dataRepositoryFactory.startCacheDumpSnapshot(configWrapper.getConfig().getStaticsConfigDumpInterval());
        } catch (Exception e) {
            VintageLogger.error("statics config client start http config service failed, ", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public void close() {
        // Both steps share one try block, so a failure closing the proxy means the snapshot dump
        // is not stopped.
        try {
            this.httpStaticsConfigService.close();
            dataRepositoryFactory.stopCacheDumpSnapshot();
        } catch (Exception e) {
            VintageLogger.error("statics config client close http naming service failed,", e);
        }
    }

    public Map<String, String> lookup() throws VintageException {
        return lookup(VintageConstants.CONFIG_DEFAULT_GROUP_ID);
    }

    public Map<String, String> lookup(String groupId) throws VintageException {
        if (StringUtils.isBlank(groupId)) {
            throw new VintageException(ExcepFactor.E_PARAM_INVALID_ERROR, "group", "查找配置时,分组标识符不能为空", groupId);
        }
        // Built from the group id alone through the wrapper, so the service id is not passed in.
        final String subscribeGroupKey = configWrapper.buildConfigKey(groupId);

        // The map is taken from the repository before the subscription below is set up, so the
        // first call for a group gets what the repository's get returns.
        Map<String, String> configDataMap = dataRepositoryFactory.get(subscribeGroupKey).getMaps();
        // Checked without the lock, then again under it, so two threads on their first lookup of
        // the same group subscribe only once.
        if (!lookupedGroupList.contains(groupId)) {
            synchronized (lookupedGroupList) {
                if (!lookupedGroupList.contains(groupId)) {
                    lookupedGroupList.add(groupId);
                    // 首次查找该分组时订阅数据变化，用于刷新缓存
                    subscribeGroupDataChanges(groupId, new ConfigServiceChangeListener() {
                        @Override
                        public void handleDataChange(String groupId, Object data, NotifyAction notifyAction) throws Exception {
                            // The pushed data is cast to a String map unchecked and stored under
                            // the key captured from the enclosing lookup, replacing what later
                            // group lookups read.
                            dataRepositoryFactory.setCache(subscribeGroupKey, new StaticsConfigMap(groupId, (Map<String, String>) data), false);
                        }

                        @Override
                        public Executor getExecutor() {
                            return null;
                        }
                    });
                }
            }
        }
        return configDataMap;
    }

    public String lookup(String groupId ,String key) throws VintageException {
        // Asks the proxy directly, with no blank check on the group id and no use of the
        // repository or the subscription bookkeeping.
        return this.httpStaticsConfigService.lookup(groupId, key);
    }

    public boolean subscribeGroupDataChanges(String groupId, ConfigServiceChangeListener listener) throws VintageException {
        // Group-level subscription goes through the proxy's subscribeNodeChanges; lookup uses this
        // to register its cache-refresh listener.
        return this.httpStaticsConfigService.subscribeNodeChanges(groupId, listener);
    }

    public boolean subscribeKeyChanges(String groupId, String key, ConfigServiceKeyChangeListener listener) throws VintageException {
        return this.httpStaticsConfigService.subscribeKeyChanges(groupId, key, listener);
    }

    public boolean unsubscribeNodeChanges(String groupId, ConfigServiceChangeListener listener) throws VintageException {
        return this.httpStaticsConfigService.unsubscribeNodeChanges(groupId, listener);
    }

    public boolean unsubscribeKeyChanges(String groupId, String key, ConfigServiceKeyChangeListener listener) {
        return this.httpStaticsConfigService.unsubscribeKeyChanges(groupId, key, listener);
    }

    public boolean unsubscribeAllNodeChanges(String groupId) throws VintageException {
        return this.httpStaticsConfigService.unsubscribeAllNodeChanges(groupId);
    }

    public boolean unsubscribeAllNodeChanges() throws VintageException {
        return this.httpStaticsConfigService.unsubscribeAllNodeChanges();
    }

    public List<String> getKeyListByGroup(String groupId) throws VintageException {
        return this.httpStaticsConfigService.getKeyListByGroup(groupId);
    }

    public boolean register(String groupId, String key, String value) throws VintageException {
        // Writes go straight to the proxy; the cached group map is refreshed only through the
        // change listener that lookup set up.
        return this.httpStaticsConfigService.register(groupId, key, value);
    }

    public boolean unregister(String groupId, String key) throws VintageException {
        return this.httpStaticsConfigService.unregister(groupId, key);
    }

}
