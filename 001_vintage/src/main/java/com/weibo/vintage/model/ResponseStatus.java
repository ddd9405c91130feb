/*
 * A two-valued outcome, success or failed, with no behaviour.
 */
package com.weibo.vintage.model;

public enum  ResponseStatus{
   success, failed
}
