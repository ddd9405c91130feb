/*
 * Tells whether a repository keeps its data locally or remotely.
 */
package com.weibo.vintage.repository;

public enum RepositoryLocation {
    local,
    remote
}
