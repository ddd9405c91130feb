/*
 * Checks the node selection strategies on clusters built from a count of working nodes and a count
 * of unreachable ones. Dynamic is expected to return the working nodes and Statics all nodes.
 * Ratio is expected to top up the working nodes from the unreachable ones to a percentage of the
 * cluster size.
 */
package com.weibo.vintage.failover;

import static org.junit.Assert.assertEquals;

import com.weibo.vintage.model.NamingServiceCluster;
import com.weibo.vintage.model.NamingServiceNode;
import com.weibo.vintage.model.NodeStatus;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NodeExciseStrategyTest {

    /** hosts 10.0.0.1.. are working, the rest unreachable */
    private static NamingServiceCluster cluster(int working, int unreachable) {
        Set<NamingServiceNode> nodes = new HashSet<NamingServiceNode>();
        for (int i = 1; i <= working + unreachable; i++) {
            // With working 2 and unreachable 1, hosts .1 and .2 are working and .3 is unreachable.
            nodes.add(NamingServiceNode.parser("10.0.0." + i + ":80", i <= working ? NodeStatus.working : NodeStatus.unreachable));
        }
        return new NamingServiceCluster("svc", "cl", nodes);
    }

    @Test
    public void dynamicGivesWorkingAndStaticsGivesAll() {
        NamingServiceCluster cluster = cluster(2, 1);
        assertEquals(cluster.getWorkingNodes(), new NodeExciseStrategy.Dynamic().process(cluster));
        assertEquals(3, new NodeExciseStrategy.Statics().process(cluster).size());
        assertEquals(0, new NodeExciseStrategy.Statics().process(null).size());
    }

    @Test
    public void ratioTopsUpFromUnreachableNodes() {
        Set<NamingServiceNode> nodes = new NodeExciseStrategy.Ratio(100).process(cluster(1, 2));
        assertEquals(3, nodes.size());

        nodes = new NodeExciseStrategy.Ratio(50).process(cluster(1, 3));
        // Half of the four nodes is 2; with one working node, one unreachable node is expected to
        // be added.
        assertEquals(2, nodes.size());
    }

    @Test
    public void ratioAddsNoneWhenTheTruncatedNeedIsMet() {
        NamingServiceCluster cluster = cluster(2, 1);
        // 67 percent of 3 is 2.01; the two working nodes already cover it, so nothing is expected
        // to be added.
        assertEquals(cluster.getWorkingNodes(), new NodeExciseStrategy.Ratio(67).process(cluster));
    }
}
