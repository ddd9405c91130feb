/*
 * Extends the zkclient client with the library's own listener types, adapting them to zkclient's
 * interfaces. A non-recursive child listener is forwarded as is. A recursive one is driven by a
 * listener on the parent, which subscribes a forwarding listener on each newly seen child and at
 * once hands the child's current children to the caller. Only one level below the path is watched.
 * Session establishment errors are logged and not passed on.
 */
package com.weibo.vintage.zkclient;

import com.weibo.vintage.utils.VintageLogger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.Watcher;

/**
 * ZkClient that also listens recursively: a recursive child listener hears the child list of each
 * child of the path, with that child's path, for the children there now and those that appear
 * later.
 */
public class ZkCustomClient extends ZkClient {

    public ZkCustomClient(String servers) {
        super(servers);
    }

    public void subscribeChildChanges(String path, final ZkChildListener listener) {
        final IZkChildListener forward = new IZkChildListener() {

            @Override
            public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
                listener.handleChildChange(parentPath, currentChilds);
            }
        };
        // In this branch the listener hears only later changes; no initial child list is
        // delivered.
        if (!listener.isRecursiveListen()) {
            subscribeChildChanges(path, forward);
            return;
        }
        // Records the paths already subscribed. add returns false on a repeat, so each child is
        // subscribed and reported once even when the parent's list arrives again.
        final Set<String> heardPaths = ConcurrentHashMap.<String> newKeySet();
        IZkChildListener parentListener = new IZkChildListener() {

            @Override
            public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
                if (currentChilds == null) {
                    return;
                }
                for (String child : currentChilds) {
                    String childPath = parentPath + "/" + child;
                    if (heardPaths.add(childPath)) {
                        // Because forward is typed IZkChildListener, this resolves to zkclient's
                        // own overload, which returns the child's current children.
                        listener.handleChildChange(childPath, subscribeChildChanges(childPath, forward));
                    }
                }
            }
        };
        try {
            // Runs the parent listener once on the current children, so existing children are
            // subscribed and reported before any change arrives.
            parentListener.handleChildChange(path, subscribeChildChanges(path, parentListener));
        } catch (Exception e) {
            throw new IllegalStateException("child listener failed, path=" + path, e);
        }
    }

    public void subscribeStateChanges(final ZkStateListener listener) {
        subscribeStateChanges(new IZkStateListener() {

            @Override
            public void handleStateChanged(Watcher.Event.KeeperState state) throws Exception {
                listener.handleStateChanged(state);
            }

            @Override
            public void handleNewSession() throws Exception {
                listener.handleNewSession();
            }

            @Override
            public void handleSessionEstablishmentError(Throwable error) {
                VintageLogger.error("zookeeper session establishment failed", error);
            }
        });
    }
}
