/*
 * Two instance roles, consumer and producer, with no behavior.
 */
package com.weibo.vintage.model;

public enum InstanceType {
   consumer,producer;
   
}
