/*
 * Declares the naming-registry contract: callers register and unregister nodes under a name and
 * environment, look up the resulting cluster, and subscribe listeners to node changes; start and
 * close come from StatefulService.
 */
package com.weibo.vintage.service;

import com.weibo.vintage.failover.NodeExciseStrategy;
import com.weibo.vintage.listener.NamingServiceChangeListener;
import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.NamingServiceNode;

public interface NamingService extends StatefulService {

    public boolean register(String name, String environment, NamingServiceNode node);

    public boolean unregister(String name, String environment, NamingServiceNode node);

    public NamingServiceCluster lookup(String name, String environment);

    public boolean subscribeNodeChanges(String name, String environment, NamingServiceChangeListener listener);

    public boolean unsubscribeNodeChanges(String name, String environment, NamingServiceChangeListener listener);

    public boolean unsubscribeAllNodeChanges(String name, String environment);

    /**
     * In ZkNamingService this no-argument form clears every registered listener.
     */
    public boolean unsubscribeAllNodeChanges();
    
    public void setNodeExciseStrategy(NodeExciseStrategy strategy);
    
    public String getSign(String key);
}
