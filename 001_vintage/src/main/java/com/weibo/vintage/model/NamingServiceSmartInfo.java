/*
 * Splits an id of the form business_priority_region on underscores and fills a missing or blank
 * priority or region with its default. Flags record which parts the input actually gave. toString
 * rebuilds the full three-part form.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.utils.VintageConstants;

import org.apache.commons.lang.StringUtils;

public class NamingServiceSmartInfo {
	private String business = null;
	private NamingServicePriority priority = VintageConstants.NAMING_SERVICE_DEFAULT_PRIORITY;
	private String region = VintageConstants.NAMING_SERVICE_DEFAULT_REGION;
	private static final String SPLIT_CHAR = "_";
	/**
	 * Both flags stay true unless a non-blank part was supplied, so callers can tell a default
	 * from an explicit value.
	 */
	private boolean isUndefinedPriority = true;
	private boolean isUndefinedRegion = true;

	/**
	 * For example, "svc_high_bj" gives business "svc", priority high and region "bj", while "svc"
	 * alone keeps both defaults. A leading underscore would leave the business empty, so it is
	 * rejected. String.split drops trailing empty parts, so "svc__" yields one element.
	 */
	public NamingServiceSmartInfo(String wrappedInfo) {
		if (StringUtils.isBlank(wrappedInfo)) {
			throw new VintageException(
					ExcepFactor.E_INVALID_NAMING_SERVICE_SMART_ID);
		} else if (wrappedInfo.startsWith(SPLIT_CHAR)) {
			throw new VintageException(
					ExcepFactor.E_INVALID_NAMING_SERVICE_SMART_ID);
		}
		String[] values = wrappedInfo.split(SPLIT_CHAR);
		if (values.length >= 1) {
			this.business = values[0];
		}
		if (values.length >= 2) {
			// An empty middle part, as in "svc__bj", parses to the default priority and leaves
			// isUndefinedPriority true.
			this.priority = NamingServicePriority.parser(values[1]);
			if (!StringUtils.isBlank(values[1])) {
				this.isUndefinedPriority = false;
			}
		}
		if (values.length >= 3 && !StringUtils.isBlank(values[2])) {
			this.region = values[2];
			this.isUndefinedRegion = false;
		}
	}

	public String toString() {
		// Whitespace-only business text, as from " _high", passes the constructor but throws here.
		// Otherwise the output always has three parts, e.g. "svc_normal_" followed by the default
		// region.
		if (StringUtils.isBlank(business)) {
			throw new VintageException(
					ExcepFactor.E_INVALID_NAMING_SERVICE_SMART_ID);
		}
		return business + SPLIT_CHAR + priority.toString() + SPLIT_CHAR
				+ region;
	}

	public boolean isUndefinedPriority() {
		return isUndefinedPriority;
	}

	public boolean isUndefinedRegion() {
		return isUndefinedRegion;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public NamingServicePriority getPriority() {
		return priority;
	}

	public void setPriority(NamingServicePriority priority) {
		this.priority = priority;
	}
}
