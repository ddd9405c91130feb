/*
 * Checks the key formats for naming and config data, and that the static getters parse them back.
 */
package com.weibo.vintage.utils;

import static org.junit.Assert.assertEquals;

import com.weibo.vintage.model.ServiceType;
import com.weibo.vintage.model.VintageConfig;

import org.junit.Test;

public class VintageConfigWrapperTest {

    @Test
    public void namingAndConfigKeysParseBack() {
        VintageConfig config = new VintageConfig();
        config.setServiceId("svc");
        config.setServiceType(ServiceType.naming);
        VintageConfigWrapper wrapper = new VintageConfigWrapper(config);

        String clusterKey = wrapper.buildClusterKey("svc", "cl");
        // A cluster key joins service and cluster with a hash sign. A naming key puts the hash
        // sign before the service and the endpoint last.
        assertEquals("/naming/svc#cl", clusterKey);
        assertEquals("svc", VintageConfigWrapper.getNamingServiceId(clusterKey));
        assertEquals("cl", VintageConfigWrapper.getNamingClusterId(clusterKey));
        assertEquals("/naming/#svc/cl/10.0.0.1:80", wrapper.buildNamingKey("cl", "10.0.0.1:80"));

        assertEquals("/config/group", wrapper.buildConfigKey("group"));
        assertEquals("group", VintageConfigWrapper.getConfigKey(wrapper.buildConfigKey("group")));
        // A group key appends the key to the group path after a hash sign.
        assertEquals("/config/group#k", VintageConfigWrapper.buildConfigGroupKey("group", "k"));
    }
}
