/*
 * Carries one heartbeat unit: a service id, a cluster id and the set of endpoint strings to keep
 * alive, as built by JsonHelper.parserJson2HeartBeat.
 */
package com.weibo.vintage.model;

import java.util.Set;

/**
 * 一个service与cluster的心跳：其下需要保活的节点
 */
public class HeartbeatPackage {

    private String serviceId;

    private String clusterId;

    private Set<String> endpoints;

    public HeartbeatPackage(String serviceId, String clusterId, Set<String> endpoints) {
        this.serviceId = serviceId;
        this.clusterId = clusterId;
        // The set is kept as given, not copied.
        this.endpoints = endpoints;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public Set<String> getEndpoints() {
        return endpoints;
    }
}
