/*
 * Contract for a static configuration service: it reads a group's configuration map or a single
 * key, notifies listeners of group-wide or per-key changes, lists a group's keys, and writes or
 * removes key-value pairs; start and close come from StatefulService.
 */
package com.weibo.vintage.service;

import com.weibo.vintage.listener.ConfigServiceChangeListener;
import com.weibo.vintage.listener.ConfigServiceKeyChangeListener;
import com.weibo.vintage.model.StaticsConfigMap;

import java.util.List;

public interface StaticConfigService extends StatefulService {
	/*
	 * 拉取配置的Map
	 */
	public StaticsConfigMap lookup(String serviceId);
	
	/*
	 * 查询动态Key Value
	 */
	public String lookup(String serviceId, String key);
	
	/*
	 * 注册变动信息的监听
	 */
	public boolean subscribeNodeChanges(String serviceId, ConfigServiceChangeListener listener);
	
	/**
	 * Key-level subscription binds a ConfigServiceKeyChangeListener to one key, separately from
	 * the group-wide listeners.
	 */
	public boolean subscribeKeyChanges(String serviceId, String key, ConfigServiceKeyChangeListener listener);
	
	public boolean unsubscribeNodeChanges(String serviceId, ConfigServiceChangeListener listener);
	
	public boolean unsubscribeKeyChanges(String serviceId, String key, ConfigServiceKeyChangeListener listener);	

	public boolean unsubscribeAllNodeChanges(String serviceId);

	public boolean unsubscribeAllNodeChanges();

	public List<String> getKeyListByGroup(String group);

	public boolean register(String groupName, String key, String value);

	public boolean unregister(String groupName, String key);

	public String getSign(String key);
}
