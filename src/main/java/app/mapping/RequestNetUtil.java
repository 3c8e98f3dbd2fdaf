/*
 * Sends mapping data requests by GET, POST or an alternate POST and reports every result through
 * MappingCenter.MappingCallback. The three send methods share one shape. Each copies the caller's
 * headers with tabs and line breaks removed, sends through NetManager tagged with appPkg, and
 * hands the body or the failure to notifySuccess or notifyFailure, which both end in
 * handlerResponse. handlerResponse picks main or attached callbacks by attachedKey, and success or
 * failure by code. The caller's beans, transparent string and map pass through untouched to every
 * callback.
 */
package app.mapping;

import http.HeaderMap;

import android.content.Context;
import android.text.TextUtils;

import com.transsion.magazineservice.wallpaper.ThreadPools;

import com.transsion.jsonMapping.MappingCenter;
import com.transsion.jsonMapping.bean.MappingConfigBean;
import com.transsion.jsonMapping.bean.ResponseBean;
import com.transsion.jsonMapping.bean.SysConfigBean;
import com.transsion.jsonMapping.utils.MappingLog;

import java.util.Map;
import java.util.Set;

import net.NetManager;

import okhttp3.Call;

public abstract class RequestNetUtil {
    /**
     * Passes a null body with the HTTP status, or with 0 when no response object arrived.
     */
    private static void notifyFailure(okhttp3.Response response,
                                      Exception e,
                                      Context context,
                                      MappingCenter.MappingCallback callback,
                                      String requestSource,
                                      String scene,
                                      int attachedKey,
                                      SysConfigBean sysConfigBean,
                                      MappingConfigBean mappingConfig,
                                      String appPkg,
                                      String transparent,
                                      Map map) {
        int code = 0;
        if (null != response) {
            code = response.code();
            MappingLog.d("RequestNetUtil scene: " + scene + " requestSource: " + requestSource + " 接口请求失败 code: " + code + " ,response: " + response.toString() + " ,Exception: " + e);
        } else {
            MappingLog.d("RequestNetUtil scene: " + scene + " requestSource: " + requestSource + "接口请求失败 Exception: " + e);
        }

        handlerResponse(
                callback,
                null,
                code,
                requestSource,
                scene,
                attachedKey,
                sysConfigBean, mappingConfig, appPkg, transparent, map
        );
    }

    /**
     * code is fixed at 200 whatever the actual HTTP status, so every onSuccess from NetManager
     * counts as success in handlerResponse.
     */
    private static void notifySuccess(String response,
                                      MappingCenter.MappingCallback callback,
                                      String requestSource,
                                      String scene,
                                      int attachedKey,
                                      SysConfigBean sysConfigBean,
                                      MappingConfigBean mappingConfig,
                                      String appPkg,
                                      String transparent, Map map) {
        MappingLog.d("RequestNetUtil  " + requestSource + "  接口请求成功 : " + response);
        handlerResponse(
                callback,
                response,
                200,
                requestSource,
                scene,
                attachedKey,
                sysConfigBean, mappingConfig, appPkg, transparent, map
        );
    }

    /**
     * code is 200 on success, and the HTTP status or 0 on failure. An attachedKey of KEY_MAIN
     * marks the main load; any other key goes to the attached-request callbacks with that key. A
     * null callback gets nothing.
     */
    private static void handlerResponse(MappingCenter.MappingCallback callback,
                                        String response,
                                        int code,
                                        String requestSource,
                                        String scene,
                                        int attachedKey,
                                        SysConfigBean sysConfigBean,
                                        MappingConfigBean mappingConfig,
                                        String appPkg,
                                        String transparent, Map map) {
        if (null != callback) {
            // The bean holds the body, which is null on failure, together with the source, code,
            // scene and appPkg.
            ResponseBean responseBean = new ResponseBean(response, requestSource, code, scene, appPkg);
            MappingLog.e("RequestNetUtil handlerResponse attachedKey: " + attachedKey);
            // KEY_MAIN is compared by value with the attachedKey the send method received.
            if (attachedKey == MappingCenter.KEY_MAIN) {//首页加载,数据实体带特殊标识
                if (code == 200) {
                    callback.onSuccess(sysConfigBean, mappingConfig, responseBean, transparent, map);
                } else {
                    callback.onFail(sysConfigBean, mappingConfig, responseBean, map);
                    // A main failure calls both onFail overloads in this order: first with the
                    // beans and response bean, then with the code as text and a TYPE_FAIL message.
                    // A 404, for example, gives "404" and the message "RequestNetUtil OnNewsError
                    // code: 404".
                    callback.onFail(
                            String.valueOf(code),
                            requestSource,
                            MappingCenter.TYPE_FAIL,
                            "RequestNetUtil " + "OnNewsError code: " + code,
                            transparent, map);
                }
            } else {
                // The key is passed back with each attached result, and both branches receive the
                // same beans, transparent string and map.
                if (code == 200) {
                    callback.onAttachedRequestSuccess(attachedKey, sysConfigBean, mappingConfig, responseBean, transparent, map);
                } else {
                    callback.onAttachedRequestFail(attachedKey, sysConfigBean, mappingConfig, responseBean, transparent, map);
                }
            }
        }
    }

