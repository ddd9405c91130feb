/*
 * Holds the sign of an empty group or cluster, computed once when the class loads.
 */
package com.weibo.vintage.utils;

public class ClusterSignAlgorithm {

    /**
     * 空分组或空集群的签名，即空串的md5
     */
    public static final String DEFAULT_SIGN = MD5Utils.md5("");
}
