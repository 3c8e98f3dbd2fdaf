/*
 * Sends one config POST request and turns every outcome into a Bundle for a
 * MappingConfigManager.ConfigBundleCallback. sendConfigPostRequest checks the URL, posts the json
 * string through NetManager tagged with uniqueCode, and sends success, network error and setup
 * exception alike through notifyCallback, so the listener always sees the same four keys. Error
 * responses are closed off the calling thread through closeResponse.
 */
package app.mapping;

import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.magazineservice.wallpaper.ThreadPools;

import com.transsion.jsonMapping.utils.MappingLog;

import java.util.HashMap;

import net.NetManager;

import okhttp3.Call;

public abstract class ConfigNetWorkUtil {
    /**
     * Packs the result under "response", "scene", "code" and "requestJson". code is the HTTP
     * status, or 0 when no response object exists, as on a setup exception. A null callback makes
     * the call do nothing.
     */
    private static void notifyCallback(MappingConfigManager.ConfigBundleCallback callback,
                                       String response,
                                       int requestType,
                                       String scene,
                                       okhttp3.Response result,
                                       String postJson) {
        if (null != callback) {
            Bundle bundle = new Bundle();
            bundle.putString("response", response);
            bundle.putString("scene", scene);
            bundle.putInt("code", null != result ? result.code() : 0);
            bundle.putString("requestJson", postJson);
            callback.onResult(bundle);
        }
    }

    public static boolean isHttpUrl(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return false;
        }
        return urlStr.startsWith("http");
    }

    /**
     * A null response is skipped, and a failing close is only logged.
     */
    private static void closeResponse(okhttp3.Response response) {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != response) {
                        response.close();
                    }
                } catch (Exception e) {
                    MappingLog.e("AppRequestConfigNetWorkUtil sendConfigRequest  response.close() Exception--" + e);
                }

            }
        });
    }

    public static void sendConfigPostRequest(final String uniqueCode,
                                             String urlStr,
                                             final HashMap postParametersMap,
                                             final MappingConfigManager.ConfigBundleCallback callback,
                                             final String scene, final String json) {
        try {
            if (!isHttpUrl(urlStr)) {
                throw new IllegalArgumentException("url is Illegal." + "url: " + urlStr);
            }
            // postParametersMap is read only here, for logging, and a null map throws at this
            // point and ends in the catch below like a bad URL. The request body is the json
            // string.
            MappingLog.d("AppRequestConfigNetWorkUtil sendConfigPostRequest urlStr: " + urlStr + " ,params: " + postParametersMap.toString() + " ,scene: " + scene);
            NetManager.post(urlStr)
                    .tag(uniqueCode)
                    .jsonBody(json)
                    .execute(new callback.RequestCallback() {
                        @Override
                        public void onError(Call call, okhttp3.Response response,
                                            Exception e) {
                            if (null != response) {
                                MappingLog.d("AppRequestConfigNetWorkUtil  sendConfigPostRequest 配置请求失败 code: " + response.code() + " ,response: " + response.toString() + " ,Exception: " + e);
                            } else {
                                MappingLog.d("AppRequestConfigNetWorkUtil  sendConfigPostRequest 配置请求失败 Exception: " + e);
                            }
                            // On error, the response text is the exception's string form, and the
                            // code is the HTTP status when a response arrived, otherwise 0.
                            ConfigNetWorkUtil.notifyCallback(
                                    callback,
                                    e + "",
                                    2,
                                    scene,
                                    response, json);
                            super.onError(call, response, e);
                            // The response is closed on ThreadPools.executor, after the callback and
                            // the base handler have run.
                            closeResponse(response);
                        }

                        @Override
                        public void onSuccess(Object body, Call call, okhttp3.Response response) {
                            // Assumes the body is a String; the cast throws for any other type.
                            handleSuccess((String) body, call, response);
                        }

                        public void handleSuccess(String result, Call call, okhttp3.Response response) {
                            MappingLog.d("AppRequestConfigNetWorkUtil sendConfigPostRequest 配置请求成功 : " + result);
                            // The body text is passed on unparsed, with the status of the actual
                            // response.
                            ConfigNetWorkUtil.notifyCallback(
                                    callback,
                                    result,
                                    2, scene, response, json);
                        }
                    });
        } catch (Exception e) {
            // Setup failures, such as the IllegalArgumentException for a non-http URL, still reach
            // the callback with code 0 and the exception text. A listener such as
            // MappingConfigManager.handleBundle therefore still runs and clears its loading flag.
            ConfigNetWorkUtil.notifyCallback(callback,
                    e + "", 2, scene, null, json
            );
            MappingLog.e("AppRequestConfigNetWorkUtil sendConfigPostRequest Exception--" + e);
        }
    }
}
