/*
 * Collects the endpoints of dynamic naming services and periodically posts them as one JSON
 * heartbeat to the naming server. Callers report endpoints through sendHeartBeat. It looks up each
 * service's type from the server's admin endpoint, caching the first answer, and records dynamic
 * services in heartBeatMap. start creates the worker pool and begins a self-rescheduling task on
 * scheduleProxy. While the heartbeat switcher is open, that task serializes the whole map and
 * hands the message to a single worker thread, which does the HTTP post. start must run before
 * sendHeartBeat records anything and before close, which shuts both executors down.
 */
package com.weibo.vintage.proxy;

import com.weibo.vintage.json.JsonUtil;
import com.weibo.vintage.model.EndpointAddress;
import com.weibo.vintage.model.HeartbeatPackage;
import com.weibo.vintage.model.NamingServiceInfo;
import com.weibo.vintage.model.NamingServiceType;
import com.weibo.vintage.model.ResponsePacket;
import com.weibo.vintage.utils.ApacheHttpClient;
import com.weibo.vintage.utils.JsonHelper;
import com.weibo.vintage.utils.NamedThreadFactory;
import com.weibo.vintage.utils.RetryStrategy;
import com.weibo.vintage.utils.SwitcherUtils;
import com.weibo.vintage.utils.UrlHelper;
import com.weibo.vintage.utils.VintageConfigWrapper;
import com.weibo.vintage.utils.VintageConstants;
import com.weibo.vintage.utils.VintageLogger;
import com.weibo.vintage.utils.VintageUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;

public class SessionHeartBeatProxy {

	/**
	 * serviceId -> clusterId -> endpoint strings. Entries are only ever added, so each heartbeat
	 * carries every endpoint reported since start. Guarded by synchronizing on this map in
	 * sendHeartBeat and while it is serialized.
	 */
	private Map<String, Map<String, Set<String>>> heartBeatMap = new HashMap<String, Map<String, Set<String>>>();
	/**
	 * Runs rotateHeartBeat's one-shot tasks; each run schedules the next, so the pause between
	 * rotations is counted from the end of the previous run rather than at a fixed rate.
	 */
	private ScheduledExecutorService scheduleProxy = Executors
			.newSingleThreadScheduledExecutor(new NamedThreadFactory(
					"sessionHeartBeatProxy_"));
	/**
	 * Created in start with one thread and a 100000-task queue, so HTTP posts run off the
	 * scheduler thread; with no handler given, a full queue makes execute throw
	 * RejectedExecutionException, which the rotation task catches and logs.
	 */
	private ThreadPoolExecutor detectThreadPool;
	/**
	 * Volatile because sendHeartBeat callers and the rotation task read it on threads other than
	 * the one calling start, where it is set.
	 */
	private volatile boolean isRun = false;
	private ApacheHttpClient httpClient;
	private VintageConfigWrapper configWrapper;
	/**
	 * Heartbeats are posted to this naming pull-server URL, and the admin URL is built from its
	 * protocol, host and port.
	 */
	private String heartBeatUrl;
	/**
	 * Concurrent because sendHeartBeat may run on many threads; only successful lookups are
	 * stored, so a failed or empty lookup is repeated on the next sendHeartBeat for that service.
	 */
	private final Map<String, NamingServiceInfo> serviceInfoMap = new ConcurrentHashMap<String, NamingServiceInfo>();

	/**
	 * The heartbeat switcher is initialised closed, and the rotation task posts only while
	 * switcherIsOpen reports it open.
	 */
	public SessionHeartBeatProxy(VintageConfigWrapper configWrapper,
			ApacheHttpClient httpClient) {
		this.httpClient = httpClient;
		this.configWrapper = configWrapper;
		this.heartBeatUrl = this.configWrapper.buildNamingPullServerUrl();
		SwitcherUtils.initSwitcher("feature.configserver.heartbeat", false);
	}

	/**
	 * Builds detectThreadPool before setting isRun, because rotateHeartBeat returns early unless
	 * isRun is true and its task submits to that pool.
	 */
	public synchronized void start() {
		detectThreadPool = new ThreadPoolExecutor(1, 1, 60 * 1000,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(
						100 * 1000), new NamedThreadFactory(
						"heartbeat-proxy-exec"));
		isRun = true;
		rotateHeartBeat();
	}

	/**
	 * Requires start to have run, since detectThreadPool is created there; closing the switcher
	 * keeps a rotation that is still pending from posting.
	 */
	public synchronized void close() {
		SwitcherUtils.initSwitcher("feature.configserver.heartbeat", false);
		detectThreadPool.shutdown();
		scheduleProxy.shutdown();
	}

