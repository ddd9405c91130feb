/*
 * Holds one service cluster: its ids, a signature, and a node set split by status into working,
 * unreachable, server-removed and client-removed sets. Setting nodes through the three-argument
 * constructor or setNodes rebuilds those sets, while setWorkingNodes and setUnreachableNodes
 * replace them directly. The toJson, toLogJson and toSimpleJson methods share appendNodeList to
 * write node arrays by hand. parser reads the toJson shape back. parserNodes reads the
 * underscore-joined "host:port" protocol form.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.json.JsonBuilder;
import com.weibo.vintage.json.JsonUtil;
import com.weibo.vintage.utils.JsonHelper;
import com.weibo.vintage.utils.VintageLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonNode;

/**
 * naming service的节点
 * 
 */
public class NamingServiceCluster implements ConsoleBean {

	/**节点间的分隔字符**/
	private static final String NODE_SPLIT_CHAR = "_";

	private String serviceId;
	private String clusterId;
	private String sign; // 当前服务所有节点的签名
	/**
	 * The raw node set. The four sets below are derived from it by classifyNodes, which is not
	 * rerun when they are replaced through their setters.
	 */
	private Set<NamingServiceNode> nodes;

	// 工作状态的节点
	private Set<NamingServiceNode> workingNodes = new HashSet<NamingServiceNode>();
	// 不可达的节点
	private Set<NamingServiceNode> unreachableNodes = new HashSet<NamingServiceNode>();
	// 服务端被移除的节点
	private Set<NamingServiceNode> serverRemovedNodes = new HashSet<NamingServiceNode>();
	// 客户端被移除的节点
	private Set<NamingServiceNode> clientRemovedNodes = new HashSet<NamingServiceNode>();

	public NamingServiceCluster() {
		super();
	}

	/**
	 * Leaves nodes null, so size() is 0 and the classified sets stay empty.
	 */
	public NamingServiceCluster(String serviceId, String clusterId) {
		super();
		this.serviceId = serviceId;
		this.clusterId = clusterId;
	}

	public NamingServiceCluster(String serviceId, String clusterId, Set<NamingServiceNode> nodes) {
		super();
		this.serviceId = serviceId;
		this.clusterId = clusterId;
		this.nodes = nodes;

		// Classifies right away so the working and unreachable sets match the given nodes.
		classifyNodes();
	}

	@Override
	public String toString() {
		// Only the cluster id, not JSON.
		return clusterId;
	}

	@Override
	public String toConsoleString() {
		// The console sees the flat node list, including removed nodes, not the
		// working/unreachable split.
		return toSimpleJson();
	}

	/**
	 * Writes the working and unreachable sets, with extInfo, under a nested "nodes" object. parser
	 * reads this shape back.
	 */
	public String toJson() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("service", serviceId);
		jb.append("cluster", clusterId);
		jb.append("sign", sign);
		JsonBuilder nodeBuilder = new JsonBuilder();
		appendNodeList("working", nodeBuilder, workingNodes, false);
		appendNodeList("unreachable", nodeBuilder, unreachableNodes, false);
		jb.append("nodes", nodeBuilder.flip());

