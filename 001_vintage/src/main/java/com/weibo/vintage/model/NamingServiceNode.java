/*
 * Represents one service endpoint together with a status and free-form extInfo. Equality and
 * hashing go by the endpoint string alone, while ordering compares host text and then port.
 * toJson4Redis and the static toJson write the stored form, which holds status and extInfo but no
 * address. The parser methods and the JSON-taking constructor rebuild nodes from host text or from
 * that stored form.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.json.JsonBuilder;
import com.weibo.vintage.json.JsonUtil;
import com.weibo.vintage.utils.JsonHelper;
import com.weibo.vintage.utils.VintageLogger;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

/**
 * naming service 节点 <br/> 注册服务的单个节点，可以理解成一个ip:port，统称为EndPoint，标记一个服务的唯一实例
 * 
 * 
 */
public class NamingServiceNode implements Comparable<NamingServiceNode> {

	/**
	 * The constructors that take no status keep this, so parser(host) always yields an unreachable
	 * node.
	 */
	private NodeStatus nodeStatus = NodeStatus.unreachable;

	private EndpointAddress address;

	private String extInfo; // 扩张信息

	public NamingServiceNode(EndpointAddress address) {
		this.address = address;
	}

	public NamingServiceNode(EndpointAddress address, NodeStatus status) {
		this.address = address;
		nodeStatus = status;
	}

	/**
	 * 当得到node的json展示串时
	 * 
	 * @param address
	 * @param jsonData
	 *            转换成node的状态和extInfo扩张信息
	 */
	public NamingServiceNode(EndpointAddress address, String jsonData) {
		this.address = address;
		parserJson(jsonData);
	}

	private void parserJson(String jsonData) {
		// Blank data only logs, leaving status unreachable and extInfo null.
		if (StringUtils.isBlank(jsonData)) {
			VintageLogger.error(new StringBuilder(64).append("RedisNamingStorage.getNodeList fecth empty data from storage,the endpoint is ").append(address));
			return;
		}

		JsonNode subNode = JsonHelper.parserStringToJsonNode(jsonData);
		if (subNode != null) {
			// A missing status field falls back to the text of unreachable before it is parsed.
			this.nodeStatus = NodeStatus.parser(JsonUtil.getJsonTextValue(subNode.get("status"), NodeStatus.unreachable.toString()));
			this.extInfo = JsonUtil.getJsonTextValue(subNode.get("extInfo"), "");
		} else {
			this.nodeStatus = NodeStatus.unreachable;
			this.extInfo = "";
		}
	}

	/**
	 * No address is set, so getEndpoint returns "" and the node equals any other address-less node
	 * until setAddress is called.
	 */
	public NamingServiceNode(NodeStatus nodeStatus, String extInfo) {
		this.nodeStatus = nodeStatus;
		this.extInfo = extInfo;
	}

	public NamingServiceNode(EndpointAddress address, NodeStatus status,
			String extInfo) {
		this(address, status);
		this.extInfo = extInfo;
	}

	/**
	 * 尽量用这个，添加尽可能多的属性到json
	 * 
	 * @return {"host":"10.77.96.179:6524","extInfo":"4005x2xunregisterx2xregister"}
	 */
	@Override
	public String toString() {
		// A null address drops the host key, and blank extInfo drops the extInfo key, so an
		// address-less, blank node prints an empty object.
		JsonBuilder jb = new JsonBuilder();
		if (address != null) {
			jb.append("host", address.toString());
		}
		if (StringUtils.isNotBlank(extInfo)) {
			jb.append("extInfo", extInfo);
		}
		return jb.flip().toString();
	}

	/**
	 * 解析host:port
	 * 
	 * @param host
	 * @return
	 */
	public static NamingServiceNode parser(String host) {
		// Returns null for blank text or more than two colon parts. An invalid IP or port still
		// throws from EndpointAddress.
		EndpointAddress address = EndpointAddress.parser(host);
		if (address != null) {
			return new NamingServiceNode(address);
		}
		return null;
	}

	/**
	 * 解析nodevalue值
	 * 
	 * @param nodeValue
	 * @return
	 */
	public static NamingServiceNode parserFromNodeValue(String nodeValue) {
		if (StringUtils.isBlank(nodeValue)) {
			return null;
		}

		// Text that does not parse returns null. The resulting node has no address because the
		// stored form carries none.
		JsonNode jsNode = JsonHelper.parserStringToJsonNode(nodeValue);
		if (jsNode == null) {
			return null;
		}
		String status = JsonUtil.getJsonTextValue(jsNode.get("status"),
				NodeStatus.unreachable.toString());
		String extInfo = JsonUtil.getJsonTextValue(jsNode.get("extInfo"), "");

		return new NamingServiceNode(NodeStatus.parser(status), extInfo);

	}