	/**
	 * Keeps only protocol, host and port of the heartbeat URL and appends NAMING_ADMIN_URL,
	 * dropping path and query; a malformed URL is logged and the initial empty string is returned.
	 */
	private String getNamingAdminUrl(String heartBeatUrl) {
		String namingAdminUrl = "";
		try {
			URL url = new URL(heartBeatUrl);
			namingAdminUrl = new StringBuilder(128).append(url.getProtocol())
					.append("://").append(url.getHost()).append(":")
					.append(url.getPort()).append(VintageConstants.NAMING_ADMIN_URL).toString();
		} catch (MalformedURLException e) {
			VintageLogger.error(new StringBuilder(64).append(
					"get naming admin URL failed"), e);
		}
		return namingAdminUrl;
	}

	/*
	 * 通过serviceId从naming server获取NamingServiceInfo对象
	 * 
	 * @param serviceId
	 * @return NamingServiceInfo
	 */
	private NamingServiceInfo getNamingServiceInfo(String serviceId) {
		List<NamingServiceInfo> serviceInfoList = null;
		NamingServiceInfo serviceInfo = null;

		// On a cache hit the HTTP round trip is skipped; the lookup below runs only for services
		// not yet resolved.
		serviceInfo = this.serviceInfoMap.get(serviceId);
		if (serviceInfo != null) {
			return serviceInfo;
		}

		String responseData = "";
		// An admin URL that fails validation is logged and yields null, so sendHeartBeat drops the
		// endpoint.
		final String adminUrl = getNamingAdminUrl(this.heartBeatUrl);
		try {
			UrlHelper.validatUrl(adminUrl);

		} catch (Exception ex) {
			VintageLogger.warn(new StringBuilder(64).append(
					"naming service admin url").append(adminUrl).append(
					"is not valid"), ex);
			return null;
		}
		// The request has the form adminUrl?action=CONFIG_SERVICE_GETSERVICE&service=serviceId.
		final String namingAdminUrl = new StringBuilder(64)
				.append(adminUrl).append("?").append("action=")
				.append(VintageConstants.CONFIG_SERVICE_GETSERVICE)
				.append("&service=").append(serviceId).toString();
		try {
			// The GET goes through RetryStrategy with 3 and 0; if it still fails, the error is
			// logged and responseData keeps its initial value, leaving the outcome to parsing and
			// validation.
			responseData = RetryStrategy.retryUntilSuccess(
					new Callable<String>() {
						@Override
						public String call() {
							return httpClient.getAsync(namingAdminUrl);
						}
					}, 3, 0);
		} catch (Exception e) {
			VintageLogger.error(new StringBuilder(64).append(
					"session_heart_beat getservice failed"), e);
		}

		ResponsePacket packet = ResponsePacket.parser(responseData);
		if (VintageUtils.validateResponse(packet, VintageConstants.CONFIG_SERVICE_GETSERVICE)) {
			if (packet.getBody() != null) {
				VintageLogger.info("session_heart_beat getservice success, code = "
						+ packet.getStatusCode() + " response=" + packet.toString());
				// The services field is read as a list of strings, each parsed again as a JSON
				// object with name and type; only the first entry is cached and returned.
				JsonNode jsNode = JsonHelper.parserStringToJsonNode(packet
						.getBody());
				List<String> nodeList = JsonUtil.getJsonMultiValues(jsNode
						.get("services"));
				if (nodeList != null && !nodeList.isEmpty()) {
					serviceInfoList = new ArrayList<NamingServiceInfo>();
					for (String serviceNode : nodeList) {
						JsonNode jsServiceNode = JsonHelper
								.parserStringToJsonNode(serviceNode);
						NamingServiceInfo tmpInfo = new NamingServiceInfo(
								jsServiceNode.get("name").getTextValue(),
								jsServiceNode.get("type").getTextValue());
						serviceInfoList.add(tmpInfo);
					}
				}
				if (serviceInfoList != null && !serviceInfoList.isEmpty()) {
					this.serviceInfoMap.put(serviceId, serviceInfoList.get(0));
					return serviceInfoList.get(0);
				} else {
					return null;
				}
			} else {
				// A valid response without a body is logged and turned into a thrown exception
				// that reaches the sendHeartBeat caller.
				VintageLogger.error("session_heart_beat getservice failed, code = "
								+ packet.getStatusCode() + " response=" + packet.toString());
				throw VintageUtils.buildException(packet);
			}
		} else {
			// A response that fails validation returns null without caching.
			return null;
		}
	}
	
