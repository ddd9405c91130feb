package com.weibo.vintage.listener;

import com.weibo.vintage.model.NodeAction;
import com.weibo.vintage.model.NotifyAction;

import java.util.concurrent.Executor;

/**
 * 配置中心节点上子节点的监听器<br>
 * 通过sdk向配置中心提交的某个key-value进行的数据监听类
 * 
 */
public interface ConfigServiceKeyChangeListener {

	/**
	 * 处理key-value的值变化
	 * 
	 * @param dataId
	 * @param key
	 * @param configValue
	 * @param action
	 *            通知动作
	 * @param nodeAction
	 *            节点变化(增/删/改)
	 * @throws Exception
	 */
	public void handleKeyChange(String dataId, String key, Object configValue, NotifyAction action, NodeAction nodeAction) throws Exception;

	/**
	 * 设置通道，如果为null，则走应用的公共方式
	 * 
	 * @return Executor
	 */
	public Executor getExecutor();
}
