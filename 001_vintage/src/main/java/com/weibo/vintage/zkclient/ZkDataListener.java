/*
 * Callbacks for when the data at a path changes or is deleted.
 */
package com.weibo.vintage.zkclient;

public interface ZkDataListener {
	public void handleDataChange(String dataPath, Object data) throws Exception;

	public void handleDataDeleted(String dataPath) throws Exception;

	boolean isRecursiveListen();
}
