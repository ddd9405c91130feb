/*
 * Keeps values per string key in a concurrent map, each with its own deadline; get returns null
 * once that deadline has passed.
 */
package com.weibo.vintage.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

public class VintageMemoryCache<T> {
	/**
	 * A zero expiry passed to the constructor or set is replaced by this value, read as
	 * milliseconds, so zero means a very long lifetime.
	 */
	private static long MAX_EXPIRE_TIME = 1827387392L;
	private static long DEFAULT_EXPIRE_TIME = 10 * 1000l;
	private ConcurrentMap<String, CacheEntity<T>> map;
	private long expires;

	public VintageMemoryCache() {
		this(DEFAULT_EXPIRE_TIME);
	}

	public VintageMemoryCache(long expires) {
		expires = calExpires(expires);
		this.map = new ConcurrentHashMap<String, CacheEntity<T>>();
		this.expires = expires;
	}

	public void set(String key, T value) {
		set(key, value, expires);
	}

	public void set(String key, T value, long expires) {
		// Blank keys and null values are ignored without any error.
		if (StringUtils.isBlank(key) || value == null) {
			return;
		}

		expires = calExpires(expires);
		CacheEntity<T> item = new CacheEntity<T>(value, System.currentTimeMillis() + expires);
		map.put(key, item);
	}

	public T get(String key) {
		T result = null;
		CacheEntity<T> item = map.get(key);
		// Expired entries are never removed; they stay in the map and simply read as null.
		if (item != null && item.expires > System.currentTimeMillis()) {
			result = item.value;
		}
		return result;
	}

	private long calExpires(long expires) {
		if (expires == 0) {
			expires = MAX_EXPIRE_TIME;
		}

		return expires;
	}

	private static class CacheEntity<T> {
		public final T value;
		public final long expires;

		public CacheEntity(T value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}
}
