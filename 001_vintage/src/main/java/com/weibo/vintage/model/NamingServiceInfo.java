/*
 * Pairs a service name with its NamingServiceType. The type defaults to dynamic and can be given
 * as an enum value or parsed from text. toJson writes both fields as a JSON object, and toString
 * returns just the name.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.json.JsonBuilder;

/**
 * naming service
 * 
 */
public class NamingServiceInfo {

    private String name;
    /**
     * The name-only constructor keeps this default.
     */
    private NamingServiceType type = NamingServiceType.dynamic;

    public NamingServiceInfo(String name, String type) {
        this.name = name;
        // The text is converted through NamingServiceType.parser.
        this.type = NamingServiceType.parser(type);
    }

    public NamingServiceInfo(String name, NamingServiceType type) {
        this.name = name;
        this.type = type;
    }

    public NamingServiceInfo(String name) {
        this.name = name;
    }

    public NamingServiceInfo(String name, VintageConfig vintageConfig) {
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NamingServiceType getType() {
        return type;
    }

    public void setType(NamingServiceType type) {
        this.type = type;
    }

    public String toJson() {
        JsonBuilder builder = new JsonBuilder();
        builder.append("name", name);
        builder.append("type", getType().toString());
        return builder.flip().toString();
    }

}