	/**
	 * Records an endpoint for later heartbeats, ignoring calls before start, cluster ids
	 * containing /referer, services whose lookup yields null and non-dynamic types. Addresses are
	 * stored by toString in a set, so a repeated endpoint leaves one entry. Exceptions from the
	 * lookup propagate to the caller.
	 */
	public void sendHeartBeat(String serviceId, String clusterId, EndpointAddress address) {
		if (!isRun) {
			return;
		}
		if (clusterId.contains("/referer")) {
			return;
		}
		NamingServiceInfo serviceInfo = getNamingServiceInfo(serviceId);
		if(serviceInfo != null) {
			if(serviceInfo.getType() == NamingServiceType.dynamic) {
				// Both get-or-create steps happen inside the lock so two threads adding to the
				// same service or cluster cannot overwrite each other's new map or set.
				synchronized (this.heartBeatMap) {
					Map<String, Set<String>> clusterMap = this.heartBeatMap
							.get(serviceId);
					if (clusterMap == null) {
						clusterMap = new HashMap<String, Set<String>>();
					}
					Set<String> nodeSet = clusterMap.get(clusterId);
					if (nodeSet == null) {
						nodeSet = new HashSet<String>();
					}
					nodeSet.add(address.toString());
					clusterMap.put(clusterId, nodeSet);
					this.heartBeatMap.put(serviceId, clusterMap);
				}
			}
		}
	}
	
	/**
	 * Schedules one run after NAMING_SESSION_HEARTBEAT_INTERVAL ms; the finally block schedules
	 * the next, so the cycle continues after any exception in a run.
	 */
	private void rotateHeartBeat() {
		if (!isRun) {
			VintageLogger.warn("SessionHeartBeatProxy doesn't start");
			return;
		}
		scheduleProxy.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					if(SwitcherUtils.switcherIsOpen("feature.configserver.heartbeat")) {
						// The map is serialized under its lock, so sendHeartBeat can't change it
						// meanwhile.
						String heartBeatMessage;
						synchronized (SessionHeartBeatProxy.this.heartBeatMap) {
							heartBeatMessage = JsonHelper
									.createJsonBuilder(
											SessionHeartBeatProxy.this.heartBeatMap)
									.toString();
						}
						// Parsing the message into HeartbeatPackage objects only decides whether
						// there is anything to send; the worker posts the string itself.
						List<HeartbeatPackage> packagesList = JsonHelper
								.parserJson2HeartBeat(heartBeatMessage);
						if(packagesList != null && !packagesList.isEmpty()) {
							SessionHeartBeatProxy.this.detectThreadPool
								.execute(new HeartBeatWorker(heartBeatMessage));
						}
					}
				} catch (Exception ex) {
					VintageLogger.error(new StringBuilder(64).append(
							"rotate schedule session heart beat failed"), ex);
				} finally {
					rotateHeartBeat();
				}
			}
		}, VintageConstants.NAMING_SESSION_HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
	}

	/**
	 * Wraps one serialized message for detectThreadPool; every exception, including the one
	 * sessionHeartBeat throws on a non-success body, is swallowed and the boolean result
	 * discarded.
	 */
	private class HeartBeatWorker implements Runnable {
		private String message;

		public HeartBeatWorker(String message) {
			this.message = message;
		}

		public void run() {
			try {
				SessionHeartBeatProxy.this.sessionHeartBeat(this.message,
						SessionHeartBeatProxy.this.heartBeatUrl);
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Posts action=heartbeat with the JSON as the message parameter through RetryStrategy. Returns
	 * true when the body equals HTTP_SUCCESS_STATUS ignoring case and false when validation fails,
	 * and throws for a valid response whose body is missing or different.
	 */
	private boolean sessionHeartBeat(String heartBeatMessage,
			final String heartBeartUrl) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("action", "heartbeat");
		params.put("message", heartBeatMessage);
		String responseData = "";
		try {
			responseData = RetryStrategy.retryUntilSuccess(
					new Callable<String>() {
						@Override
						public String call() {
							return httpClient.postAsync(heartBeartUrl, params);
						}
					}, 3, 0);
		} catch (Exception e) {
			VintageLogger.error(new StringBuilder(64).append(
					"session heart beat failed"), e);
		} 
		
		ResponsePacket packet = ResponsePacket.parser(responseData);
		if (VintageUtils.validateResponse(packet, "heartbeat")) {
			if(packet.getBody() != null && VintageConstants.HTTP_SUCCESS_STATUS.equalsIgnoreCase(packet.getBody())) {
				VintageLogger.info("session heart beat success, code = "
						+ packet.getStatusCode() + " response=" + packet.toString());
				return true;
			} else {
				VintageLogger.error("session heart beat failed, code = "
								+ packet.getStatusCode() + " response=" + packet.toString());
				throw VintageUtils.buildException(packet);
			}
		} else {
			return false;
		}
	}
}
