/*
 * An enum with two constants, immediately and heartbeat, and no behaviour.
 */
package com.weibo.vintage.model;

/**
 * publish-subscribe 机制客户端同步zk通知的方式
 * 
 */
public enum NotifyAction {
	immediately, heartbeat;
}
