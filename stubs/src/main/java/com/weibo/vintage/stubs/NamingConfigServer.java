/*
 * Serves one HttpHandler on every path of a loopback HttpServer and keeps registered nodes and
 * config values in two in-memory maps. handle is synchronized, so requests run one at a time: it
 * merges query and form parameters, dispatches on the path, wraps the result as a code and body
 * packet, and gzips the JSON when the request accepts gzip. An IllegalArgumentException becomes
 * code 400 inside a response whose HTTP status is still 200. Register and unregister values are
 * URL-decoded a second time, config lookups send keys and values URL-encoded, and heartbeats for
 * endpoints that are not registered change nothing.
 */
package com.weibo.vintage.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weibo.vintage.model.HeartbeatPackage;
import com.weibo.vintage.utils.JsonHelper;
import com.weibo.vintage.utils.VintageConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the naming and config HTTP server, which can't be had here. It keeps its state in
 * memory and speaks the protocol that the library's proxies speak, on loopback:
 * /naming/service, /naming/admin and /config/service. Every answer is {"code":..,"body":..}; a
 * missing parameter or an unknown action answers code 400. Signs are md5 over the sorted content.
 * A node whose last register or heartbeat is older than the heartbeat timeout answers as
 * unreachable. Run: main(port [, heartbeatTimeoutMillis]).
 */
