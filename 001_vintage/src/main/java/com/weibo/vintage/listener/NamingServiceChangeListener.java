package com.weibo.vintage.listener;

import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NotifyAction;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * 服务节点监听器 <br>
 * 通过sdk向服务注册中心监听该service下节点的变化
 * 
 */
public interface NamingServiceChangeListener {

    /**
     * 节点变化通知处理
     * 
     * @param service
     *            service信息
     * @param cluster
     *            cluster(leafinfo对应的标识)
     * @param nodes
     *            节点信息
     * @param action
     *            NotifyAction
     * @throws Exception
     */
    public void handleNodeChange(String service, String cluster, Set<NamingServiceNode> nodes, NotifyAction action) throws Exception;

    /**
     * 设置通道，如果为null，则走应用的公共方式
     * 
     * @return Executor
     */
    public Executor getExecutor();
}
