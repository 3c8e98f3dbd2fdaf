/*
 * A plain holder for one source's request and how its reply maps, filled and read only through its
 * getters and setters. RequestRuleWork turns it into JSON text with fastjson's JSON.toJSONString
 * and rebuilds it with JSON.parseObject to carry it in WorkManager input data, so each field needs
 * its public getter and setter pair to survive that round trip.
 */
package com.transsion.jsonMapping.bean;

import java.util.Map;

/**
 * One request of a source: where it goes (requestUrl, requestType GET / POST / POST_FORM), its
 * headers and body template (requestStr) and how its reply maps (responseStr); see MappingCenter.
 */
public class MappingConfigBean {
    private String requestUrl;
    private String requestSource;
    private String requestStr;
    private String requestType;
    /**
     * May be null when the config gives no headers; toString then prints "null" in its place.
     */
    private Map<String, String> requestHeader;
    private String responseStr;

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRequestSource() {
        return requestSource;
    }

    public void setRequestSource(String requestSource) {
        this.requestSource = requestSource;
    }

    public String getRequestStr() {
        return requestStr;
    }

    public void setRequestStr(String requestStr) {
        this.requestStr = requestStr;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public Map<String, String> getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Map<String, String> requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }

    @Override
    public String toString() {
        // Prints the body and response templates in full, after source, type and URL, so this
        // string can grow as large as those templates.
        return "MappingConfigBean{source=" + requestSource + " " + requestType + " " + requestUrl
                + " header=" + requestHeader + " body=" + requestStr + " response=" + responseStr + "}";
    }
}
