package com.weibo.vintage.listener;

import com.weibo.vintage.model.NotifyAction;

import java.util.concurrent.Executor;

/**
 * 配置中心的数据监听器 <br>
 * 通过sdk向配置中心提交的数据监听类
 * 
 */
public interface ConfigServiceChangeListener {
	/**
	 * 处理配置值变化
	 * 
	 * @param dataId
	 * @param configValue
	 * @param action
	 * @throws Exception
	 */
	public void handleDataChange(String dataId, Object configValue, NotifyAction action) throws Exception;

	/**
	 * 设置通道，如果为null，则走应用的公共方式
	 * 
	 * @return Executor
	 */
	public Executor getExecutor();

}
