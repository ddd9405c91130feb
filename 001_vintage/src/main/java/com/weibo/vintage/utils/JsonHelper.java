/*
 * Converts between JSON text and the library's models through one shared Jackson ObjectMapper. It
 * parses text into trees, writes config maps as flat objects, and writes and reads heartbeat
 * messages shaped as service, then cluster, then endpoint list. Parsing problems end in null or an
 * empty result rather than an exception.
 */
package com.weibo.vintage.utils;

import com.weibo.vintage.json.JsonBuilder;
import com.weibo.vintage.json.JsonUtil;
import com.weibo.vintage.model.HeartbeatPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * json与模型之间的转换
 */
public class JsonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 空白或非法的json返回null
     */
    public static JsonNode parserStringToJsonNode(String json) {
        // Blank text returns null without a log entry; only text that fails to parse is logged.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            VintageLogger.warn("parser json failed, json=" + json, e);
            return null;
        }
    }

    public static String parserConfigMap2Json(Map<String, String> configMap) {
        JsonBuilder jb = new JsonBuilder();
        // A null map yields "{}"; entries follow the map's iteration order, and null values become
        // JSON null.
        if (configMap != null) {
            for (Map.Entry<String, String> entry : configMap.entrySet()) {
                jb.append(entry.getKey(), entry.getValue());
            }
        }
        return jb.flip().toString();
    }

    /**
     * 心跳消息，格式 {"service":{"cluster":["host:port"]}}
     */
    public static JsonBuilder createJsonBuilder(Map<String, Map<String, Set<String>>> heartBeatMap) {
        try {
            // The serialized map is wrapped raw and is already a closed object, so the returned
            // builder must not be flipped again.
            return new JsonBuilder(MAPPER.writeValueAsString(heartBeatMap), true);
        } catch (IOException e) {
            throw new IllegalArgumentException("heart beat map can not be written as json", e);
        }
    }

    /**
     * 解析createJsonBuilder格式的心跳消息，每个service与cluster一个心跳包
     */
    public static List<HeartbeatPackage> parserJson2HeartBeat(String json) {
        List<HeartbeatPackage> packages = new ArrayList<HeartbeatPackage>();
        JsonNode services = parserStringToJsonNode(json);
        if (services == null) {
            return packages;
        }
        Iterator<Map.Entry<String, JsonNode>> serviceIt = services.getFields();
        while (serviceIt.hasNext()) {
            Map.Entry<String, JsonNode> service = serviceIt.next();
            Iterator<Map.Entry<String, JsonNode>> clusterIt = service.getValue().getFields();
            while (clusterIt.hasNext()) {
                Map.Entry<String, JsonNode> cluster = clusterIt.next();
                // For {"s":{"c":["h:1","h:1"]}} this gives one package whose endpoint set is
                // {h:1}, because the set collapses duplicates. A cluster value that is not an
                // array yields an empty set.
                Set<String> endpoints = new HashSet<String>(JsonUtil.getJsonMultiValues(cluster.getValue()));
                packages.add(new HeartbeatPackage(service.getKey(), cluster.getKey(), endpoints));
            }
        }
        return packages;
    }
}
