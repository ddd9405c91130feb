package com.weibo.vintage.model;

/**
 * 需要通过mbeans暴露到console的类标记接口
 * 
 */
public interface ConsoleManagementBean {
}
