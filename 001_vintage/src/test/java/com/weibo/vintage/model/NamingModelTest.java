/*
 * Checks the naming models: a cluster's JSON round trip and its split of nodes into working and
 * unreachable sets, parsing of node lists and endpoints, node equality and ordering, the smart id
 * made of service, priority and region, and stepping between priority levels.
 */
package com.weibo.vintage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weibo.vintage.exception.VintageException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NamingModelTest {

    private static NamingServiceNode node(String host, NodeStatus status, String extInfo) {
        return NamingServiceNode.parser(host, status, extInfo);
    }

    @Test
    public void clusterJsonRoundTripKeepsNodesByStatus() {
        Set<NamingServiceNode> nodes = new HashSet<NamingServiceNode>(Arrays.asList(
                node("10.0.0.1:80", NodeStatus.working, "w \"q\" \\"), node("10.0.0.2:81", NodeStatus.unreachable, "u")));
        NamingServiceCluster cluster = new NamingServiceCluster("svc", "cl", nodes);
        cluster.setSign("abc");

        NamingServiceCluster parsed = NamingServiceCluster.parser(cluster.toJson());

        assertEquals("svc", parsed.getServiceId());
        assertEquals("cl", parsed.getClusterId());
        assertEquals("abc", parsed.getSign());
        NamingServiceNode working = parsed.getWorkingNodes().iterator().next();
        assertEquals("10.0.0.1:80", working.getEndpoint());
        assertEquals("w \"q\" \\", working.getExtInfo());
        assertEquals(NodeStatus.working, working.getNodeStatus());
        NamingServiceNode unreachable = parsed.getUnreachableNodes().iterator().next();
        assertEquals("10.0.0.2:81", unreachable.getEndpoint());
        assertEquals("u", unreachable.getExtInfo());
        // Each status set holds exactly its one node, so no node appears in both.
        assertEquals(1, parsed.getWorkingNodes().size());
        assertEquals(1, parsed.getUnreachableNodes().size());
    }

    @Test
    public void setNodesAgainReclassifiesFromTheNewNodesOnly() {
        NamingServiceCluster cluster = new NamingServiceCluster("svc", "cl",
                new HashSet<NamingServiceNode>(Arrays.asList(node("10.0.0.1:80", NodeStatus.working, ""))));
        cluster.setNodes(new HashSet<NamingServiceNode>(Arrays.asList(
                node("10.0.0.1:80", NodeStatus.unreachable, ""), node("10.0.0.2:80", NodeStatus.working, ""))));

        // The expected nodes are built without a status; equality by endpoint, checked in a later
        // test, makes them match.
        assertEquals(new HashSet<NamingServiceNode>(Arrays.asList(NamingServiceNode.parser("10.0.0.2:80"))), cluster.getWorkingNodes());
        assertEquals(new HashSet<NamingServiceNode>(Arrays.asList(NamingServiceNode.parser("10.0.0.1:80"))), cluster.getUnreachableNodes());
    }

    @Test
    public void parserNodesSkipsABadEntryAndSimpleJsonListsRawNodes() {
        Set<NamingServiceNode> nodes = NamingServiceCluster.parserNodes("bad:1_10.0.0.1:2");
        assertEquals(new HashSet<NamingServiceNode>(Arrays.asList(NamingServiceNode.parser("10.0.0.1:2"))), nodes);

        String simple = new NamingServiceCluster("svc", "cl", nodes).toSimpleJson();
        // The simple form lists each node's host and extra info, and a node parsed without extra
        // info is written with an empty string.
        assertEquals("{\"service\":\"svc\",\"cluster\":\"cl\",\"nodes\":[{\"host\":\"10.0.0.1:2\",\"extInfo\":\"\"}]}", simple);
    }

    @Test
    public void endpointParser() {
        // A host without a port gets port 0.
        assertEquals(0, EndpointAddress.parser("10.0.0.1").getPort());
        EndpointAddress address = EndpointAddress.parser("10.0.0.1:8080");
        assertEquals("10.0.0.1", address.getHost());
        assertEquals(8080, address.getPort());
        try {
            // 300 is outside 0 to 255, so the parser is expected to throw
            // IllegalArgumentException.
            EndpointAddress.parser("300.0.0.1:80");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void nodesAreEqualByEndpointAndOrderedByHostThenPort() {
        // Nodes with the same endpoint are equal even when their status and extra info differ.
        assertEquals(node("10.0.0.1:80", NodeStatus.working, "a"), node("10.0.0.1:80", NodeStatus.unreachable, "b"));
        assertFalse(node("10.0.0.1:80", null, null).equals(node("10.0.0.1:81", null, null)));
        assertTrue(NamingServiceNode.parser("10.0.0.1:90").compareTo(NamingServiceNode.parser("10.0.0.2:80")) < 0);
        assertTrue(NamingServiceNode.parser("10.0.0.1:90").compareTo(NamingServiceNode.parser("10.0.0.1:80")) > 0);
    }

    @Test
    public void smartInfoParsesPriorityAndRegion() {
        // The smart id is underscore-separated: service, then priority, then region.
        NamingServiceSmartInfo full = new NamingServiceSmartInfo("svc_high_east");
        assertEquals(NamingServicePriority.high, full.getPriority());
        assertEquals("east", full.getRegion());
        assertFalse(full.isUndefinedPriority());
        assertFalse(full.isUndefinedRegion());

        NamingServiceSmartInfo plain = new NamingServiceSmartInfo("svc");
        assertTrue(plain.isUndefinedPriority());
        assertTrue(plain.isUndefinedRegion());
        // Missing parts are written back with the defaults normal and unknown.
        assertEquals("svc_normal_unknown", plain.toString());

        // A blank id and an unknown priority name are both expected to throw the library's
        // exception.
        for (String invalid : new String[] { " ", "svc_urgent" }) {
            try {
                new NamingServiceSmartInfo(invalid);
                fail(invalid);
            } catch (VintageException expected) {
            }
        }
    }

    @Test
    public void priorityLevelsStopAtTheEnds() {
        // Stepping past either end stays at that end.
        assertEquals(NamingServicePriority.high, NamingServicePriority.high.nextLevel());
        assertEquals(NamingServicePriority.normal, NamingServicePriority.low.nextLevel());
        assertEquals(NamingServicePriority.low, NamingServicePriority.low.previousLevel());
        assertEquals(NamingServicePriority.normal, NamingServicePriority.high.previousLevel());
    }
}
