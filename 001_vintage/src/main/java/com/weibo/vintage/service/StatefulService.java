/*
 * Lifecycle pair for the naming and config services: start returns success, then close.
 */
package com.weibo.vintage.service;

public interface StatefulService {

	public boolean start();

	public void close();
}
