/*
 * Adapts a NamingService to a DataRepository of NamingServiceCluster. get splits the key into
 * service and cluster ids through VintageConfigWrapper and looks the cluster up. Writes and
 * deletes store nothing and return true, size is zero, and the repository reports itself remote
 * and alive.
 */
package com.weibo.vintage.repository;

import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.service.NamingService;
import com.weibo.vintage.utils.VintageConfigWrapper;

import java.util.Map;

public class NamingHttpRemoteRepository<T> implements DataRepository<NamingServiceCluster> {

	private NamingService namingService;

	public NamingHttpRemoteRepository(NamingService namingService) {
		this.namingService = namingService;
	}
	
	public NamingServiceCluster get(String key) {
		return namingService.lookup(VintageConfigWrapper.getNamingServiceId(key), VintageConfigWrapper.getNamingClusterId(key));
	}

	public boolean set(String key, NamingServiceCluster value) {
		return true;
	}

	public boolean delete(String key) {
		return true;
	}

	public Map<String, NamingServiceCluster> loop(int cursor, int count) {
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


    /**
     * Unlike get, the raw key is passed on without being split.
     */
    public String getSign(String key) {
        return namingService.getSign(key);
    }
}