		return jb.flip().toString();
	}

	/**
	 * 获取节点数量<br>
	 * return (nodes == null) ? 0 : nodes.size()
	 * 
	 * @return int 节点个数 / 0无节点
	 */
	public int size() {
		// Counts the raw set, removed nodes included. workingSize counts only the working set.
		return (nodes == null) ? 0 : nodes.size();
	}

	/**
	 * 获取正常工作节点数量<br>
	 * return (workingNodes == null) ? 0 : workingNodes.size()
	 * 
	 * @return int 节点个数 / 0无节点
	 */
	public int workingSize() {
		return (workingNodes == null) ? 0 : workingNodes.size();
	}

	/**
	 * 服务信息展示接口用到的简洁版本，减少信息传递量 格式{"service":"serviceid","cluster":
	 * "cluster","nodes":[{"host":"host1","extInfo":""},{"host":"host2","extInfo":""}]}
	 * 
	 * @return
	 */
	public String toSimpleJson() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("service", serviceId);
		jb.append("cluster", clusterId);

		// Uses the raw set, so nodes of every status appear in one array.
		appendNodeList("nodes", jb, nodes, false);
		return jb.flip().toString();
	}

	/**
	 * 将当前的node信息转换成字符串，用于写log，去掉了extinfo中的信息
	 * 
	 * @return 格式
	 *         {"service":"abc","cluster":"abc.def.gcp.pip.service.hacluster","
	 *         sign"
	 *         :"ec78d694e65e4f5171b89917a48ac5d4","nodes":{"working":[{"host"
	 *         :"10.77.96.179:6524"},{"host":"10.77.96.179:6526"}],
	 *         "unreachable":[]}}
	 */
	public String toLogJson() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("service", serviceId);
		jb.append("cluster", clusterId);
		jb.append("sign", sign);
		JsonBuilder nodeBuilder = new JsonBuilder();
		// Passing true leaves out extInfo, so log lines carry only hosts.
		appendNodeList("working", nodeBuilder, workingNodes, true);
		appendNodeList("unreachable", nodeBuilder, unreachableNodes, true);
		jb.append("nodes", nodeBuilder.flip());

		return jb.flip().toString();
	}

	/**
	 * 输出Set<NamingServiceNode>对象属性，转换后格式 [ NamingServiceNode.toJson] <br>
	 * 要求{"host":"10.13.82.151:80"}
	 * 
	 * @param jb
	 * @param nodeList
	 * @return
	 */
	private JsonBuilder appendNodeList(String name, JsonBuilder jb, Set<NamingServiceNode> nodeList, boolean excludeExtInfo) {
		// A null or empty set is written as an empty array rather than being left out.
		if (null != nodeList && nodeList.size() > 0) {
			StringBuilder build = new StringBuilder();
			build.append("[");
			for (NamingServiceNode node : nodeList) {
				// Each element is written as text, and every element ends with a comma. With two
				// nodes the text becomes [{"host":"a:1"},{"host":"b:2"}] once the final comma is
				// cut.
				build.append("{\"host\":").append("\"").append(node.getAddress().toString()).append("\"");
				if(!excludeExtInfo){
					// extInfo goes through JsonBuilder when present and as an empty string when
					// null.
					build.append(",\"extInfo\":").append(new JsonBuilder((node.getExtInfo() != null) ? node.getExtInfo() : "", false)).append("}");
				}else{
					build.append("}");
				}
				build.append(",");
			}
			// Drops the comma left after the last element and closes the array.
			String jsonRaw = build.substring(0, build.length() - 1) + "]";
			jb.append(name, new JsonBuilder(jsonRaw, true));
		} else {
			jb.append(name, new JsonBuilder("[]", true));
		}

		return jb;
	}

	/**
	 * 解析全信息的json字符串，提供给console调用 <br>
	 * 格式:
	 * 
	 * <pre>
	 * {"service":"user_info", "cluster":"user_info",
	 *  "sign":"fa29b9a5c72e79fc8d4e7c8c9c97dc01",
	 *  "nodes":{ 
	 * 		"unreachable":[],
	 * 		"working": 
	 * 				[{"host": "10.77.54.70:6500"}]
	 * 	}
	 * }
	 * </pre>
	 * 
	 * @param json
	 * @return
	 */
	public static NamingServiceCluster parser(String json) {
		// Null or empty input returns null before any JSON parsing.
		if (json == null || json.isEmpty()) {
			return null;
		}

		// If the text does not parse to a JSON node, the method returns null.
		JsonNode jsNode = JsonHelper.parserStringToJsonNode(json);
		if (jsNode != null) {
			NamingServiceCluster cluster = new NamingServiceCluster();
			// A missing field becomes an empty string, not null.
			cluster.setServiceId(JsonUtil.getJsonTextValue(jsNode.get("service"), ""));
			cluster.setClusterId(JsonUtil.getJsonTextValue(jsNode.get("cluster"), ""));
			cluster.setSign(JsonUtil.getJsonTextValue(jsNode.get("sign"), ""));

			JsonNode nodes = jsNode.get("nodes");
			// Only the working and unreachable sets are filled. nodes stays null, so size()
			// returns 0 for a parsed cluster.
			cluster.setWorkingNodes(parserNodeList(nodes, "working"));
			cluster.setUnreachableNodes(parserNodeList(nodes, "unreachable"));
			return cluster;
		}
		return null;
	}

	/**
	 * 解析指定类型的节点集合
	 * 
	 * @param jsNode
	 *            根节点
	 * @param name
	 *            子节点的名字（同时作为节点状态），格式要求
	 *            :{"working":[{"host":"10.13.82.151:80","extInfo":""}]}
	 * @return NamingServiceNode对象组成的Set
	 */
	private static Set<NamingServiceNode> parserNodeList(JsonNode jsNode, String name) {
		Set<NamingServiceNode> nodes = new HashSet<NamingServiceNode>();
		// Each array element is read back as a string and then parsed again on its own.
		List<String> strNodes = JsonUtil.getJsonMultiValues(jsNode.get(name));

		if (strNodes != null && strNodes.size() > 0) {
			for (String strNode : strNodes) {
				JsonNode subNode = JsonHelper.parserStringToJsonNode(strNode);
				String host = JsonUtil.getJsonTextValue(subNode.get("host"), "");
				String extInfo = JsonUtil.getJsonTextValue(subNode.get("extInfo"), "");

				// The key name is also the status, so nodes under "working" are built with the
				// status that NodeStatus.parser gives for "working".
				nodes.add(NamingServiceNode.parser(host, NodeStatus.parser(name), extInfo));
			}
		}
		return nodes;
	}

	/**
	 * 根据协议中的格式解析
	 * 
	 * @param nodeValue
	 *            格式："host:port" 节点间由_分割，如 10.13.95.11:9080_203.0.113.2:80
	 * @return NamingServiceNode对象集合
	 */
	public static Set<NamingServiceNode> parserNodes(String nodeValue) {
		// Empty input gives null, not an empty set.
		if (nodeValue == null || nodeValue.isEmpty()) {
			return null;
		}

		String[] nodeList = nodeValue.split(NODE_SPLIT_CHAR);
		if (nodeList != null && nodeList.length > 0) {
			Set<NamingServiceNode> result = new HashSet<NamingServiceNode>();
			for (String nodeString : nodeList) {
				try {
					// The set uses the node's equals, so repeated endpoints collapse into one
					// node.
					NamingServiceNode node = NamingServiceNode.parser(nodeString);
					if (node != null) {
						result.add(node);
					}
				} catch (Exception e) {
					// A malformed entry, such as a bad IP or non-numeric port, is logged and
					// skipped, and the remaining entries are still parsed.
					VintageLogger.error("naming service cluster parser nodes failed, node=" + nodeString + " nodeList=" + nodeValue, e);
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * 节点状态分类
	 */
	private void classifyNodes() {
		// Starts from empty sets, so a second setNodes drops the nodes of the first call.
		workingNodes = new HashSet<NamingServiceNode>();
		unreachableNodes = new HashSet<NamingServiceNode>();
		serverRemovedNodes = new HashSet<NamingServiceNode>();
		clientRemovedNodes = new HashSet<NamingServiceNode>();
		if (nodes != null && nodes.size() > 0) {
			// Each node goes into exactly one set, and the removed statuses are checked before
			// unreachable.
			for (NamingServiceNode node : nodes) {
				// 服务端被移除节点
				if (node.getNodeStatus() == NodeStatus.server_removed) {
					serverRemovedNodes.add(node);
				} else if (node.getNodeStatus() == NodeStatus.client_removed) {
					// 客户端被移除节点
					clientRemovedNodes.add(node);
				} else if (node.getNodeStatus() == NodeStatus.unreachable) {
					// 不可达节点,也就是静态节点
					unreachableNodes.add(node);
				} else {
					// Any other status, null included, counts as working.
					workingNodes.add(node);
				}
			}
		}
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public Set<NamingServiceNode> getNodes() {
		return nodes;
	}

	/**
	 * The only public way to reclassify. The given set is kept as-is, not copied.
	 */
	public void setNodes(Set<NamingServiceNode> nodes) {
		this.nodes = nodes;
		classifyNodes();
	}

	public Set<NamingServiceNode> getWorkingNodes() {
		return workingNodes;
	}

	/**
	 * Replaces the working set without touching nodes, so size() and the raw set may no longer
	 * agree with it.
	 */
	public void setWorkingNodes(Set<NamingServiceNode> workingNodes) {
		this.workingNodes = workingNodes;
	}

	public void setUnreachableNodes(Set<NamingServiceNode> unreachableNodes) {
		this.unreachableNodes = unreachableNodes;
	}

	public Set<NamingServiceNode> getUnreachableNodes() {
		return unreachableNodes;
	}

	public Set<NamingServiceNode> getServerRemovedNodes() {
		return serverRemovedNodes;
	}

	public Set<NamingServiceNode> getClientRemovedNodes() {
		return clientRemovedNodes;
	}
}
