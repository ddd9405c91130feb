/*
 * Keeps values in memory in a ConcurrentHashMap keyed by string, with get, set and delete turning
 * any exception into null or false. loop and getSign return null, and the repository reports
 * itself local but not alive.
 */
package com.weibo.vintage.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheRepository<T>  implements DataRepository<T> {

	/**
	 * 逻辑与 HashMap差不多 但是 更好的一点是 这是 threadsafe的(底层使用的 非阻塞式)
	 */
	private ConcurrentHashMap<String, T> map = new ConcurrentHashMap<String, T>();
	
	/**
	 * Returns null both for an absent key and when the map throws, as ConcurrentHashMap does on a
	 * null key.
	 */
	public T get(String key){
		try{
			return map.get(key);
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * A null key or value makes ConcurrentHashMap throw, which is reported as false instead of
	 * propagating.
	 */
	public boolean set(String key, T value){
		try{
			map.put(key, value);
		}catch(Exception ex){
			return false;
		}
		return true;
	}
	
	public boolean delete(String key){
		try{
			map.remove(key);
		}catch(Exception ex){
			return false;
		}
		return true;
	}

    public Map<String, T> loop(int cursor, int count) {
        return null;
    }

    public int size() {
        return map.size();
    }

    public String toString(){
	    return "localcache";
    }

    public RepositoryLocation getLocation() {
        return RepositoryLocation.local;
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
