/*
 * Passes get, set and delete straight to a ZkCustomClient, handing over the key unchanged.
 */
package com.weibo.vintage.repository;

import com.weibo.vintage.zkclient.ZkCustomClient;

import java.util.Map;

public class ZookeeperRepository<T> implements DataRepository<T>{

	private ZkCustomClient client;
	
	public ZookeeperRepository(ZkCustomClient zkclient){
		this.client = zkclient;
	}
	
	@SuppressWarnings("unchecked")
	public T get(String key) {
		// Unchecked cast; a mismatch with T shows up only where the value is used.
		return (T) client.readData(key);
	}

	public boolean set(String key, T value) {
		client.writeData(key, value);
		// True whenever writeData returns; any exception it throws propagates.
		return true;
	}

	public boolean delete(String key) {
		return client.delete(key);
	}

	public Map<String, T> loop(int cursor, int count) {
		return null;
	}

	public int size() {
		return 0;
	}

	public RepositoryLocation getLocation() {
		// Unlike the other repositories, no location is reported.
		return null;
	}

	public boolean isAlive() {
		return false;
	}

	public boolean tryRepair() {
		return false;
	}

    public String getSign(String key) {
        return null;
    }
}
