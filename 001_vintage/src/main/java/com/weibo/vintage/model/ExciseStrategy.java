/*
 * Names the node-excision strategies a configuration tells clients to use.
 */
package com.weibo.vintage.model;

/**
 * 服务节点剔除策略，用于配置，告诉客户端按照哪种策略来剔除服务节点
 * 
 */
public enum ExciseStrategy {
	dynamic, statics, ratio, custom
}