    /**
     * Close runs on ThreadPools.executor, and close failures are only logged.
     */
    private static void closeResponse(okhttp3.Response response) {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != response)
                        response.close();
                } catch (Exception e) {
                    MappingLog.e("RequestNetUtil sendAppRequest  response.close() Exception--" + e);
                }

            }
        });
    }

    /**
     * Unlike the POST methods, this one does not reject an empty URL; the URL goes straight to
     * NetManager.get. Setup exceptions are reported through handlerResponse with a null body and
     * code 0 instead of propagating to the caller.
     */
    public static void sendGetRequest(Context context, String appPkg, String
            urlStr, Map headersMap, final MappingCenter.MappingCallback
                                              callback, final String requestSource, final String scene, int attachedKey, SysConfigBean sysConfigBean, MappingConfigBean mappingConfig,
                                      String transparent, Map map) {
        try {
            // A fresh header map is built for each request, and a null or empty headersMap adds no
            // caller headers.
            HeaderMap httpHeaders = new HeaderMap();
            if (headersMap != null && headersMap.size() > 0) {
                Set<Map.Entry<String, String>> entries = headersMap.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    // Strips tabs and line breaks from header values, so "Bearer abc*\n" becomes
                    // "Bearer abc*". A null or non-String value throws and ends in the catch with
                    // code 0.
                    httpHeaders.put(entry.getKey(), entry.getValue().replaceAll("[\t\n\r]", ""));
                }
            }

            MappingLog.d("RequestNetUtil sendGetRequest httpHeaders: " + httpHeaders.toString());
            MappingLog.d("RequestNetUtil sendGetRequest requestSource: " + requestSource + " ,urlStr: " + urlStr + " ,scene: " + scene);
            // The request is tagged with appPkg, so all calls made for the same package share one
            // tag in NetManager.
            NetManager.get(urlStr)
                    .tag(appPkg)
                    .headers(httpHeaders)
                    .execute(new callback.RequestCallback() {
                        @Override
                        public void onSuccess(Object body, Call call, okhttp3.Response response) {
                            // Assumes the body is a String and passes it on unchanged to
                            // notifySuccess.
                            handleSuccess((String) body, call, response);
                        }

                        public void handleSuccess(String result, Call call, okhttp3.Response response) {
                            notifySuccess(
                                    result,
                                    callback,
                                    requestSource,
                                    scene,
                                    attachedKey,
                                    sysConfigBean, mappingConfig, appPkg, transparent, map
                            );
                        }

                        @Override
                        public void onError(Call call, okhttp3.Response response, Exception e) {
                            // The caller is notified first, then the base class error handling
                            // runs, and only then is the close scheduled on ThreadPools.executor,
                            // so notifyFailure reads the code from a response that is still open.
                            notifyFailure(
                                    response,
                                    e,
                                    context,
                                    callback,
                                    requestSource,
                                    scene,
                                    attachedKey,
                                    sysConfigBean, mappingConfig, appPkg, transparent, map
                            );
                            super.onError(call, response, e);
                            closeResponse(response);
                        }
                    });
        } catch (Exception e) {
            // Covers failures before the request is queued, such as a header value that is not a
            // String. The callback gets code 0 and a null body, which handlerResponse treats as a
            // failure.
            MappingLog.e("RequestNetUtil sendGetRequest Exception--" + e);
            handlerResponse(callback,
                    null, 0, requestSource, scene, attachedKey, sysConfigBean, mappingConfig, appPkg, transparent, map
            );
        }
    }

    /**
     * Follows the same flow as sendGetRequest, but sends json as the body. json is only logged
     * here and is not checked before sending.
     */
    public static void sendPostRequest(Context context, String appPkg, String
            urlStr, String json, Map headersMap, final MappingCenter.MappingCallback
                                               callback, final String requestSource, final String scene, final int attachedKey,
                                       SysConfigBean sysConfigBean, MappingConfigBean mappingConfig, String transparent, Map map) {
        try {
            // An empty or null URL returns at once without calling any callback, so the caller
            // gets no result for that request.
            if (TextUtils.isEmpty(urlStr)) {
                return;
            }
            HeaderMap httpHeaders = new HeaderMap();
            if (headersMap != null && headersMap.size() > 0) {
                Set<Map.Entry<String, String>> entries = headersMap.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    // Same cleanup as in sendGetRequest: tabs, line breaks and carriage returns
                    // are removed from each value, and keys are copied as they are.
                    httpHeaders.put(entry.getKey(), entry.getValue().replaceAll("[\t\n\r]", ""));
                }
            }

            MappingLog.d("RequestNetUtil sendPostRequest httpHeaders: " + httpHeaders.toString());
            MappingLog.d("RequestNetUtil Post requestSource: " + requestSource + " ,scene=" + scene + " ,url=" + urlStr + "\nrequest parameters= " + json);
            NetManager.post(urlStr)
                    .tag(appPkg)
                    .jsonBody(json)
                    .headers(httpHeaders)
                    .execute(new callback.RequestCallback() {
                        @Override
                        public void onSuccess(Object body, Call call, okhttp3.Response response) {
                            handleSuccess((String) body, call, response);
                        }

                        public void handleSuccess(String result, Call call, okhttp3.Response response) {
                            notifySuccess(
                                    result,
                                    callback,
                                    requestSource,
                                    scene,
                                    attachedKey,
                                    sysConfigBean, mappingConfig, appPkg, transparent, map
                            );
                        }

                        @Override
                        public void onError(Call call, okhttp3.Response response, Exception e) {
                            // Same order as the GET error path: notify, run the base handler, then
                            // close asynchronously.
                            notifyFailure(response, e,
                                    context,
                                    callback, requestSource,
                                    scene, attachedKey,
                                    sysConfigBean, mappingConfig, appPkg, transparent, map
                            );
                            super.onError(call, response, e);
                            closeResponse(response);
                        }
                    });
        } catch (Exception e) {
            MappingLog.e("RequestNetUtil sendPostRequest Exception--" + e);
            // code 0 with a null body reaches the failure callbacks; on the main key, for example,
            // the second onFail receives "0".
            handlerResponse(callback, null, 0, requestSource, scene, attachedKey, sysConfigBean, mappingConfig, appPkg, transparent, map);
        }
    }


    /**
     * Identical to sendPostRequest except that it sends through NetManager.postAlt. Its log and
     * exception messages use the sendPostRequest name, so the logs do not tell the two methods
     * apart.
     */
    public static void sendPostRequestAlt(Context context, String appPkg, String
            urlStr, String json, Map headersMap,
                                          final MappingCenter.MappingCallback callback,
                                          final String requestSource, final String scene,
                                          final int attachedKey,
                                          SysConfigBean sysConfigBean, MappingConfigBean mappingConfig, String transparent, Map map) {
        try {
            if (TextUtils.isEmpty(urlStr)) {
                // As in sendPostRequest, an empty URL returns silently and no callback is called.
                return;
            }
            HeaderMap httpHeaders = new HeaderMap();
            if (null != headersMap && headersMap.size() > 0) {
                Set<Map.Entry<String, String>> entries = headersMap.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    httpHeaders.put(entry.getKey(), entry.getValue().replaceAll("[\t\n\r]", ""));
                }
            }


            MappingLog.d("RequestNetUtil sendPostRequest httpHeaders: " + httpHeaders.toString());
            MappingLog.d("RequestNetUtil Post requestSource: " + requestSource + " ,scene=" + scene + " ,url=" + urlStr + "\nrequest parameters= " + json);
            NetManager.postAlt(urlStr)
                    .tag(appPkg)
                    .jsonBody(json)
                    .headers(httpHeaders)
                    .execute(new callback.RequestCallback() {
                        @Override
                        public void onSuccess(Object body, Call call, okhttp3.Response response) {
                            handleSuccess((String) body, call, response);
                        }

                        public void handleSuccess(String result, Call call, okhttp3.Response response) {
                            notifySuccess(
                                    result,
                                    callback,
                                    requestSource,
                                    scene,
                                    attachedKey,
                                    sysConfigBean, mappingConfig, appPkg, transparent, map
                            );
                        }

                        @Override
                        public void onError(Call call, okhttp3.Response response, Exception e) {

                            // Notifies first, then runs the base handler, then schedules the
                            // close, matching the other two send methods.
                            notifyFailure(response, e,
                                    context,
                                    callback, requestSource,
                                    scene, attachedKey,
                                    sysConfigBean, mappingConfig, appPkg, transparent, map
                            );
                            super.onError(call, response, e);
                            closeResponse(response);
                        }
                    });
        } catch (Exception e) {
            MappingLog.e("RequestNetUtil sendPostRequest Exception--" + e);
            // Same fallback as sendPostRequest: a null body and code 0, reported through the
            // failure callbacks.
            handlerResponse(
                    callback,
                    null, 0,
                    requestSource, scene, attachedKey,
                    sysConfigBean, mappingConfig, appPkg, transparent, map
            );
        }
    }
}