	/**
	 * 将字符串转化成节点
	 * 
	 * @param host
	 * @param status
	 * @return
	 */
	public static NamingServiceNode parser(String host, NodeStatus status) {
		EndpointAddress address = EndpointAddress.parser(host);
		if (address != null) {
			return new NamingServiceNode(address, status);
		}
		return null;
	}

	/**
	 * 将字符串转化成节点
	 * 
	 * @param host
	 * @param status
	 * @param extInfo
	 * @return
	 */
	public static NamingServiceNode parser(String host, NodeStatus status,
			String extInfo) {
		EndpointAddress address = EndpointAddress.parser(host);
		if (address != null) {
			return new NamingServiceNode(address, status, extInfo);
		}
		return null;
	}

	/**
	 * storage层中存储格式 <br>
	 * 格式样例：｛"status":"working","extInfo":""｝
	 * 
	 * @return jsonValue
	 */
	public String toJson4Redis() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("status", this.nodeStatus.toString());
		// A null extInfo is written as "", so the stored form always has both keys. The static
		// toJson below passes extInfo through unchanged.
		jb.append("extInfo", this.extInfo == null ? "" : this.extInfo);

		return jb.flip().toString();
	}

	/**
	 * 状态与扩展信息的json格式 <br/>
	 * 格式样例：｛"status":"working","extInfo":""｝
	 * 
	 * @param nodeStatus
	 * @param extInfo
	 * @return jsonValue
	 */
	public static String toJson(NodeStatus nodeStatus, String extInfo) {
		JsonBuilder jb = new JsonBuilder();
		jb.append("status", nodeStatus.toString());
		jb.append("extInfo", extInfo);

		return jb.flip().toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NamingServiceNode)) {
			return false;
		}

		NamingServiceNode node = (NamingServiceNode) obj;
		// Only the endpoint string is compared, so status and extInfo are ignored. A HashSet keeps
		// the first of two nodes at the same address.
		if (StringUtils.equals(node.getEndpoint(), getEndpoint())) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same string that equals compares, so equal nodes hash alike. An address-less
		// node gives 31*1+0=31.
		result = prime * result
				+ ((address == null) ? 0 : address.toString().hashCode());
		return result;
	}

	/**
	 * 判断是否需要探活检测
	 * 
	 * @return true:需要进行保活检测
	 */
	public boolean isNeedDetect() {
		// A host-only address keeps port 0, so it is not probed.
		if (address != null && address.getPort() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断worker节点是否需要进行白名单校验
	 * 
	 * @return true:需要进行白名单校验
	 */
	public boolean isNeedWhitelistCheck() {
		// The whitelist check follows the same port rule as detection.
		return this.isNeedDetect();
	}

	/**
	 * 获取节点id，例如ip:port <br>
	 * return (address != null) ? address.toString() : ""
	 * 
	 * @return string id
	 */
	public String getId() {
		return (address != null) ? address.toString() : "";
	}

	/**
	 * 获取节点寻址点，例如ip:port <br>
	 * return (address != null) ? address.toString() : ""
	 * 
	 * @return
	 */
	public String getEndpoint() {
		// Gives the same value as getId. equals and hashCode rely on this string.
		return (address != null) ? address.toString() : "";
	}

	public NodeStatus getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(NodeStatus nodeStatus) {
		this.nodeStatus = nodeStatus;
	}

	public EndpointAddress getAddress() {
		return address;
	}

	public void setAddress(EndpointAddress address) {
		this.address = address;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

	@Override
	public int compareTo(NamingServiceNode o) {
		// Null nodes and null addresses sort after nodes with an address; two null addresses are equal.
		if (o == null) {
			return -1;
		}

		if (o.getAddress() == null) {
			return address == null ? 0 : -1;
		}

		if (address == null) {
			return 1;
		}

		if (!StringUtils.equals(address.getHost(), o.getAddress().getHost())) {
			return address.getHost().compareTo(o.getAddress().getHost());
		}

		return address.getPort() - o.getAddress().getPort();

	}
}
