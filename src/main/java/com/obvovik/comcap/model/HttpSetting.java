/*
 * Carries everything needed for one HTTP request: the timeouts, the header map, the source and
 * token fields, the JSON body and the URL. Instances come from the nested Builder. The Builder
 * starts with 5000 for both timeouts, a header map holding a User-Agent entry, and source "APP".
 * Callers set only the token, body and URL, then build() copies every field into a new
 * HttpSetting.
 */
package com.obvovik.comcap.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 封装执行HTTP请求需要的基础信息
 */
public class HttpSetting {
    /**
     * 连接超时时间，默认5000
     */
    public Integer connectTimeOut;

    /**
     * 响应超时时间，默认5000
     */
    public Integer soTimeOut;

    /**
     * 设定发出请求报文的请求头
     */
    public Map<String, String> requestHeader;

    /**
     * 用于设定请求的"source"字段，默认为"APP"
     */
    public String source;

    /**
     * 用于设定请求的"token"字段
     */
    public String token;

    /**
     * 用于设定发出请求的报文体的内容
     */
    public JSONObject requestData;

    /**
     * 请求的URL
     */
    public String url;

    /**
     * 初始化HTTP请求的设置
     * @param builder 设置具体内容
     */
    public HttpSetting(Builder builder) {
        // References are copied, not cloned, so the header map and the JSON body are the same
        // objects the builder holds.
        this.connectTimeOut = builder.connectTimeOut;
        this.soTimeOut = builder.soTimeOut;
        this.requestHeader = builder.requestHeader;
        this.source = builder.source;
        this.token = builder.token;
        this.requestData = builder.requestData;
        this.url = builder.url;
    }

    /**
     * 打印设置的内容
     */
    @Override
    public String toString() {
        return "HttpSetting{" +
                "connectTimeOut=" + connectTimeOut +
                ", soTimeOut=" + soTimeOut +
                ", requestHeader=" + requestHeader +
                ", source='" + source + '\'' +
                ", token='" + token + '\'' +
                ", requestData=" + requestData +
                ", url='" + url + '\'' +
                '}';
    }

    /**
     * 构建HttpSetting，可设置token、请求报文体和URL，其余使用默认值
     */
    public static class Builder {

        /**
         * The timeouts, headers and source have no setters, so every built setting uses these
         * defaults.
         */
        private Integer connectTimeOut = 5000;

        private Integer soTimeOut = 5000;

        /**
         * Double-brace initialization makes an anonymous HashMap subclass that already holds the
         * User-Agent header; each Builder gets its own map.
         */
        private Map<String, String> requestHeader = new HashMap<String, String>() {{
            put("User-Agent", "TTShangtan/Android app 1.0");
        }};

        private String source = "APP";

        /**
         * The token, body and URL stay null unless their setters are called before build().
         */
        private String token = null;

        private JSONObject requestData = null;

        private String url = null;

        /**
         * 用于设定请求的"token"字段
         * @param token token值
         * @return 此Builder，便于链式调用
         */
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * 用于设定发出请求的报文体的内容
         * @param requestData 报文体JSON对象
         * @return 此Builder，便于链式调用
         */
        public Builder setRequestData(JSONObject requestData) {
            this.requestData = requestData;
            return this;
        }

        /**
         * 用于设定请求的URL
         * @param url 请求的URL
         * @return 此Builder，便于链式调用
         */
        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * 生成HttpSetting，设置了请求超时时间、响应超时时间、请求头、"source"字段、"token"字段、请求报文体、URL等信息
         * @return 生成的HttpSetting
         */
        public HttpSetting build() {
            // Calling build() twice gives two settings that share one header map.
            return new HttpSetting(this);
        }
    }
}
