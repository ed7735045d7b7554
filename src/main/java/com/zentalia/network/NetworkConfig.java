/*
 * Holds the process-wide timeout values, in seconds, used when HTTP clients are built, plus a
 * default header list. The values are static and unsynchronized. A change is seen only by clients
 * constructed afterwards, because BaseHttpClient and CertificateHttpClient read them once when
 * they build their OkHttpClient.
 */
package com.zentalia.network;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络请求配置类
 */
public class NetworkConfig {
    // 默认超时时间(秒)
    private static int readTimeoutSeconds = 30;
    private static int writeTimeoutSeconds = 10;
    private static int connectTimeoutSeconds = 15;

    public static int getReadTimeout() {
        return readTimeoutSeconds;
    }

    /**
     * Singleton clients created before this call keep their old read timeout; only later
     * constructions pick up the new value.
     */
    public static void setReadTimeout(int readTimeoutSeconds) {
        NetworkConfig.readTimeoutSeconds = readTimeoutSeconds;
    }

    public static int getWriteTimeout() {
        return writeTimeoutSeconds;
    }

    public static void setWriteTimeout(int writeTimeoutSeconds) {
        NetworkConfig.writeTimeoutSeconds = writeTimeoutSeconds;
    }

    public static int getConnectTimeout() {
        return connectTimeoutSeconds;
    }

    public static void setConnectTimeout(int connectTimeoutSeconds) {
        NetworkConfig.connectTimeoutSeconds = connectTimeoutSeconds;
    }

    /**
     * 获取默认的请求头
     */
    public static List<BaseHttpClient.Header> getDefaultHeaders() {
        // A new list is built on each call, so callers may add headers without affecting other
        // callers. When passed to postJson, the Content-Type header supplies the body's type.
        List<BaseHttpClient.Header> headers = new ArrayList<>();
        headers.add(new BaseHttpClient.Header("Content-Type", "application/json"));
        return headers;
    }
}
