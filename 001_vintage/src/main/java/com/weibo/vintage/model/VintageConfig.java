/*
 * Holds the settings a client is built from: identity, service type, server addresses, root
 * namespaces, intervals, HTTP limits and snapshot location. Defaults come from VintageConstants or
 * fixed literals. Most accessors store values as given; only setPullServerAddress checks and trims
 * its input. clone makes a shallow copy, so the copy and the original share the same
 * namingServiceInfo and instanceType objects.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.exception.ExcepFactor;
import com.weibo.vintage.exception.VintageException;
import com.weibo.vintage.utils.VintageConstants;

import org.apache.commons.lang.StringUtils;

public class VintageConfig implements Cloneable {

    private String serviceId; // 服务ID
    /**
     * Stored as given and left out of toString.
     */
    private String token;
    private ServiceType serviceType; // 服务类型 存在配置数据服务类型与注册发现服务类型
    private String pullServerAddress; // 服务端地址
    private String pushServerAddress; // 服务端地址
    private NamingServiceInfo namingServiceInfo;

    private String configRootNamespace = VintageConstants.CONFIG_DEFAULT_KEY_PREFIX; // 配置中心根命名空间
    private String namingRootNamespace = VintageConstants.NAMING_DEFAULT_KEY_PREFIX; // 注册发现服务根命名空间
    private ExciseStrategy exciseStrategy = VintageConstants.NAMING_CLIENT_NODE_EXCISESTRATEGY; // 服务节点清理策略，服务上下线记录策略
    private int heartbeatInterval = VintageConstants.HEARTBEAT_DEFAULT_INTERVAL;

    /**
     * 开启对静态属性配置树的dump
     */
    private long staticsConfigDumpInterval = VintageConstants.STATICS_CONFIG_DEFAULT_DUMP_INTERVAL;
    /**
     * Defaults from VintageConstants, held as a long like the static config dump interval above.
     */
    private long namingDumpInterval = VintageConstants.NAMING_DEFAULT_DUMP_INTERVAL;
    /**
     * Caps pooled connections at 50 per host unless changed.
     */
    private int maxConnectionPerHost = 50;
    /**
     * Both timeouts default to 3000, in the unit of whatever consumes them.
     */
    private int connectionTimeout = 3000;
    private int socketTimeout = 3000;
    /**
     * 1024 * 1024 = 1,048,576, i.e. 1 MiB when counted in bytes.
     */
    private int packetMaxSize = 1024 * 1024;
    /**
     * Neither field has a default, so both stay null until set.
     */
    private String snapshotDir;
    private InstanceType instanceType;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPullServerAddress() {
        return pullServerAddress;
    }

    /**
     * Rejects null or blank input with E_PARAM_INVALID_ERROR, then keeps only the text before the
     * first "?". For example, "host:8080/path?x=1" is stored as "host:8080/path".
     */
    public void setPullServerAddress(String pullServerAddress) {
        if (StringUtils.isBlank(pullServerAddress)) {
            throw new VintageException(ExcepFactor.E_PARAM_INVALID_ERROR);
        }
        int index = pullServerAddress.indexOf("?");
        if (index > -1) {
            this.pullServerAddress = pullServerAddress.substring(0, index);
        } else {
            this.pullServerAddress = pullServerAddress;
        }

    }

    /**
     * Object.clone copies fields one by one, so references are shared, not duplicated.
     * CloneNotSupportedException cannot arise because the class implements Cloneable, but it is
     * mapped to an unchecked VintageException so callers need no try block.
     */
    public VintageConfig clone() {
        VintageConfig cloneConfig = null;
        try {
            cloneConfig = (VintageConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new VintageException(ExcepFactor.E_DEFAULT);
        }
        return cloneConfig;
    }

    public String getPushServerAddress() {
        return pushServerAddress;
    }

    /**
     * Unlike the pull address, stored with no blank check and no query stripping.
     */
    public void setPushServerAddress(String pushServerAddress) {
        this.pushServerAddress = pushServerAddress;
    }

    /**
     * These two accessors read and write the namingServiceInfo field despite their differing name.
     */
    public NamingServiceInfo getDiscoServiceInfo() {
        return namingServiceInfo;
    }

    public void setDiscoServiceInfo(NamingServiceInfo discoServiceInfo) {
        this.namingServiceInfo = discoServiceInfo;
    }

    public String getConfigRootNamespace() {
        return configRootNamespace;
    }

    public void setConfigRootNamespace(String configRootNamespace) {
        this.configRootNamespace = configRootNamespace;
    }

    public String getNamingRootNamespace() {
        return namingRootNamespace;
    }

    public void setNamingRootNamespace(String namingRootNamespace) {
        this.namingRootNamespace = namingRootNamespace;
    }

    public InstanceType getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(InstanceType instanceType) {
        this.instanceType = instanceType;
    }

    public ExciseStrategy getExciseStrategy() {
        return exciseStrategy;
    }

    public void setExciseStrategy(ExciseStrategy exciseStrategy) {
        this.exciseStrategy = exciseStrategy;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /**
     * No range check: zero or negative intervals are accepted as is.
     */
    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public int getMaxConnectionPerHost() {
        return maxConnectionPerHost;
    }

    /**
     * Stored without a range check, like the other numeric settings below.
     */
    public void setMaxConnectionPerHost(int maxConnectionPerHost) {
        this.maxConnectionPerHost = maxConnectionPerHost;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getPacketMaxSize() {
        return packetMaxSize;
    }

    public void setPacketMaxSize(int packetMaxSize) {
        this.packetMaxSize = packetMaxSize;
    }

    public String getSnapshotDir() {
        return snapshotDir;
    }

    public void setSnapshotDir(String snapshotDir) {
        this.snapshotDir = snapshotDir;
    }

    public long getNamingDumpInterval() {
        return namingDumpInterval;
    }

    public void setNamingDumpInterval(long namingDumpInterval) {
        this.namingDumpInterval = namingDumpInterval;
    }

    public long getStaticsConfigDumpInterval() {
        return staticsConfigDumpInterval;
    }

    public void setStaticsConfigDumpInterval(long staticsConfigDumpInterval) {
        this.staticsConfigDumpInterval = staticsConfigDumpInterval;
    }

    @Override
    public String toString() {
        // Leaves out token, pushServerAddress and both dump intervals, so they never appear in
        // this text.
        return "VintageConfig [serviceId=" + serviceId + ", serviceType=" + serviceType + ", pullServerAddress="
                + pullServerAddress + ", namingServiceInfo=" + namingServiceInfo + ", configRootNamespace="
                + configRootNamespace + ", namingRootNamespace=" + namingRootNamespace + ", exciseStrategy="
                + exciseStrategy + ", heartbeatInterval=" + heartbeatInterval + ", maxConnectionPerHost="
                + maxConnectionPerHost + ", connectionTimeout=" + connectionTimeout + ", socketTimeout=" + socketTimeout
                + ", packetMaxSize=" + packetMaxSize + ", snapshotDir=" + snapshotDir + ", instanceType=" + instanceType
                + "]";
    }

}
