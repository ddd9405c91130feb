package com.weibo.vintage.utils;

public class VintageHelper {
	public static void safeSleep(long timeInterval) {
		try {
			// An interrupt ends the sleep early. It is only logged, never rethrown.
			Thread.sleep(timeInterval);
		} catch (InterruptedException e) {
			VintageLogger.error(e.getMessage());
		}
	}

}
