/*
 * Shared constants for the naming and config services: default ids, key prefixes, intervals in
 * milliseconds, snapshot directories, HTTP header names and values, and the operation names of the
 * config service.
 */
package com.weibo.vintage.utils;

import com.weibo.vintage.model.ExciseStrategy;
import com.weibo.vintage.model.NamingServicePriority;

import java.util.concurrent.atomic.AtomicInteger;

public class VintageConstants {
	// namespace

	public static final String CONFIG_DEFAULT_GROUP_ID = "default";

	public static final String NAMING_DEFAULT_CLUSTER_ID = "default";

	/**
	 * Both prefixes are eight characters and end with a slash, so an id appended directly forms a
	 * path; VintageConfigWrapper cuts keys at that length.
	 */
	public static final String CONFIG_DEFAULT_KEY_PREFIX = "/config/";
	public static final String NAMING_DEFAULT_KEY_PREFIX = "/naming/";

	/**
	 * Interval constants here are in milliseconds: 30 * 1000 is 30 seconds.
	 */
	public static final int HEARTBEAT_DEFAULT_INTERVAL = 30 * 1000;// 30s
																	// 心跳间隔

	public static final String NAMING_DEFAULT_HTTP_DETECT_PAGE_INDEX = "index";

	// 客户端心跳时间间隔
	public static final int NAMING_CLIENT_HEARTBEAT_INTERVAL = 20 * 1000;

	// 服务端心跳

	public static final int NAMING_SERVER_HEARTBEAT_INTERVAL = 30 * 1000;

	// 服务端规则定时dumpLoader
	public static final long STATICS_CONFIG_DEFAULT_DUMP_INTERVAL = 1000 * 10;

	/**
	 * Ten seconds, like the statics dump interval above.
	 */
	public static final long NAMING_DEFAULT_DUMP_INTERVAL = 1000 * 10;

	public static final NamingServicePriority NAMING_SERVICE_DEFAULT_PRIORITY = NamingServicePriority.normal;

	public static final String NAMING_SERVICE_DEFAULT_REGION = "unknown";

	// 服务端策略
	public static final ExciseStrategy NAMING_CLIENT_NODE_EXCISESTRATEGY = ExciseStrategy.dynamic;

	public static final ExciseStrategy NAMING_SERVER_NODE_EXCISESTRATEGY = ExciseStrategy.dynamic;

	// 状态返回描述
	public static final String HTTP_SUCCESS_STATUS = "true";
	public static final String HTTP_FAILED_STATUS = "false";

	public static final String NAMING_CLIENT_NODE_DETECT_INDEX_PAGE = "2/index.jsp";
	public static final int NAMING_CLIENT_NODE_DETECT_PORT = 8080;

	public static final String ENCODE = "UTF-8";

	/**
	 * Unlike the other constants this is a mutable AtomicInteger, so final fixes only the holder;
	 * its 10-second value can still be changed at runtime, and every user of the class sees the
	 * change.
	 */
	public static final AtomicInteger NODE_DETECTOR_LISTEN_THREAD_INTERVAL = new AtomicInteger(1000 * 10);

	public static final String CONFIG_PARENT_GROUP_ID = "gl.config.groups";
	public static final String DEFAULT_VERSION_KEY = "global.default_version";

	public static final String DEFAULT_NAMING_SERVER_SNAPSHOT_DIR = "/data1/openapi-config/naming";
	public static final String DEFAULT_CONFIG_SERVER_SNAPSHOT_DIR = "/data1/openapi-config/config";

	public static final String ACCEPT_ENCODING = "Accept-Encoding";
	/**
	 * Value for the Accept-Encoding header named above, listing gzip and deflate.
	 */
	public static final String GZIP_ENCODING = "gzip,deflate";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String DEFAULT_URL_ENCODING = "UTF-8";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String CONTENT_TYPE_VALUE = "application/json;charset=UTF-8";
	public static final String EMPTY_STRING = "";
	/**
	 * Prefix for session keys; VintageKeyUtils.buildNamingSessionKey prepends it to the service
	 * id, while the heartbeat URL below has no trailing underscore.
	 */
	public static final String NAMING_SESSION = "/naming/session_";
	public static final String NAMING_SESSION_HEARTBEAT_URL = "/naming/session";
	/**
	 * Two seconds, far shorter than the 20-second client heartbeat above.
	 */
	public static final long NAMING_SESSION_HEARTBEAT_INTERVAL = 2 * 1000L;
	public static final String NAMING_ADMIN_URL = "/naming/admin";
	public static final String CONFIG_SERVICE_LOOKUP = "lookup";
	public static final String CONFIG_SERVICE_LOOKUPFORUPDATE = "lookupforupdate";
	public static final String CONFIG_SERVICE_GETSIGN = "getsign";
	public static final String CONFIG_SERVICE_STATICS_GETKEYS = "getkeys";
	public static final String CONFIG_SERVICE_REGISTER = "register";
	public static final String CONFIG_SERVICE_UNREGISTER = "unregister";
	public static final String CONFIG_SERVICE_GETSERVICE = "getservice";

}
