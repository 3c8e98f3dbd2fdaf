/*
 * Builds and stores the custom key-value maps that the mapping SDK fills into request templates.
 * Per-request maps carry position, interaction, wallpaper, mode, ribbon group and impression
 * values. The resettable map is stored as JSON under mgz_resettable_request_params and holds
 * per-source session, view id and reset-time keys, each formed by prefixing the source name.
 * refreshRequestParams and updateSession both read the stored map, change it and write it back.
 */
package com.transsion.magazineservice.config;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.SourceKey;
import com.transsion.magazineservice.creative.OnlineSyncManager;

import log.Logger;

import prefs.PreferenceStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Mappingsdk 自定义字段
 */
public abstract class MgzCustomMap {

    public static Map createSelectChannelParams(String postIdArray) {
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("mgzSelectChannelId", postIdArray);
        return reqParams;
    }

    /**
     * The mode is BINGE for infinite scroll and DEFAULT otherwise; a null argument is stored as a
     * null value.
     */
    public static Map buildCustomMap(String impressionId, String position, String interactionId, String wpId, boolean infiniteScrollValue, String ribbonId) {
        Map<String, String> mapCustom = new HashMap<>();
        mapCustom.put("mgzPosition", position);
        mapCustom.put("mgzInteractionId", interactionId);
        mapCustom.put("mgzWpId", wpId);
        mapCustom.put("mgzMode", infiniteScrollValue ? "BINGE" : "DEFAULT");
        mapCustom.put("mgzGroupId", ribbonId);
        mapCustom.put("mgzImpressionId", impressionId);
        putWebviewVersion(mapCustom);
        Logger.debug("MgzCustomMap", "mapCustom： " + mapCustom);
        return mapCustom;
    }

    public static Map buildCustomMapWithoutImpression(String position, String interactionId, String wpId, boolean infiniteScrollValue, String ribbonId) {
        // Builds the same map with an empty impression id.
        return buildCustomMap("", position, interactionId, wpId, infiniteScrollValue, ribbonId);
    }

    /**
     * Returns an empty map when nothing is stored or the JSON cannot be parsed, so callers can add
     * keys without checking for null.
     */
    public static Map getRequestParams() {
        Map<String, String> mapCustomRequest = null;
        try {
            String mapCustomRequestStr = PreferenceStore.getInstance().getValue("mgz_resettable_request_params");
            if (!TextUtils.isEmpty(mapCustomRequestStr)) {
                Gson gson = new Gson();
                mapCustomRequest = gson.fromJson(mapCustomRequestStr, (new TypeToken<HashMap<String, String>>() {
                }).getType());
            }
        } catch (Exception e) {
            Log.e("MgzCustomMap", "getRequestParams Exception: " + e);
        }
        if (mapCustomRequest == null) {
            mapCustomRequest = new HashMap<>();
        }
        return mapCustomRequest;
    }

    private static void putWebviewVersion(Map<String, String> mapCustom) {
        mapCustom.put("mgzWebviewVersion", "1000");
    }

    /**
     * 请求之前，处理重置逻辑，把最新 MappingVersion 写入 map，并存储
     */
    public static Map refreshRequestParams() {
        Map<String, String> mapCustomRequest = getRequestParams();
        /**
         * 为每一个 source 进行单独的重置
         */
        Map<SourceKey, MappingConfigBean> mappingConfigMap = OnlineSyncManager.getMappingCenter().getMappingConfigMap();
        Set<Map.Entry<SourceKey, MappingConfigBean>> entries = mappingConfigMap.entrySet();
        Iterator<Map.Entry<SourceKey, MappingConfigBean>> iterator = entries.iterator();
        String source;
        String lastResetTimeStr;
        long lastResetTime;
        long currentTime = System.currentTimeMillis();
        while (iterator.hasNext()) {
            Map.Entry<SourceKey, MappingConfigBean> entry = iterator.next();
            source = entry.getKey().getSource();
            lastResetTimeStr = mapCustomRequest.get(source + "reset_time");
            // A missing or non-numeric reset time stays 0, so the 24-hour check below forces a
            // reset.
            lastResetTime = 0;
            try {
                if (!TextUtils.isEmpty(lastResetTimeStr)) {
                    lastResetTime = Long.parseLong(lastResetTimeStr);
                }
            } catch (NumberFormatException e) {
                Logger.error("MgzCustomMap", "resetKey NumberFormatException: " + e.getMessage());
            }
            Logger.debug("MgzCustomMap", "resetKey source lastResetTime： " + lastResetTime
                    + "----mapCustomRequest: " + mapCustomRequest);
            // 每隔24小时重置
            if (Math.abs(currentTime - lastResetTime) > 24 * 60 * 60 * 1000) {
                // Example: a reset at 1,000 ms with the time now at 90,000,000 ms gives a gap of
                // 89,999,000, which is above 86,400,000. The session restarts as init, and the
                // view id and reset time become the current time.
                Logger.debug("MgzCustomMap", "resetKey timeout");
                mapCustomRequest.put(source + "mgzSession", "init");
                mapCustomRequest.put(source + "mgzViewId", String.valueOf(currentTime));
                mapCustomRequest.put(source + "reset_time", String.valueOf(currentTime));
                // mgzMappingVersion has no source prefix. It is one value shared by all sources
                // and is rewritten whenever any source resets.
                mapCustomRequest.put("mgzMappingVersion", String.valueOf(OnlineSyncManager.getMappingVersion()));
            }
        }
        // The webview version is rewritten on every refresh, and the whole map is saved before it
        // is returned.
        putWebviewVersion(mapCustomRequest);
        saveRequestParams(mapCustomRequest);
        return mapCustomRequest;
    }

    /**
     * 存储可重置的请求参数
     */
    public static void saveRequestParams(Map mapCustomRequest) {
        PreferenceStore.getInstance().putString("mgz_resettable_request_params", JSON.toJSONString(mapCustomRequest));
    }

    /**
     * 更新指定 source 的 session
     */
    public static void updateSession(String source, String session) {
        // Reads, changes and rewrites the stored map, leaving other sources' keys as they were.
        Map<String, String> mapCustomRequest = getRequestParams();
        mapCustomRequest.put(source + "mgzSession", session);
        saveRequestParams(mapCustomRequest);
    }
}
