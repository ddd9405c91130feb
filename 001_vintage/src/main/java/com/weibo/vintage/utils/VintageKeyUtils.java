/*
 * Builds flat storage keys by joining parts with an underscore or a slash.
 */
package com.weibo.vintage.utils;

public class VintageKeyUtils {

	public static String buildClusterStorageKey(String serviceId, String clusterId) {
		return serviceId + "_" + clusterId;
	}

	public static String buildConfigStorageKey(String prefix, String groupId) {

		return prefix + "/" + groupId;
	}

	public static String buildNamingSessionKey(String serviceId, String clusterId) {

		// Service svc and cluster c1 give /naming/session_svc_c1.
		return buildClusterStorageKey(VintageConstants.NAMING_SESSION + serviceId, clusterId);
	}

}
