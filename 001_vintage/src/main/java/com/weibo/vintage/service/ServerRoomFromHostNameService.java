/*
 * Works out the local server room once, when Spring has finished setting properties. It takes the
 * field after three hyphen-ended digit groups in the host name and keeps it only if it is in the
 * configured comma-separated room list. getServerRoom then returns that cached value.
 */
package com.weibo.vintage.service;

import com.weibo.vintage.utils.VintageLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * 通过主机名获取机房名称
 *
 */
public class ServerRoomFromHostNameService implements ServerRoomAwareService, InitializingBean {

	/**
	 * For "12-34-56-roomx-web01", group 1 is "roomx".
	 */
	private static final String HOST_NAME_PATTERN = "[0-9]*\\-[0-9]*\\-[0-9]*\\-([^\\-]*)\\-.*";

	private static Pattern pattern = Pattern.compile(HOST_NAME_PATTERN);

	private String localServerRoom;

	protected String[] availableServerRooms;

	@Override
	public void afterPropertiesSet() throws Exception {
		String hostName = null;
		try {
			hostName = getHostName();
		} catch (UnknownHostException e) {
			// Only an unresolvable host gives UNKNOWN_SERVER_ROOM; a blank, non-matching or
			// unlisted name leaves localServerRoom null.
			localServerRoom = UNKNOWN_SERVER_ROOM;
			VintageLogger.error("Fail to parse hostname! ", e);
			return;
		}

		if (StringUtils.isNotBlank(hostName)) {
			Matcher matcher = pattern.matcher(hostName);
			if (matcher.find()) {
				String serverRoom = matcher.group(1);
				// If no rooms were configured, the array is null and ArrayUtils.contains returns
				// false, so every room is rejected.
				if (ArrayUtils.contains(availableServerRooms, serverRoom)) {
					localServerRoom = serverRoom;
				} else {
					VintageLogger.warn("Local server room is not an available server room, availableServerRooms: "
							+ availableServerRooms + ", serverRoom: " + serverRoom);
				}
			} else {
				VintageLogger.warn("Host name does not match host name pattern, hostName: " + hostName);
			}
		} else {
			VintageLogger.warn("Host name is blank! hostName: " + hostName);
		}

	}

	/**
	 * @return 获取机房
	 */
	public String getServerRoom() {
		return localServerRoom;
	}

	public void setAvailableServerRooms(String availableServerRooms) {
		if (availableServerRooms != null) {
			this.availableServerRooms = availableServerRooms.split(",");
		}
	}

	protected String getHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}
}
