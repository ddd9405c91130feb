/*
 * Declares the single string rendering used for console display.
 */
package com.weibo.vintage.model;

/**
 * 所有需要在console控制台中展示的元素实体都需要实现此接口
 */
public interface ConsoleBean {
   
   public String toConsoleString();

}
