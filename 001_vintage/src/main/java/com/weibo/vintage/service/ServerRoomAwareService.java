/*
 * Contract for reporting which server room this process runs in.
 */
package com.weibo.vintage.service;

public interface ServerRoomAwareService {
	
	public static final String UNKNOWN_SERVER_ROOM = "unknown_server_room";

	/**
	 * @return 获取机房
	 */
	public String getServerRoom();

}
