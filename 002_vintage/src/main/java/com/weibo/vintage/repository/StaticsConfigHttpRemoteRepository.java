/*
 * Adapts a StaticConfigService to a DataRepository of StaticsConfigMap. get reduces the key to its
 * config group with VintageConfigWrapper.getConfigKey and looks that group up, while getSign
 * forwards the key unchanged. Set and delete store nothing and return true, size is zero, loop
 * returns null, and the repository reports itself remote and alive.
 */
package com.weibo.vintage.repository;

import com.weibo.vintage.model.StaticsConfigMap;
import com.weibo.vintage.service.StaticConfigService;
import com.weibo.vintage.utils.VintageConfigWrapper;

import java.util.Map;

public class StaticsConfigHttpRemoteRepository<T> implements DataRepository<StaticsConfigMap> {

	private StaticConfigService staticConfigService;

	public StaticsConfigHttpRemoteRepository(
			StaticConfigService staticConfigService) {
		super();
		this.staticConfigService = staticConfigService;
	}

	/**
	 * Replaces the service used by later get and getSign calls.
	 */
	public void setStaticConfigService(StaticConfigService staticConfigService) {
		this.staticConfigService = staticConfigService;
	}

	public StaticsConfigMap get(String key) {
		return staticConfigService.lookup(VintageConfigWrapper.getConfigKey(key));
	}

	public boolean set(String key, StaticsConfigMap value) {
		return true;
	}

	public boolean delete(String key) {
		return true;
	}

	public Map<String, StaticsConfigMap> loop(int cursor, int count) {
		return null;
	}

	public int size() {
		return 0;
	}

	public RepositoryLocation getLocation() {
		return RepositoryLocation.remote;
	}

	public boolean isAlive() {
		return true;		
	}

	public boolean tryRepair() {
		return true;
	}

    public String getSign(String key) {
        return staticConfigService.getSign(key);
    }
}
