/*
 * Three kinds of node change: created, deleted, value changed.
 */
package com.weibo.vintage.model;

public enum NodeAction {
	NodeCreated, NodeDeleted, NodeValueChanged
}
