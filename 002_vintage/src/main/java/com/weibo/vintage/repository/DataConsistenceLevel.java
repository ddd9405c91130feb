/*
 * Levels that choose how DataRepositoryFactory.load fills caches from the snapshot.
 */
package com.weibo.vintage.repository;

public enum DataConsistenceLevel {
	server, snapshot, local,
}
