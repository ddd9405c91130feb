/*
 * Reads, writes and deletes snapshots of static config and naming cluster data through a
 * SnapshotProcessor, choosing the snapshot address from the key prefix. Config keys map to a group
 * from VintageConfigWrapper.getConfigKey with a null service id. Naming keys map to a cluster id
 * and service id pair. Values are serialised with toJson on write and parsed back with
 * StaticsConfigMap.parser or NamingServiceCluster.parser on read, and the sign comes from the
 * stored JSON's sign field. Exceptions from the processor are logged and turned into null or false
 * rather than thrown.
 */
package com.weibo.vintage.repository;

import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.StaticsConfigMap;
import com.weibo.vintage.processor.SnapshotProcessor;
import com.weibo.vintage.utils.JsonHelper;
import com.weibo.vintage.utils.VintageConfigWrapper;
import com.weibo.vintage.utils.VintageConstants;
import com.weibo.vintage.utils.VintageLogger;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class SnapshotRepository<T> implements DataRepository<T> {

    /**
     * Set by the constructor or the setter; every read, write and delete goes through it, so it
     * must be set before any call.
     */
    private SnapshotProcessor snapshotProcessor;

    public void setSnapshotProcessor(SnapshotProcessor snapshotProcessor) {
        this.snapshotProcessor = snapshotProcessor;
    }
    
    public SnapshotRepository(SnapshotProcessor snapshotProcessor) {
    this.snapshotProcessor = snapshotProcessor;
   }

    /**
     * Returns null when the key has neither prefix, when no snapshot exists, or when reading or
     * parsing fails. The config prefix is tested first, so a key matching both prefixes takes the
     * config branch.
     */
    public String getSign(String key) {
        String sign = null;
        if (key.startsWith(VintageConstants.CONFIG_DEFAULT_KEY_PREFIX)) {
            try {
                String jsonConfig = snapshotProcessor.getConfigInfoFromSnapshot(VintageConfigWrapper.getConfigKey(key), null);
                if (jsonConfig != null) {
                    JsonNode jsNode = JsonHelper.parserStringToJsonNode(jsonConfig);
                    // If the stored JSON has no sign field this throws, lands in the catch and
                    // leaves sign null.
                    sign = jsNode.getFieldValue("sign").getValueAsText();
                }else{
                    return null;
                }
            } catch (Exception ex) {
                VintageLogger.error(new StringBuilder(64).append("exception happens when get sign snapshot, group= ")
                        .append(VintageConfigWrapper.getConfigKey(key)).append(" ;error_message: "), ex);
            }
        } else if (key.startsWith(VintageConstants.NAMING_DEFAULT_KEY_PREFIX)) {

            // Same lookup as the config branch but addressed by cluster id first and service id
            // second, the order that set and delete also use.
            String serviceId = VintageConfigWrapper.getNamingServiceId(key);
            String clusterId = VintageConfigWrapper.getNamingClusterId(key);
            try {
                String configJson = snapshotProcessor.getConfigInfoFromSnapshot(clusterId, serviceId);
                if (configJson != null) {
                    JsonNode jsNode = JsonHelper.parserStringToJsonNode(configJson);
                    sign = jsNode.getFieldValue("sign").getValueAsText();
                } else {
                    return null;
                }
            } catch (Exception ex) {
                VintageLogger.error(new StringBuilder(64).append("exception happens when get sign snapshot, cluster= ")
                        .append(clusterId).append(" service= ").append(serviceId).append(" ;error_message: "), ex);
            }
        }
        return sign;
    }

    /**
     * Unlike getSign, a missing snapshot is not checked for here: the JSON string goes straight to
     * the parser, and any exception is logged and leaves the result null.
     */
    public T get(String key) {
        if (key.startsWith(VintageConstants.CONFIG_DEFAULT_KEY_PREFIX)) {
            StaticsConfigMap configData = null;
            try {
                String jsonConfig = snapshotProcessor.getConfigInfoFromSnapshot(VintageConfigWrapper.getConfigKey(key), null);
                configData = StaticsConfigMap.parser(jsonConfig);
            } catch (Exception ex) {
                VintageLogger.error(new StringBuilder(64)
                        .append("exception happens when get config snapshot, group= ")
                        .append(VintageConfigWrapper.getConfigKey(key)).append(" ;error_message: "),ex);
            }
            // Unchecked cast, so if the caller's T is not StaticsConfigMap the ClassCastException
            // appears only where the value is used.
            return (T) configData;

        } else if (key.startsWith(VintageConstants.NAMING_DEFAULT_KEY_PREFIX)) {
            String serviceId = VintageConfigWrapper.getNamingServiceId(key);
            String clusterId = VintageConfigWrapper.getNamingClusterId(key);

            NamingServiceCluster cluster = null;
            try {
                String configJson = snapshotProcessor.getConfigInfoFromSnapshot(clusterId, serviceId);
                cluster = NamingServiceCluster.parser(configJson);
            } catch (Exception ex) {
                VintageLogger.error(new StringBuilder(64).append("exception happens when get config snapshot, cluster= ").append(
                        clusterId).append(" service= ").append(serviceId).append(" ;error_message: "),ex);
            }
            return (T) cluster;
        }
        // Keys with neither prefix yield null.
        return null;
    }

    /**
     * value must be a StaticsConfigMap for config keys and a NamingServiceCluster for naming keys.
     * The cast and toJson run outside the try, so a wrong type or a null value throws instead of
     * returning false.
     */
    public boolean set(String key, T value) {
        boolean setSuccess = false;
        String jsonData = "";
        String serviceId = "default";
        // For a key with neither prefix these defaults are kept, so the initial jsonData is saved
        // with cluster and service both set to default.
        String clusterId = "default";

        if (key.startsWith(VintageConstants.CONFIG_DEFAULT_KEY_PREFIX)) {
            jsonData = ((StaticsConfigMap) value).toJson();
            clusterId = VintageConfigWrapper.getConfigKey(key);
            // A null service id marks a config snapshot, matching the null passed when reading one
            // in get and getSign.
            serviceId = null;
        } else if (key.startsWith(VintageConstants.NAMING_DEFAULT_KEY_PREFIX)) {
            serviceId = VintageConfigWrapper.getNamingServiceId(key);
            clusterId = VintageConfigWrapper.getNamingClusterId(key);
            jsonData = ((NamingServiceCluster) value).toJson();
        }
        try {
            snapshotProcessor.saveSnaptshot(clusterId, serviceId, jsonData);
            setSuccess = true;
        } catch (Exception ex) {
            VintageLogger.error(new StringBuilder(128).append("exception happens when save snapshot, cluster= ").append(
                    clusterId).append(" service= ").append(serviceId).append(" config= ").append(jsonData).append(" ;error_message: "),ex);
        }
        return setSuccess;
    }

    /**
     * Config snapshots are removed by group alone through removeStaticsConfigInfo, naming
     * snapshots by cluster and service through removeSnapshot. A key with neither prefix returns
     * false without touching the processor.
     */
    public boolean delete(String key) {
        boolean setSuccess = false;
        if (key.startsWith(VintageConstants.CONFIG_DEFAULT_KEY_PREFIX)) {

            try {
                snapshotProcessor.removeStaticsConfigInfo(VintageConfigWrapper.getConfigKey(key));
                setSuccess = true;
            } catch (Exception ex) {
                VintageLogger.error(new StringBuilder(128).append("exception happens when save config snapshot, group= ").append(key)
                        .append("; error_message: "),ex);
            }

        } else if (key.startsWith(VintageConstants.NAMING_DEFAULT_KEY_PREFIX)) {
            String serviceId = VintageConfigWrapper.getNamingServiceId(key);
            String clusterId = VintageConfigWrapper.getNamingClusterId(key);
            try {
                snapshotProcessor.removeSnapshot(clusterId, serviceId);
                setSuccess = true;
            } catch (Exception ex) {
                VintageLogger.error(new StringBuilder(64).append("exception happens when delete config snapshot, cluster= ").append(
                        clusterId).append(" service= ").append(serviceId).append(" ;error_message: "),ex);
            }
        }
        return setSuccess;
    }

    public Map<String, T> loop(int cursor, int count) {
        return null;
    }

    public int size() {
        return 0;
    }

    public RepositoryLocation getLocation() {
        return RepositoryLocation.local;
    }

    public String toString() {
        return "snapshot";
    }

    public boolean isAlive() {
        return true;
    }

    public boolean tryRepair() {
        return false;
    }
}
