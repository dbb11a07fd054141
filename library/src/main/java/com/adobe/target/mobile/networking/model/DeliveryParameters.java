package com.adobe.target.mobile.networking.model;

import com.adobe.target.mobile.networking.TargetTypes;
import com.adobe.target.mobile.preferences.TargetPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the parameters need for sending a request
 */
public class DeliveryParameters {
    private String host = "";
    /**
     * appendPath is given this whole value as one segment; its slashes survive only because
     * buildUrl decodes %2F afterwards.
     */
    private String basePath = "rest/v1rc1/delivery/";
    private String subPath = "";
    private boolean secure = true;
    /**
     * Defaults to POST, so the payload is sent as a fixed-length body.
     */
    private TargetTypes.HttpMethod httpMethod = TargetTypes.HttpMethod.POST;
    /**
     * Must be set before sending, because the client calls getBytes on it.
     */
    private String payload;

    private Map<String, String> defaultHeaders;
    private Map<String, String> queryParams;

    public DeliveryParameters() {
        this.defaultHeaders = createDefaultHeaders();
    }

    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }

    public TargetTypes.HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * Indicates whether the calling host uses SSL/TLS. This value determines the HTTP scheme https/http.
     */
    public boolean isSecure() {
        return secure;
    }

    public String getHost() {
        return host;
    }
    public void setHost(String host) { this.host = host; }

    public String getBasePath() {
        return basePath;
    }

    public String getSubPath() {
        return subPath;
    }

    /**
     * Gets value used to indicate how long a connection should wait before timing out.
     */
    public int getConnectTimeout() {
        // The same preference value is used for both connect and read timeouts, in milliseconds; 0
        // means wait without limit.
        return TargetPreferences.getInstance().getTargetRequestTimeout();
    }

    /**
     * Gets value indicating how long a connection should read before timing out.
     */
    public int getReadTimeout() {
        return TargetPreferences.getInstance().getTargetRequestTimeout();
    }

    /**
     * Returns the live map, so changes made by a caller reach the request headers.
     */
    public Map<String, String> getHeaders() {
        return this.defaultHeaders;
    }

    /**
     * Gets the query parameters to be passed to the request
     * @return a map object containing the key/value pair of query parameters to be used for the request
     */
    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    private static Map<String, String> createDefaultHeaders() {
        Map<String,  String> defaultHeaders = new HashMap<>();
        defaultHeaders.put("Content-Type", "application/json");

        return defaultHeaders;
    }

}
