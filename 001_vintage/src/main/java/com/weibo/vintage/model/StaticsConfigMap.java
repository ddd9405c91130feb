/*
 * Holds one config group's key/value map with its group id and sign, and converts it to and from
 * JSON. toJson writes URL-encoded keys and values as a "nodes" list of key/value objects, and
 * parser reads that form and decodes them, so the two round-trip. toSimpleJson hands the map to
 * JsonHelper instead, and toString gives only the group id. A map passed to the constructor or
 * setMaps is stored by reference, so setKey writes into the caller's map.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.json.JsonBuilder;
import com.weibo.vintage.json.JsonUtil;
import com.weibo.vintage.utils.JsonHelper;
import com.weibo.vintage.utils.VintageConstants;
import com.weibo.vintage.utils.VintageLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

/**
 * 职责：用于操作静态的配置数据
 * 
 */
public class StaticsConfigMap implements ConsoleBean {
	private Map<String, String> staticsConfigMaps = new HashMap<String, String>();
	private String groupId;
	private String sign;

	public StaticsConfigMap() {
	}

	public StaticsConfigMap(String groupId, Map<String, String> maps) {
		this.groupId = groupId;
		this.staticsConfigMaps = maps;
	}

	@Override
	public String toString() {
		return this.groupId;
	}

	public String toConsoleString() {
		return toSimpleJson();
	}

	/**
	 * Keys and values are URL-encoded, the form that parser decodes.
	 */
	public String toJson() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("groupId", this.groupId);
		jb.append("sign", this.sign);
		// Each entry is followed by a comma, and the substring cuts the last one before the
		// closing bracket. For a=1 and b=2 this gives
		// [{"key":"a","value":"1"},{"key":"b","value":"2"}], in HashMap iteration order, not
		// insertion order.
		StringBuilder build = new StringBuilder();
		if (this.staticsConfigMaps != null && !this.staticsConfigMaps.isEmpty()) {
			build.append("[");
			for (Map.Entry<String, String> entry : this.staticsConfigMaps
					.entrySet()) {
				build.append("{\"key\":\"");
				build.append(encoding(entry.getKey()));
				build.append("\",\"value\":\"");
				build.append(encoding(entry.getValue()));
				build.append("\"}");
				build.append(",");
			}
			jb.append(
					"nodes",
					new JsonBuilder(build.substring(0, build.length() - 1)
							+ "]", true));
		} else {
			// A null or empty map still writes "nodes":[], so parser finds the field and returns
			// an empty map instead of null.
			build.append("[]");
			jb.append("nodes", new JsonBuilder(build.toString(), true));
		}
		return jb.flip().toString();
	}

	public String toSimpleJson() {
		return JsonHelper.parserConfigMap2Json(staticsConfigMaps);
	}

	public String toLogJson() {
		return toJson();
	}

	/**
	 * Returns null for empty input, unparseable JSON or a missing "nodes" field. A missing groupId
	 * or sign becomes "". When two entries decode to the same key, the later one wins.
	 */
	public static StaticsConfigMap parser(String json) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		Map<String, String> maps = null;
		JsonNode jsNode = JsonHelper.parserStringToJsonNode(json);
		if (jsNode == null) {
			return null;
		}
		StaticsConfigMap configMap = new StaticsConfigMap();
		configMap.setGroupId(JsonUtil.getJsonTextValue(
				jsNode.getFieldValue("groupId"), ""));
		configMap.setSign(JsonUtil.getJsonTextValue(
				jsNode.getFieldValue("sign"), ""));

		JsonNode nodes = jsNode.getFieldValue("nodes");
		if (null == nodes) {
			return null;
		}
		Iterator<JsonNode> iterator = nodes.getElements();
		if (null == iterator) {
			return null;
		}
		maps = new HashMap<String, String>();
		while (iterator.hasNext()) {
			JsonNode configNode = iterator.next();
			// Blank keys or values decode to null, so the map can end up with a null key or null
			// values.
			maps.put(decoding(configNode.getFieldValue("key").getValueAsText()),
					decoding(configNode.getFieldValue("value").getValueAsText()));
		}
		configMap.setMaps(maps);
		return configMap;
	}

	/**
	 * Null becomes "". URLEncoder turns every character outside letters, digits and ".-*_" into
	 * "+" or %XX escapes, so quotes and backslashes never reach the hand-built JSON literal.
	 */
	private static String encoding(String parameter) {
		try {
			return parameter == null ? "" : URLEncoder.encode(parameter, VintageConstants.DEFAULT_URL_ENCODING);
		} catch (UnsupportedEncodingException ex) {
			return parameter;
		}
	}

	/**
	 * Blank input returns null, not "". A malformed escape such as "%zz" throws
	 * IllegalArgumentException; the raw text is then kept as the result and the failure is logged.
	 */
	private static String decoding(String parameter) {
		if (StringUtils.isBlank(parameter)) {
			return null;
		}
		String result;
		try {
			result = URLDecoder.decode(parameter, VintageConstants.DEFAULT_URL_ENCODING);
		} catch (UnsupportedEncodingException | IllegalArgumentException ex) {
			result = parameter;
			VintageLogger.error("urlEncoder.decode has exception,"
					+ "parameter is " + parameter, ex);
		}
		return result;
	}

	public Map<String, String> getMaps() {
		return staticsConfigMaps;
	}

	public void setMaps(Map<String, String> maps) {
		this.staticsConfigMaps = maps;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getKey(String key) {
		return staticsConfigMaps.get(key);
	}

	public void setKey(String key, String value) {
		staticsConfigMaps.put(key, value);
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

}
