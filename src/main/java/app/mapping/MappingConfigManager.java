/*
 * Requests a remote config, refuses overlapping requests, and stores and reports the result per
 * scene. requestConfig collects device and app parameters, keeps the latest config and plugin
 * callbacks, and posts through ConfigNetWorkUtil with bundleListener as the reply handler.
 * handleBundle clears the loading flag, splits the response in two, updates the server country
 * values, then interprets the config status and stores the plugin part. Stored values live in
 * PreferenceStore under keys suffixed with the scene. That suffix is the tag passed to
 * requestConfig, so the pushId and insiderVersion saved from one reply are sent with the next
 * request for the same scene.
 */
package app.mapping;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.util.Pair;

import app.AppContextHolder;
import prefs.PreferenceStore;

import com.alibaba.fastjson.JSON;
import com.transsion.jsonMapping.MappingCenter;
import com.transsion.jsonMapping.ResponseSplitter;
import com.transsion.jsonMapping.utils.MappingLog;
import com.transsion.jsonMapping.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MappingConfigManager {

    /**
     * Time in milliseconds of the last request that actually went out; it lets a stuck loading
     * flag expire after five minutes.
     */
    private long lastRequestTime;
    /**
     * True from sending until handleBundle runs, and while it is true requestConfig refuses new
     * requests.
     */
    private boolean loading = false;

    /**
     * Bound to this instance, so every reply from ConfigNetWorkUtil comes back into handleBundle.
     */
    ConfigBundleCallback bundleListener = this::handleBundle;

    private final int versionCode;
    private final String versionName;
    private final int pushVersion;
    private final String configUrl;

    /**
     * Replaced on every requestConfig call, including a refused one. A reply is therefore
     * delivered to whichever callback was set last, not to the one belonging to the call that sent
     * the request.
     */
    private MappingCenter.ConfigCallback configCallback;

    private MappingCenter.PluginCallback pluginCallback;

    public MappingConfigManager(
            int versionCode, String versionName, int pushVersion, String configUrl) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.pushVersion = pushVersion;
        this.configUrl = configUrl;
    }

    /**
     * loading is cleared first, before the null check or any parsing, so a reply that fails to
     * parse still lets the next request through. The first part of the split response feeds both
     * the country update and the config parsing, and the country update runs first.
     */
    private void handleBundle(Bundle bundle) {
        loading = false;
        if (bundle == null) return;
        String response = bundle.getString("response");
        String scene = bundle.getString("scene");
        int code = bundle.getInt("code");
        String requestJson = bundle.getString("requestJson");
        MappingLog.d("MappingConfigManager Config response: " + response);
        Pair<String, String> parts = ResponseSplitter.split(response);
        parseServerCountry(parts.first);
        parseAppConfig(parts.first, scene, code, requestJson);
        parsePluginConfig(parts.second, scene);
    }

    /**
     * Only notifies the callback. No stored preference is removed, so pushId, insiderVersion and
     * the stored config for the scene stay as they were. A throwing onClearDatas is logged and
     * swallowed.
     */
    private void clearRecommendData() {
        MappingLog.d("MappingConfigManager parseAppRecommendConfig clear appRecommend data");
        try {
            if (configCallback != null) {
                configCallback.onClearDatas();
            }
        } catch (Exception e) {
            MappingLog.e("MappingConfigManager CODE_EMPTY_CONFIG_CLEAR_DATA Exception: " + e);
        }
    }

    /**
     * Every failure carries the config stored for the scene, which the callback can fall back to.
     * Before any successful reply for that scene, nothing has been stored under the key.
     */
    private void notifyFail(int code,
                            int status,
                            String msg,
                            String scene,
                            MappingCenter.ConfigCallback callback, String requestJson) {
        String onlineConfig =
                PreferenceStore.getString("appTsOnlineConfig" + scene);
        if (callback != null) {
            callback.onFail(
                    code,
                    status,
                    msg,
                    onlineConfig,
                    requestJson
            );
        }
    }

    /**
     * Handles a status 200 response. Only the first element of data supplies pushId and
     * insiderVersion, each -1 when absent, and the whole array is stored as the config. If the
     * first element is not an object, the cast throws and parseAppConfig reports failure 101. A
     * missing or empty array is reported as failure 101 with the stored config, and leaves the
     * stored values as they were.
     */
    private void parseConfigData(int code, String scene,
                                 JSONObject jRoot,
                                 String requestJson) throws JSONException {
        JSONArray data = jRoot.optJSONArray("data");
        MappingLog.d("MappingConfigManager parseAppRecommendConfig config is changed data: " + data);

        if (data != null && data.length() > 0) {

            // Read before the edit below, so an empty value means no config was stored for the
            // scene yet. Reading it after apply would always find the new data, and onSuccessFirst
            // would never be called.
            String localTsOnlineConfig =
                    PreferenceStore.getStringOrDefault("appTsOnlineConfig" + scene, "");

            // 特别注意 data 是一个json Array.获取到key:data对应的value是个json数组
            PreferenceStore.getPreferences().edit()
                    .putInt("appConfigPushId" + scene,
                            ((JSONObject) data.get(0)).optInt("pushId", -1))
                    .putInt("appConfigInsiderVersion" + scene,
                            ((JSONObject) data.get(0)).optInt("insiderVersion", -1))
                    .putString("appTsOnlineConfig" + scene, data.toString())
                    .apply();

            if (TextUtils.isEmpty(localTsOnlineConfig)) {//为空代表第一次启动
                if (configCallback != null) {
                    configCallback.onSuccessFirst(data.toString());
                } else {
                    MappingLog.d("MappingConfigManager parseAppRecommendConfig onSuccessFirst callback is null");
                }
            } else {
                if (configCallback != null) {
                    configCallback.onSuccess(data.toString());
                } else {
                    MappingLog.d("MappingConfigManager parseAppRecommendConfig  onSuccess callback is null");
                }
            }
        } else {
            MappingLog.d("MappingConfigManager parseAppRecommendConfig onSuccess but data length is 0 OnFail..: " + data);
            notifyFail(
                    code,
                    MappingCenter.TYPE_EMPTY,
                    "MappingConfigManager parseAppRecommendConfig onSuccess but data length is 0 OnFail..: " + data,
                    scene,
                    configCallback, requestJson
            );
        }
    }

    /**
     * An empty response reports TYPE_EMPTY and a non-JSON body reports TYPE_FAIL. Any exception
     * reports TYPE_EMPTY, including a JSON parse error or a callback that throws inside the try.
     * code is the HTTP status from the bundle, not the JSON status field.
     */
    private void parseAppConfig(String configResponse,
                                String scene, int code,
                                String requestJson) {
        try {
            if (TextUtils.isEmpty(configResponse)) {
                MappingLog.d("MappingConfigManager Config response is null ");
                notifyFail(
                        code,
                        MappingCenter.TYPE_EMPTY,
                        "MappingConfigManager Config response is null ," + configResponse,
                        scene,
                        this.configCallback, requestJson
                );
                return;
            }

            if (!Utils.isJson(configResponse)) {
                MappingLog.d("MappingConfigManager response is no json");
                notifyFail(
                        code,
                        MappingCenter.TYPE_FAIL,
                        "MappingConfigManager response is no json," + configResponse,
                        scene,
                        this.configCallback, requestJson
                );
                return;
            }

            JSONObject jRoot = new JSONObject(configResponse);
            // optInt yields 0 when status is missing or not a number, and 0 falls to the generic
            // failure branch.
            int status = jRoot.optInt("status");

            // 200 carries new data, 2002 asks to clear, and 2001 means nothing changed, so the
            // stored config is replayed through onSuccessNoChange. Any other status, for example
            // 500, is reported as TYPE_FAIL with the raw response in the message.
            if (status == 200) {
                parseConfigData(code, scene, jRoot, requestJson);
            } else if (status == 2002) {
                clearRecommendData();
            } else if (status == 2001) {
                String onlineConfig =
                        PreferenceStore.getString("appTsOnlineConfig" + scene);

                if (configCallback != null) {
                    configCallback.onSuccessNoChange(onlineConfig);
                }
                MappingLog.d("MappingConfigManager parseAppRecommendConfig config is not changed: " + onlineConfig);
            } else {
                MappingLog.d("MappingConfigManager parseAppRecommendConfig service is error status: " + status);

                String onlineConfig =
                        PreferenceStore.getString("appTsOnlineConfig" + scene);
                if (configCallback != null) {
                    configCallback.onFail(
                            code,
                            MappingCenter.TYPE_FAIL,
                            "MappingConfigManager parseAppRecommendConfig service is error status: "
                                    + status + " ,msg: " + configResponse,
                            onlineConfig,
                            requestJson
                    );
                }
            }

        } catch (Exception e) {
            MappingLog.e("MappingConfigManager parseAppRecommendConfig Exception: " + e);

            String onlineConfig =
                    PreferenceStore.getString("appTsOnlineConfig" + scene);
            if (configCallback != null) {
                configCallback.onFail(
                        code,
                        MappingCenter.TYPE_EMPTY,
                        "MappingConfigManager parseAppRecommendConfig Exception: " + e + " ,msg: " + configResponse,
                        onlineConfig,
                        requestJson
                );
            }
        }
    }

    /**
     * Stores the second part of the split response for the scene without any check, so whatever
     * arrives, empty or not, replaces the previous value before pluginCallback.onChanged sees it.
     * Exceptions from that callback are swallowed.
     */
    private void parsePluginConfig(String pluginResponse, String scene) {
        MappingLog.d("MappingConfigManager parsePluginConfig: " + pluginResponse);
        PreferenceStore.getPreferences().edit().putString("appTsOnlinePluginConfig_" + scene, pluginResponse)
                .apply();

        try {
            if (pluginCallback != null) {
                pluginCallback.onChanged(pluginResponse, scene);
            }
        } catch (Exception e) {
        }

    }


    /**
     * Reads extraParams.countryCode, mcc and lang. Each is written only when it is non-empty and
     * differs from the stored value, and all changes go out in one putStrings call. Example:
     * stored lang "en", reply lang "fr", and a countryCode equal to the stored one give a map
     * holding only key_server_lang. A reply without extraParams, or with nothing new, writes
     * nothing.
     */
    private void parseServerCountry(String configResponse) {
        MappingLog.d("parseServerCountry response: " + configResponse);

        if (TextUtils.isEmpty(configResponse) || !Utils.isJson(configResponse)) {
            MappingLog.d("parseServerCountry response is empty or Config response is null ");
            return;
        }

        try {
            JSONObject jRoot = new JSONObject(configResponse);
            JSONObject jBody = jRoot.optJSONObject("extraParams");
            if (jBody != null) {
                String countryCode = jBody.optString("countryCode");
                String mcc = jBody.optString("mcc");
                String lang = jBody.optString("lang");

                HashMap<String, String> map = new HashMap<>();

                if (!TextUtils.isEmpty(countryCode) &&
                        !TextUtils.equals(countryCode, PreferenceStore.getString("key_server_country_code"))) {
                    map.put("key_server_country_code", countryCode);
                }

                if (!TextUtils.isEmpty(lang) &&
                        !TextUtils.equals(lang, PreferenceStore.getString("key_server_lang"))) {
                    map.put("key_server_lang", lang);
                }

                if (!TextUtils.isEmpty(mcc) &&
                        !TextUtils.equals(mcc, PreferenceStore.getString("key_server_mcc"))) {
                    map.put("key_server_mcc", mcc);
                }

                if (!map.isEmpty()) {
                    PreferenceStore.putStrings(map);
                }
            }
        } catch (JSONException e) {
            MappingLog.e("parseServerCountry JSONException: " + e.getMessage());
        }
    }

    /**
     * tag serves as the scene: it selects the stored pushId and insiderVersion, and it is sent on
     * as the scene that comes back in the reply bundle.
     */
    public void requestConfig(String uniqueCode,
                              String tag, String channelId,
                              String modelType,
                              MappingCenter.ConfigCallback callback,
                              MappingCenter.PluginCallback pluginCallback) {
        this.configCallback = callback;
        this.pluginCallback = pluginCallback;
        // A loading flag older than five minutes (300000 ms) is treated as stale. With a request
        // at 0 s and no reply, a call at 200 s is refused and a call at 301 s goes out.
        if (System.currentTimeMillis() - lastRequestTime > 5 * 60 * 1000) {
            loading = false;
        }
        if (loading) {
            MappingLog.d("MappingConfigManager isLoading...");
            // A refused call reports TYPE_BLOCKED with code 0, an empty request JSON and the
            // stored config for tag, and sends nothing.
            notifyFail(0, MappingCenter.TYPE_BLOCKED, "MappingConfigManager isLoading...", tag, callback, "");
            return;
        }

        // Set before the parameters are built and sent, so any later call before the reply is
        // refused.
        loading = true;
        lastRequestTime = System.currentTimeMillis();

        HashMap<String, String> parms = new HashMap<>();
        // If any getter throws, the remaining entries are skipped and the request still goes out
        // with the partial map.
        try {
            parms.put("gaid", Utils.getGAID());
            parms.put("packageName", Utils.getPackageName(AppContextHolder.getContext()));
            parms.put("projectName", Utils.getAppName(AppContextHolder.getContext()));
            parms.put("weight", Utils.getChannel() + "");
            parms.put("country", TextUtils.isEmpty(Utils.getCountryCode()) ? "000" : Utils.getCountryCode());
            parms.put("oobeCountry", Utils.getOobeCountry());
            parms.put("lang", Utils.getLanguage());
            parms.put("region", Utils.getLocaleCountry());
            parms.put("brand", Build.BRAND);
            parms.put("model", Build.MODEL);
            parms.put("version", "1");
            parms.put("channelId", channelId);
            parms.put("versionName", versionName);
            parms.put("versionCode", versionCode + "");
            parms.put("pushVersion", pushVersion + "");//配置版本
            // Both default to -1 before any successful reply for this tag, which matches the -1
            // that parseConfigData stores when a field is absent.
            parms.put("insiderVersion", PreferenceStore.getInt("appConfigInsiderVersion" + tag, -1) + "");//内部版本
            parms.put("pushId", PreferenceStore.getInt("appConfigPushId" + tag, -1) + "");//上一次远端请求返回当前应用的id
            parms.put("modelType", modelType);
            parms.put("osVersion", Build.VERSION.RELEASE);
            parms.put("hardWareVersion", Build.DISPLAY);
            parms.put("height", Utils.getScreenHeight() + "");
            parms.put("width", Utils.getScreenWidth() + "");
            parms.put("androidId", Utils.getANDROID_ID());
            parms.put("currentTime", System.currentTimeMillis() + "");//当前时间
            parms.put("timeZone", Utils.getTimeZone());

            MappingLog.d("MappingConfigManager parms: " + parms.toString());
        } catch (Exception e) {
            MappingLog.e("MappingConfigManager JSONException: " + e);
        }

        MappingLog.d("MappingConfigManager ConfigUrl: " + configUrl);

        // The JSON body is built only when a callback is set. With a null callback, json stays ""
        // and that empty string is what gets posted. onPreRequest sees the exact body before it is
        // sent.
        String json = "";
        if (callback != null) {
            try {
                json = JSON.toJSONString(parms);
            } catch (Exception e) {
                MappingLog.e("MappingConfigManager JSONObject.toJSONString(parms) Exception: " + parms);
            }
            callback.onPreRequest(
                    json
            );
        }
        ConfigNetWorkUtil.sendConfigPostRequest(uniqueCode, configUrl, parms, bundleListener, tag,
                json
        );
    }

    /**
     * Receives the Bundle built by ConfigNetWorkUtil.notifyCallback, with the keys response,
     * scene, code and requestJson.
     */
    interface ConfigBundleCallback {
        void onResult(Bundle bundle);
    }
}
