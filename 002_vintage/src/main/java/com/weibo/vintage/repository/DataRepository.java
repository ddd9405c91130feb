package com.weibo.vintage.repository;

import java.util.Map;

/**
 * Key-value store used as one tier (local cache, snapshot or remote) by DataRepositoryFactory.
 * Returning null from get is treated as absent.
 */
public interface DataRepository<T> {
	
	/**
	 * 从数据仓库中获取指定key的值
	 * @param key
	 * @return
	 */
	public T get(String key);

	/**
	 * 根据指定key向数据仓库中写入指定value
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean set(String key, T value);
	
	/**
	 * 从数据仓库中删除指定key的数据
	 * @param key
	 * @return
	 */
	public boolean delete(String key);
	
	/**
	 * 从数据仓库中指定位置开始遍历数据
	 * @param startPos
	 * @param maxLength
	 * @return Map
	 */
	public Map<String, T> loop(int startPos, int maxLength);

	/**
	 * 获取仓库中第一级key的条数
	 * @return
	 */
	public int size();
	
	/**
	 * 获取仓库的相对位置(相对于localhost)
	 * @return
	 */
	public RepositoryLocation getLocation();
	
	/**
	 * 判断仓库是否可用
	 * @return
	 */
	public boolean isAlive();
	
	/**
	 * 尝试修复仓库
	 * @return
	 */
	public boolean tryRepair();
	
	/**
	 * 获取sign
	 * @param key
	 * @return
	 */
	public String getSign(String key);
}
