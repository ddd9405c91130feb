/*
 * Base for the ZooKeeper-backed services, holding the shared client and config. A subclass gets a
 * client from initZkConnection or setZkClient before any node operation. It then uses createNode
 * and deleteNode, which log failures and rethrow everything except the ignorable exists or
 * not-exists cases, and finally calls closeZkConnection.
 */
package com.weibo.vintage.service;

import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.zkclient.ZkCustomClient;

import org.I0Itec.zkclient.exception.ZkException;
import org.I0Itec.zkclient.exception.ZkInterruptedException;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * zookeeper客户端实例
     * 继承ZkClient，实现支持监控路径下所有的变化
     */
    protected ZkCustomClient zkClient;

    /**
     * 配置实例
     */
    protected VintageConfig vintageConfig;

    public ZooKeeperService(VintageConfig vintageConfig) {
        this.vintageConfig = vintageConfig;
    }

    /**
     * 初始化zk连接
     *
     * @return
     */
    protected boolean initZkConnection() {
        // A missing config or push-server address returns false without touching zkClient.
        if ((vintageConfig == null) || (vintageConfig.getPushServerAddress() == null)) {
            return false;
        }

        try {
            // Any exception from building the client is logged and reported as false.
            zkClient = new ZkCustomClient(vintageConfig.getPushServerAddress());
            logger.info("init zookeeper success, host=" + vintageConfig.getPushServerAddress());
            return true;
        } catch (Exception e) {
            logger.error("init zookeeper failed, host=" + vintageConfig.getPushServerAddress(), e);
            return false;
        }
    }

    protected void closeZkConnection() {
        // Needs a zkClient from initZkConnection or setZkClient; the field is not cleared
        // afterwards.
        zkClient.close();
    }

    /**
     * 创建节点，可能父路径不存在。如果不存在 创建之。再创建节点，支持EPHEMERAL节点类型。
     *
     * @param path
     * @param createParents
     * @param ignoreNodeExists
     * @param isDynamic        ：EPHEMERAL
     * @throws Exception
     */
    protected void createNode(String path, boolean createParents, boolean ignoreNodeExists, boolean isDynamic) throws Exception {
        try {
            // isDynamic selects an ephemeral node through createEphemeral; otherwise a persistent
            // node is created, with createParents passed through.
            if (isDynamic) {
                createEphemeral(path, createParents);
            } else {
                zkClient.createPersistent(path, createParents);
            }
        } catch (ZkNodeExistsException e) {
            // With ignoreNodeExists true an existing node is only logged, which makes creation
            // idempotent; otherwise the same exception is rethrown.
            logger.warn("zookeeper create node failed, already exists node, path=" + path);
            if (!ignoreNodeExists) {
                throw e;
            }
        } catch (Exception e) {
            logger.error("zookeeper create node failed, path=" + path, e);
            throw e;
        }
    }

    /**
     * 删除节点
     *
     * @param path
     * @param ignoreNoNode
     * @throws Exception
     */
    protected void deleteNode(String path, boolean ignoreNoNode) throws Exception {
        try {
            zkClient.delete(path);

        } catch (ZkNoNodeException e) {
            // A missing node is tolerated when ignoreNoNode is true, so deleting twice is
            // harmless.
            logger.warn("zookeeper delete node failed,not exists node, path=" + path);
            if (!ignoreNoNode) {
                throw e;
            }
        } catch (Exception e) {
            logger.error("zookeeper delete node failed, path=" + path, e);
            throw e;
        }
    }

    /**
     * 创建EPHEMERAL节点，若父节点不存在则先创建父节点。
     *
     * @param path
     * @param createParents
     * @throws ZkInterruptedException
     * @throws IllegalArgumentException
     * @throws ZkException
     * @throws RuntimeException
     */
    protected void
    createEphemeral(String path, boolean createParents) throws ZkInterruptedException, IllegalArgumentException, ZkException, RuntimeException {
        try {
            // The first attempt assumes the parent exists; ZkNoNodeException signals that it does
            // not.
            zkClient.create(path, null, CreateMode.EPHEMERAL);
        } catch (ZkNoNodeException e) {
            // The parent is everything before the last slash, for example "/svc/c1" from
            // "/svc/c1/node". It is created persistently with its ancestors, then the ephemeral
            // create is tried once more.
            String parentPath = path.substring(0, path.lastIndexOf("/"));
            zkClient.createPersistent(parentPath, true);
            zkClient.create(path, null, CreateMode.EPHEMERAL);
        }
    }

    protected void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that Thread.sleep cleared, so a loop that checks
            // isInterrupted, such as CheckConsumerThread's, stops.
            Thread.currentThread().interrupt();
        }
    }

    public void setZkClient(ZkCustomClient zkClient) {
        // Lets a client be supplied directly; a later initZkConnection replaces it.
        this.zkClient = zkClient;
    }

}
