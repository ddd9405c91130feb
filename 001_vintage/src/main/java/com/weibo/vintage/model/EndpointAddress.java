/*
 * Holds a host and port for a registered endpoint. Both constructors reject an invalid host or
 * port by throwing IllegalArgumentException. parser turns "host" or "host:port" text into an
 * instance. The setters skip validation, so later changes are not checked.
 */
package com.weibo.vintage.model;

import com.weibo.vintage.utils.IpUtils;
import com.weibo.vintage.utils.VintageUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 服务注册的端点地址
 * 
 */
public class EndpointAddress {

    /**分隔字符*/
    private static final String CHAR_SEPARATOR = ":";

    /**就是IPV4*/
    private String host;

    /**端口*/
    private int port;

    public EndpointAddress(String host, int port) {
        this.host = host;
        this.port = port;
        validate();
    }

    /**
     * Port stays 0 here, and validate still runs on that 0.
     */
    public EndpointAddress(String host) {
        this.host = host;
        validate();
    }
    
    public boolean validate(){
       if (!IpUtils.isValidIP(host)) {
          throw new IllegalArgumentException("the host " + host + " is invalid.");
      }
      
      if(!IpUtils.isValidPort(port)){
          throw new IllegalArgumentException("the port " + port + " is invalid.");
      }
      
      return true;
    }

    /**格式：host:port*/
    @Override
    public String toString() {
       return VintageUtils.addressToString(host, port);
    }
    
    /**
     * 解析字符串
     * @param address
     * @return
     */
    public static EndpointAddress parser(String address){
       // Blank text gives null rather than an exception.
       if(StringUtils.isBlank(address)){
          return null;
       }
       
       String[] items = address.split(CHAR_SEPARATOR);
       if(items.length==1){
          return new EndpointAddress(items[0]);
       }else if(items.length ==2){
          return new EndpointAddress(items[0],Integer.parseInt(items[1]));
       }
       return null;
    }
    
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

}
