/*
 * Request actions for the naming service; parser maps names onto constants.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;

/**
 * 服务请求动作
 * 
 * 
 */
public enum NamingServiceAction {
    register, unregister, lookup, getsign, updatesign, heartbeat, lookupforupdate;

    /**
     * 根据动作名称,获取服务请求动作类型
     * 
     * @param action
     * @return
     */
    public static NamingServiceAction parser(String action) {
        try {
            // The lookup is case-sensitive on the lower-case constant names. An unknown or null
            // name is turned into a VintageException.
            return valueOf(action);
        } catch (Exception e) {
            throw new VintageException(ExcepFactor.E_NOT_SUPPORT_ACTION);
        }
    }
}
