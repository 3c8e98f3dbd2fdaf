package com.transsion.magazineservice.config.bean;

import android.text.TextUtils;

import com.google.gson.JsonElement;

import java.util.Map;

/**
 * A channel rule of a source (channel_select, channel_select_post): a request as MappingCenter
 * describes it; its body and reply mapping may be written as JSON or as text.
 */
public class RulesChannelRequestBean {
    private String requestUrl;
    private String requestType;
    private String requestSource;
    private Map<String, String> requestHeader;
    private JsonElement requestStr;
    private JsonElement responseStr;

    public boolean isValid() {
        return !TextUtils.isEmpty(requestUrl) && !TextUtils.isEmpty(requestSource);
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getRequestSource() {
        return requestSource;
    }

    public Map<String, String> getRequestHeader() {
        return requestHeader;
    }

    public String getRequestStr() {
        return text(requestStr);
    }

    public String getResponseStr() {
        return text(responseStr);
    }

    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
