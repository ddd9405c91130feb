package com.weibo.vintage.zkclient;

import java.util.List;

/**
 * Listener for changes to a path's child list. The handler may throw any Exception.
 */
public interface ZkChildListener {
	/**
	 * Called when the children of the given path changed.
	 * 
	 * @param parentPath
	 * @param currentChilds
	 * @throws Exception
	 */
	public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception;

	boolean isRecursiveListen();
}
