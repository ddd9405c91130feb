/*
 * Models three naming-service priority levels, high, normal and low, and lets callers step up or
 * down one level or parse a level from text.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.utils.VintageConstants;

import org.apache.commons.lang.StringUtils;

public enum NamingServicePriority {
	high,
	normal,
	low;

	/**
	 * Steps one level up and stays at the top, so low→normal, normal→high and high→high.
	 */
	public NamingServicePriority nextLevel() {
		if (this == low) {
			return NamingServicePriority.normal;
		} else if (this == normal) {
			return NamingServicePriority.high;
		}
		return NamingServicePriority.high;
	}

	/**
	 * Steps one level down and stays at the bottom, so high→normal, normal→low and low→low.
	 */
	public NamingServicePriority previousLevel() {
		if (this == high) {
			return NamingServicePriority.normal;
		} else if (this == normal) {
			return NamingServicePriority.low;
		}
		return NamingServicePriority.low;
	}

	/**
	 * Blank or null text yields the configured default priority. Other text must match a constant
	 * name exactly, case included: "High" fails, and any failure is turned into a
	 * VintageException.
	 */
	public static NamingServicePriority parser(String priority) {
		if (StringUtils.isBlank(priority)) {
			return VintageConstants.NAMING_SERVICE_DEFAULT_PRIORITY;
		}
		try {
			return NamingServicePriority.valueOf(priority);
		} catch (Exception e) {
			throw new VintageException(
					ExcepFactor.E_INVALID_NAMING_SERVICE_PRIORITY);
		}
	}

}