public class NamingConfigServer implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String UTF8 = "UTF-8";

    private final HttpServer server;

    private final long heartbeatTimeoutMillis;

    /** service -> cluster -> host:port -> node */
    private final Map<String, Map<String, Map<String, Node>>> services = new HashMap<String, Map<String, Map<String, Node>>>();

    /** group -> key -> value, values kept plain */
    private final Map<String, Map<String, String>> groups = new HashMap<String, Map<String, String>>();

    private static class Node {
        private final String extInfo;
        private long lastSeen = System.currentTimeMillis();

        Node(String extInfo) {
            this.extInfo = extInfo == null ? "" : extInfo;
        }
    }

    public NamingConfigServer(int port, long heartbeatTimeoutMillis) throws IOException {
        this.heartbeatTimeoutMillis = heartbeatTimeoutMillis;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        long timeout = args.length > 1 ? Long.parseLong(args[1]) : VintageConstants.NAMING_SERVER_HEARTBEAT_INTERVAL;
        NamingConfigServer server = new NamingConfigServer(Integer.parseInt(args[0]), timeout);
        server.start();
        System.out.println("stand-in naming/config server on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> packet = new LinkedHashMap<String, Object>();
        try {
            Map<String, String> params = parameters(exchange);
            String path = exchange.getRequestURI().getPath();
            Object body;
            if ("/naming/service".equals(path)) {
                body = naming(params);
            } else if ("/naming/admin".equals(path) && "getservice".equals(required(params, "action"))) {
                body = service(required(params, "service"));
            } else if ("/config/service".equals(path)) {
                body = config(params);
            } else {
                throw new IllegalArgumentException("unknown request: " + exchange.getRequestURI());
            }
            packet.put("code", "200");
            packet.put("body", body);
        } catch (IllegalArgumentException e) {
            packet.put("code", "400");
            packet.put("body", e.getMessage());
        }
        byte[] answer = MAPPER.writeValueAsBytes(packet);
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(answer);
            gzip.close();
            answer = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", VintageConstants.CONTENT_TYPE_VALUE);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private Object naming(Map<String, String> params) throws IOException {
        String action = required(params, "action");
        if ("heartbeat".equals(action)) {
            for (HeartbeatPackage heartbeat : JsonHelper.parserJson2HeartBeat(required(params, "message"))) {
                Map<String, Node> nodes = registered(heartbeat.getServiceId(), heartbeat.getClusterId());
                for (String endpoint : heartbeat.getEndpoints()) {
                    if (nodes.containsKey(endpoint)) {
                        nodes.get(endpoint).lastSeen = System.currentTimeMillis();
                    }
                }
            }
            return true;
        }
        if ("register".equals(action) || "unregister".equals(action)) {
            // The proxies URL-encode these values before the form encodes them again.
            String service = decode(required(params, "service"));
            String cluster = decode(required(params, "cluster"));
            String node = decode(required(params, "node"));
            if ("unregister".equals(action)) {
                return success(registered(service, cluster).remove(node) != null);
            }
            if (!services.containsKey(service)) {
                services.put(service, new TreeMap<String, Map<String, Node>>());
            }
            if (!services.get(service).containsKey(cluster)) {
                services.get(service).put(cluster, new TreeMap<String, Node>());
            }
            services.get(service).get(cluster).put(node, new Node(params.containsKey("extInfo") ? decode(params.get("extInfo")) : ""));
            return success(true);
        }
        Map<String, Object> cluster = cluster(required(params, "service"), required(params, "cluster"));
        if ("lookup".equals(action)) {
            return cluster;
        } else if ("getsign".equals(action)) {
            return Collections.singletonMap("sign", cluster.get("sign"));
        }
        throw new IllegalArgumentException("unknown action: " + action);
    }

    private Map<String, Node> registered(String service, String cluster) {
        Map<String, Map<String, Node>> clusters = services.get(service);
        Map<String, Node> nodes = clusters == null ? null : clusters.get(cluster);
        return nodes == null ? new HashMap<String, Node>() : nodes;
    }

    private Map<String, Object> cluster(String service, String cluster) {
        List<Map<String, String>> working = new ArrayList<Map<String, String>>();
        List<Map<String, String>> unreachable = new ArrayList<Map<String, String>>();
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, Node> entry : new TreeMap<String, Node>(registered(service, cluster)).entrySet()) {
            boolean alive = System.currentTimeMillis() - entry.getValue().lastSeen <= heartbeatTimeoutMillis;
            Map<String, String> node = new LinkedHashMap<String, String>();
            node.put("host", entry.getKey());
            node.put("extInfo", entry.getValue().extInfo);
            (alive ? working : unreachable).add(node);
            content.append(entry.getKey()).append(',').append(alive).append(',').append(entry.getValue().extInfo).append('\n');
        }
        Map<String, Object> nodes = new LinkedHashMap<String, Object>();
        nodes.put("working", working);
        nodes.put("unreachable", unreachable);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("service", service);
        body.put("cluster", cluster);
        body.put("sign", md5(content.toString()));
        body.put("nodes", nodes);
        return body;
    }

    private Object service(String service) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        if (services.containsKey(service)) {
            for (Map<String, Node> nodes : services.get(service).values()) {
                if (!nodes.isEmpty()) {
                    Map<String, String> info = new LinkedHashMap<String, String>();
                    info.put("name", service);
                    info.put("type", "dynamic");
                    found.add(info);
                    break;
                }
            }
        }
        return Collections.singletonMap("services", found);
    }

    private Object config(Map<String, String> params) throws IOException {
        String action = required(params, "action");
        if ("register".equals(action) || "unregister".equals(action)) {
            String group = decode(required(params, "group"));
            String key = decode(required(params, "key"));
            if ("unregister".equals(action)) {
                return success(groups.containsKey(group) && groups.get(group).remove(key) != null);
            }
            String value = decode(required(params, "value"));
            if (!groups.containsKey(group)) {
                groups.put(group, new TreeMap<String, String>());
            }
            groups.get(group).put(key, value);
            return success(true);
        }
        String group = required(params, "group");
        Map<String, String> values = groups.containsKey(group) ? groups.get(group) : new TreeMap<String, String>();
        if ("getkeys".equals(action)) {
            return Collections.singletonMap("keys", new ArrayList<String>(values.keySet()));
        }
        String key = params.get("key");
        List<Map<String, String>> nodes = new ArrayList<Map<String, String>>();
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            content.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            if (key == null || key.equals(entry.getKey())) {
                Map<String, String> node = new LinkedHashMap<String, String>();
                node.put("key", URLEncoder.encode(entry.getKey(), UTF8));
                node.put("value", URLEncoder.encode(entry.getValue(), UTF8));
                nodes.add(node);
            }
        }
        if ("getsign".equals(action)) {
            return Collections.singletonMap("sign", md5(content.toString()));
        } else if ("lookup".equals(action)) {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("groupId", group);
            body.put("sign", md5(content.toString()));
            body.put("nodes", nodes);
            return body;
        }
        throw new IllegalArgumentException("unknown action: " + action);
    }

    private static Map<String, Boolean> success(boolean success) {
        return Collections.singletonMap("success", success);
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing parameter: " + name);
        }
        return value;
    }

    /**
     * Query and form parameters, decoded once.
     */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Scanner form = new Scanner(exchange.getRequestBody(), UTF8).useDelimiter("\\A");
        Map<String, String> params = new HashMap<String, String>();
        for (String text : new String[] { exchange.getRequestURI().getRawQuery(), form.hasNext() ? form.next() : null }) {
            if (text == null) {
                continue;
            }
            for (String pair : text.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    params.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
                }
            }
        }
        return params;
    }

    private static String decode(String value) throws IOException {
        return URLDecoder.decode(value, UTF8);
    }

    private static String md5(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(UTF8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
