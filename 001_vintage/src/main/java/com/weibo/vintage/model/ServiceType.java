/*
 * Separates the config-data service from the naming service, as held in VintageConfig.
 */
package com.weibo.vintage.model;

public enum ServiceType {
	config, naming
}
