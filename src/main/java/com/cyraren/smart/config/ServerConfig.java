/*
 * Reads the server base address from a JVM system property; it is null when unset.
 */
package com.cyraren.smart.config;

/**
 * 服务器地址配置：基地址取自系统属性 "smart.server.url"，由启动服务器的命令设置
 */
public class ServerConfig {
    public static final String BASE_URL_PROPERTY = "smart.server.url";

    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY);
    }
}
