/*
 * Callbacks for ZooKeeper connection state changes and newly established sessions.
 */
package com.weibo.vintage.zkclient;

import org.apache.zookeeper.Watcher;

public interface ZkStateListener {
	public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception;

	public void handleNewSession() throws Exception;
}
