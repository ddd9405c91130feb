/*
 * Reads strings, string lists and booleans out of Jackson tree nodes, treating a missing node as
 * absent and falling back to a caller's default.
 */
package com.weibo.vintage.json;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * 从JsonNode中读取值
 */
public class JsonUtil {

    /**
     * 缺失或为null的节点返回默认值；值节点返回其文本；对象或数组返回其json文本
     */
    public static String getJsonTextValue(JsonNode node, String defaultValue) {
        if (node == null || node.isNull()) {
            return defaultValue;
        }
        // A text node gives its bare text without quotes, a number 5 gives "5", and an object or
        // array gives its serialized JSON.
        return node.isValueNode() ? node.getValueAsText() : node.toString();
    }

    /**
     * 数组的每个元素，按getJsonTextValue取值；不是数组时返回空列表
     */
    public static List<String> getJsonMultiValues(JsonNode node) {
        List<String> values = new ArrayList<String>();
        if (node != null && node.isArray()) {
            for (JsonNode element : node) {
                // A JSON null element becomes a null entry in the list.
                values.add(getJsonTextValue(element, null));
            }
        }
        return values;
    }

    public static boolean getJsonBooleanValue(JsonNode node, boolean defaultValue) {
        return node == null ? defaultValue : node.getValueAsBoolean(defaultValue);
    }
}
