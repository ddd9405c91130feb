/*
 * Lists the kinds of naming service and parses text into one of them.
 */
package com.weibo.vintage.model;

public enum NamingServiceType {
	dynamic, statics, resources, ;

	/**
	 * Matching ignores case. Null or unknown text falls back to statics instead of failing.
	 */
	public static NamingServiceType parser(String serviceType) {

		if (NamingServiceType.statics.toString().equalsIgnoreCase(serviceType)) {
			return statics;
		} else if (NamingServiceType.dynamic.toString().equalsIgnoreCase(
				serviceType)) {
			return dynamic;
		} else if (NamingServiceType.resources.toString().equalsIgnoreCase(serviceType)) {
			return resources;
		}
		return statics;
	}
}
