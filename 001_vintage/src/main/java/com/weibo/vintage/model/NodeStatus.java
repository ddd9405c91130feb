/*
 * Lists the states a node can be in and parses text into one of them.
 */
package com.weibo.vintage.model;

public enum NodeStatus {
	working, unreachable, server_removed, client_removed;
	/**
	 * Matching ignores case. Null or unrecognised text maps to unreachable, not to an error.
	 */
	public static NodeStatus parser(String status) {
		if (NodeStatus.working.toString().equalsIgnoreCase(status)) {
			return working;
		} else if (NodeStatus.unreachable.toString().equalsIgnoreCase(status)) {
			return unreachable;
		} else if (NodeStatus.server_removed.toString().equalsIgnoreCase(status)) {
			return server_removed;
		} else if (NodeStatus.client_removed.toString().equalsIgnoreCase(status)) {
			return client_removed;
		} 
		return unreachable;
	}
}
