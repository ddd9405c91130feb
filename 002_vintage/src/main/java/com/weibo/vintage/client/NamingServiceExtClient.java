/*
 * Registers one node under several service ids, with each id sent through its own naming client,
 * one client per server address. Ids and clients are paired by list position, so register and
 * unregister need exactly as many ids as there are clients; start and close act on every client.
 */
package com.weibo.vintage.client;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.VintageConfig;
import com.weibo.vintage.service.StatefulService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 同一个service注册到多套行云环境.
 */
public class NamingServiceExtClient implements StatefulService {
    /**
     * Position i holds the client for the i-th server URL; register and unregister match
     * serviceIds by that same index.
     */
    private List<NamingServiceClient> clientList = new ArrayList<NamingServiceClient>();

    public NamingServiceExtClient(VintageConfig config) {
        clientList.add(new NamingServiceClient(config));
    }

    public NamingServiceExtClient(VintageConfig config, List<String> serverUrls) {
        for (String serverUrl : serverUrls) {
            if (StringUtils.isBlank(serverUrl)) {
                throw new VintageException(ExcepFactor.E_SERVICE_ID_NOT_EXISTS);
            }
            // Each URL gets its own copy of the config, so setting the pull address does not
            // change the shared config or the other clients.
            VintageConfig newConfig = config.clone();
            newConfig.setPullServerAddress(serverUrl);
            clientList.add(new NamingServiceClient(newConfig));
        }
    }

    @Override
    public boolean start() {
        boolean isSuccess = true;
        for (NamingServiceClient client : clientList) {
            // The loop keeps starting the remaining clients after a failure; the result is false
            // if any one fails.
            if (!client.start()) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    @Override
    public void close() {
        for (NamingServiceClient client : clientList) {
            client.close();
        }
    }

    public boolean register(List<String> serviceIds, String clusterId, NamingServiceNode node) throws VintageException {
        checkServiceIds(serviceIds);
        boolean isSuccess = true;
        // Example: with two URLs and ids ["a", "b"], "a" is registered through the first client
        // and "b" through the second; one false result makes the overall result false, but the
        // remaining ids are still tried.
        for (int i = 0; i < serviceIds.size(); i++) {
            String serviceId = serviceIds.get(i);
            if (!clientList.get(i).register(serviceId, clusterId, node)) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    public boolean unregister(List<String> serviceIds, String clusterId, NamingServiceNode node) throws VintageException {
        checkServiceIds(serviceIds);
        boolean isSuccess = true;
        for (int i = 0; i < serviceIds.size(); i++) {
            String serviceId = serviceIds.get(i);
            if (!clientList.get(i).unregister(serviceId, clusterId, node)) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    private void checkServiceIds(List<String> serviceIds) {
        // A null, empty or mismatched list fails, so with no clients every call is rejected.
        if (serviceIds == null || serviceIds.size() == 0 || serviceIds.size() != clientList.size()) {
            throw new VintageException(ExcepFactor.E_SERVICE_ID_NOT_EXISTS);
        }
    }
}
