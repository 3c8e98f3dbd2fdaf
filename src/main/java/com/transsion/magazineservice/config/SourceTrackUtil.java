/*
 * Sends impression and click beacons for magazine content, but only after the user has agreed to
 * the privacy terms. Each beacon's URL and body templates are filled from a custom map built by
 * MgzCustomMap. When the call comes through postBeacons, the static session id serves as the
 * interaction id. A beacon may name a token-invalid response code; a failed post with that code
 * triggers a code refresh for the beacon's source and then one repost that no longer checks the
 * code. With slim network enhancement on, postBeacons first hands the work to a background worker.
 */
package com.transsion.magazineservice.config;

import android.text.TextUtils;

import com.transsion.jsonMapping.MappingCenter;
import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.ResponseBean;
import com.transsion.jsonMapping.bean.SysConfigBean;
import com.transsion.lockscreen.common.bean.BeaconBean;
import com.transsion.magazineservice.creative.OnlineSyncManager;
import com.transsion.magazineservice.work.SourceTrackWorker;

import log.Logger;

import prefs.PreferenceStore;

import java.util.List;
import java.util.Map;

public abstract class SourceTrackUtil {
    /**
     * Shared by all callers. It stays null until setSessionId runs, and postBeacons passes it on
     * as the interaction id.
     */
    private static String sessionId;

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * The URL and the body both go through getRequestJsonStr with the same map, so placeholders in
     * either are filled from the custom values.
     */
    private static MappingConfigBean buildSourcePostBean(BeaconBean beaconBean, Map map) {
        String convertUrl = OnlineSyncManager.getMappingCenter().getRequestJsonStr(beaconBean.getRequestUrl(), beaconBean.getRequestSource(), map);
        String requestJsonStr = OnlineSyncManager.getMappingCenter().getRequestJsonStr(beaconBean.getRequestStr(), beaconBean.getRequestSource(), map);
        Logger.debug("SourceTrackUtil", "getSourcePostBean convertUrl: " + convertUrl + "---mapCustom: " + map);
        MappingConfigBean configBean = new MappingConfigBean();
        configBean.setRequestUrl(convertUrl);
        configBean.setRequestType(beaconBean.getRequestType());
        configBean.setRequestStr(requestJsonStr);
        configBean.setRequestHeader(beaconBean.getRequestHeader());
        configBean.setResponseStr(beaconBean.getResponseStr());
        configBean.setRequestSource(beaconBean.getRequestSource());
        Logger.debug("SourceTrackUtil", configBean.toString());
        return configBean;
    }

    private static boolean isPrivacyAgreed() {
        return PreferenceStore.getInstance().getBoolean("is_agree_privacy", false);
    }


    public static void postBeacons(String impressionId, String wpId, List beaconList, String placementId, boolean infiniteScrollValue, String ribbonId) {
        boolean isSlim = PreferenceStore.getInstance().getBoolean("slim_network_enhance_enabled", false);
        if (isSlim) {
            // The current sessionId is captured when the work is queued. When enqueue returns
            // false, the beacons are posted directly.
            boolean isDealing = SourceTrackWorker.enqueue(impressionId, wpId, beaconList, placementId, sessionId, infiniteScrollValue, ribbonId);
            if (!isDealing) {
                postShowOrClickBeacons(impressionId, wpId, beaconList, placementId, sessionId, infiniteScrollValue, ribbonId);
            }
        } else {
            postShowOrClickBeacons(impressionId, wpId, beaconList, placementId, sessionId, infiniteScrollValue, ribbonId);
        }
    }

