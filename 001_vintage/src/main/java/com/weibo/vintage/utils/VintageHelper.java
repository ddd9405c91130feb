package com.weibo.vintage.utils;

public class VintageHelper {
	public static void safeSleep(long timeInterval) {
		try {
			// An interrupt ends the sleep early. It is logged and the interrupt status is restored.
			Thread.sleep(timeInterval);
		} catch (InterruptedException e) {
			VintageLogger.error(e.getMessage());
			Thread.currentThread().interrupt();
		}
	}

}
