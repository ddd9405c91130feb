/*
 * Holds a VintageConfig and turns its service id and root namespace into keys, both slash paths
 * like /ns/svc and hash-joined keys like ns#svc. The root namespace comes from getRootKey, chosen
 * by service type. The parsing methods split keys back into ids; each first runs preProcessKey and
 * returns null when the separator is missing or the extracted part is empty.
 */
package com.weibo.vintage.utils;

import com.weibo.vintage.model.ServiceType;
import com.weibo.vintage.model.VintageConfig;

public class VintageConfigWrapper {
	private static final String ZK_SPLIT_CHAR = "/";
	private static final String SPLIT_CHAR = "#";

	private VintageConfig config;

	public VintageConfigWrapper(VintageConfig config) {
		super();
		this.config = config;
	}

	public String buildNamingPullServerUrl() {
		return config.getPullServerAddress().toString();
	}

	public String buildConfigServerUrl() {
		return null;
	}

	// 获取service对应的zk key
	public String getZkServiceKey() {
		// With root namespace ns and service id svc this gives /ns/svc; buildZkClusterKey appends
		// /clusterId to it.
		return ZK_SPLIT_CHAR + getRootKey() + ZK_SPLIT_CHAR + config.getServiceId();
	}

	// 获取服务ID
	public String getServiceId() {
		return config.getServiceId();
	}

	// 获取支持群组的服务ID
	public String getServiceKey() {
		// With root ns and service svc this gives ns#svc, which buildNamingKey then extends.
		return getRootKey() + SPLIT_CHAR + config.getServiceId();
	}

	public String buildZkClusterKey(String clusterId) {
		return getZkServiceKey() + ZK_SPLIT_CHAR + clusterId;
	}

	public String buildClusterKey(String serviceId, String clusterId) {
		return VintageConstants.NAMING_DEFAULT_KEY_PREFIX + serviceId + SPLIT_CHAR + clusterId;
	}

	public static String buildConfigGroupKey(String groupId, String key) {
		return VintageConstants.CONFIG_DEFAULT_KEY_PREFIX + groupId + SPLIT_CHAR + key;
	}

	public String buildConfigKey(String groupId) {
		return VintageConstants.CONFIG_DEFAULT_KEY_PREFIX + groupId;
	}

	public static String getConfigKey(String groupId) {
		if (groupId.startsWith(VintageConstants.CONFIG_DEFAULT_KEY_PREFIX)) {
			return groupId.substring(VintageConstants.CONFIG_DEFAULT_KEY_PREFIX.length(), groupId.length());
		} else {
			return groupId;
		}
	}

	public String buildNamingKey(String clusterId, String nodeId) {
		// Mixes both separators: root ns, service svc, cluster c1 and node n1 give ns#svc/c1/n1.
		return getServiceKey() + ZK_SPLIT_CHAR + clusterId + ZK_SPLIT_CHAR + nodeId;
	}

	public static String getNamingServiceId(String key) {
		key = preProcessKey(key, SPLIT_CHAR);
		if (key == null || key.isEmpty()) {
			return null;
		}

		// Takes the text from character 8, the length of the /config/ prefix, up to the first #,
		// so /naming/svc#c1 yields svc. The next step finds no # in that cut and keeps it whole. A
		// first # before position 8 throws StringIndexOutOfBoundsException.
		String qualifiedString = key.substring(VintageConstants.CONFIG_DEFAULT_KEY_PREFIX.length(), key.indexOf(SPLIT_CHAR));
		qualifiedString = qualifiedString.substring(qualifiedString.indexOf(SPLIT_CHAR) + SPLIT_CHAR.length(),
				qualifiedString.length());

		return qualifiedString.isEmpty() ? null : qualifiedString;
	}

	public static String getNamingClusterId(String key) {
		key = preProcessKey(key, SPLIT_CHAR);
		if (key == null || key.isEmpty()) {
			return null;
		}
		// Everything after the first #: /naming/svc#c1# is trimmed to /naming/svc#c1 and yields
		// c1.
		String qualifiedString = key.substring(key.indexOf(SPLIT_CHAR) + SPLIT_CHAR.length(), key.length());

		return qualifiedString.isEmpty() ? null : qualifiedString;
	}

	public String getConfigGroupId(String key) {
		key = preProcessKey(key, ZK_SPLIT_CHAR);

		if (key == null || key.isEmpty()) {
			return null;
		}

		// Takes the second-to-last slash segment: /config/g1/d1/ is trimmed to /config/g1/d1, cut
		// to /config/g1, and yields g1.
		String qualifiedString = key.substring(0, key.lastIndexOf(ZK_SPLIT_CHAR));
		qualifiedString = qualifiedString.substring(qualifiedString.lastIndexOf(ZK_SPLIT_CHAR) + ZK_SPLIT_CHAR.length(),
				qualifiedString.length());
		return qualifiedString.isEmpty() ? null : qualifiedString;
	}

	public String getConfigDataId(String key) {
		key = preProcessKey(key, ZK_SPLIT_CHAR);
		if (key == null || key.isEmpty()) {
			return null;
		}
		// The last slash segment, so the same key yields d1.
		String qualifiedString = key.substring(key.lastIndexOf(ZK_SPLIT_CHAR) + ZK_SPLIT_CHAR.length(), key.length());
		return qualifiedString.isEmpty() ? null : qualifiedString;
	}

	private String getRootKey() {
		if (config.getServiceType() == ServiceType.config) {
			return config.getConfigRootNamespace();
		} else {
			return config.getNamingRootNamespace();
		}
	}

	/**
	 * Returns null for a null key or one without the separator; otherwise strips at most one
	 * trailing separator, so ab## becomes ab#.
	 */
	private static String preProcessKey(String key, String splitChar) {
		if (key != null && key.contains(splitChar)) {
			if (key.endsWith(splitChar)) {
				return key.substring(0, key.length() - splitChar.length());
			} else {
				return key;
			}
		} else {
			return null;
		}
	}

	public int getHeartbeatInterval() {
		return config.getHeartbeatInterval();
	}

	public int getConnectionTimeout() {
		return config.getConnectionTimeout();
	}

	public int getSocketTimeout() {
		return config.getSocketTimeout();
	}

	public int getPacketMaxSize() {
		return config.getPacketMaxSize();
	}

	public int getMaxConnectionPerHost() {
		return config.getMaxConnectionPerHost();
	}

	public String getSnapshorDir() {
		return config.getSnapshotDir();
	}

	public VintageConfig getConfig() {
		return config;
	}

	public void setConfig(VintageConfig config) {
		this.config = config;
	}

}