    public static void postShowOrClickBeacons(String impressionId, String wpId, List beaconList, String placementId,
                                              String interactionId, boolean infiniteScrollValue, String ribbonId) {
        // Nothing is sent unless privacy agreement is recorded; the stored flag defaults to false.
        if (!isPrivacyAgreed()) {
            return;
        }
        try {
            Map mapCustom = MgzCustomMap.buildCustomMap(impressionId, placementId, interactionId, wpId, infiniteScrollValue, ribbonId);
            Logger.debug("SourceTrackUtil", "postShowOrClickBeacons");
            if (beaconList != null) {
                for (Object b : beaconList) {
                    // An element that is not a BeaconBean throws ClassCastException. It is caught
                    // below, and the remaining beacons are skipped as well.
                    BeaconBean beaconBean = (BeaconBean) b;
                    String tokenInvalidCode = beaconBean.getTokenInvalidCode();
                    postBeaconWithToken(beaconBean, mapCustom, tokenInvalidCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an attached-request success after the refresh reposts the beacon; every other outcome
     * drops it.
     */
    private static void refreshCodeAndRetry(BeaconBean beaconBean, Map  beaconMap) {
        OnlineSyncManager.getMappingCenter().refreshCode("SourceTrackUtil", beaconBean.getRequestSource(), new MappingCenter.MappingCallback() {
            @Override
            public void onPreRequest(String sysConfig, int requestFlag, String source) {

            }

            @Override
            public void onSuccess(SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {

            }

            @Override
            public void onFail(SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, Map mapCustom) {

            }

            @Override
            public void onAttachedRequestSuccess(int requestFlag, SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
                postBeaconWithoutToken(beaconBean, beaconMap);
            }

            @Override
            public void onAttachedRequestFail(int requestFlag, SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {

            }

            @Override
            public void onFail(String errorCode, String source, int type, String message, String transparent, Map mapCustom) {

            }
        }, null);
    }

    private static void postBeaconWithoutToken(BeaconBean beaconBean, Map beaconMap) {
        // An empty token code turns off the refresh branch, so each beacon is refreshed and
        // retried at most once.
        postBeaconWithToken(beaconBean, beaconMap, "");
    }

    /**
     * 上报
     * @param tokenInvalidCode 非空场景，后台请求的响应码如果为tokenInvalidCode，走令牌刷新并上报
     */
    private static void postBeaconWithToken(BeaconBean beaconBean, Map beaconMap, String tokenInvalidCode) {
        MappingConfigBean mSourceBean = buildSourcePostBean(beaconBean, beaconMap);
        OnlineSyncManager.getMappingCenter().requestRules("SourceTrackUtil", mSourceBean, new MappingCenter.MappingCallback() {
            @Override
            public void onAttachedRequestSuccess(int requestFlag, SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
                Logger.debug("SourceTrackUtil", "event post onAttachedRequestSuccess");
            }

            @Override
            public void onAttachedRequestFail(int requestFlag, SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
                Logger.debug("SourceTrackUtil", "event post onAttachedRequestFail  responseBean.code()" + responseBean.getCode() + "---tokenInvalidCode: " + tokenInvalidCode);
                // The numeric response code is compared as text. For example, a tokenInvalidCode
                // of 1001 matches a response code of 1001 and starts refreshCodeAndRetry.
                if (!TextUtils.isEmpty(tokenInvalidCode) && TextUtils.equals(tokenInvalidCode, responseBean.getCode() + "")) {
                    refreshCodeAndRetry(beaconBean, beaconMap);
                }
            }

            @Override
            public void onPreRequest(String sysConfig, int requestFlag, String source) {
            }

            @Override
            public void onSuccess(SysConfigBean mSysBean, MappingConfigBean mappingBean, ResponseBean responseBean, String transparent, Map mapCustom) {
            }

            @Override
            public void onFail(String errorCode, String source, int type, String message, String transparent, Map mapCustom) {
            }
        }, null);
    }

    /**
     * With keepExisting true, an existing non-empty id is kept; otherwise the new id replaces it.
     * Concatenating with an empty string turns a null argument into the text null.
     */
    public static void setSessionId(boolean keepExisting, String newSessionId) {
        if (!keepExisting || TextUtils.isEmpty(sessionId)) {
            sessionId = "" + newSessionId;
        }
    }
}
