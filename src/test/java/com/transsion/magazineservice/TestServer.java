package com.transsion.magazineservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.transsion.magazineservice.config.ChannelUtil;
import com.transsion.magazineservice.creative.OnlineSyncManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * One MockWebServer for the test JVM, named by the debug.magazine.server setting; answers by path
 * (without query) and records what it got. reset() forgets answers, requests and the sync state
 * that static fields keep between tests.
 */
public final class TestServer {
    public static final MockWebServer SERVER = new MockWebServer();
    public static final Map<String, MockResponse> ANSWERS = new ConcurrentHashMap<>();
    public static final List<RecordedRequest> REQUESTS = new CopyOnWriteArrayList<>();
    /** Answers that depend on the request, tried before ANSWERS. */
    public static final Map<String, Function<RecordedRequest, MockResponse>> HANDLERS = new ConcurrentHashMap<>();

    static {
        try {
            SERVER.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SERVER.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                REQUESTS.add(request);
                String path = request.getRequestUrl().encodedPath();
                Function<RecordedRequest, MockResponse> handler = HANDLERS.get(path);
                MockResponse answer = handler != null ? handler.apply(request) : ANSWERS.get(path);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        System.setProperty("debug.magazine.server", base());
    }

    private TestServer() {
    }

    public static String base() {
        String url = SERVER.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public static void reset() throws Exception {
        // Let what the last test set going (replies, their callbacks) finish before forgetting.
        settle();
        // A test class with its own shadows runs in its own sandbox, with its own server: point
        // the setting at this sandbox's one again.
        System.setProperty("debug.magazine.server", base());
        ANSWERS.clear();
        HANDLERS.clear();
        REQUESTS.clear();
        setStatic(OnlineSyncManager.class, "mappingCenter", null);
        setStatic(OnlineSyncManager.class, "instance", null);
        setStatic(ChannelUtil.class, "instance", null);
        // FileProvider keeps the files folder of the first test that handed out a content uri
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        OnlineSyncManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    public static void answer(String path, String body) {
        ANSWERS.put(path, new MockResponse().setBody(body.replace("http://SERVER", base())));
    }

    public static void answer(String path, MockResponse response) {
        ANSWERS.put(path, response);
    }

    public static long count(String path) {
        return REQUESTS.stream().filter(r -> r.getRequestUrl().encodedPath().equals(path)).count();
    }

    public static String body(String path) {
        return REQUESTS.stream().filter(r -> r.getRequestUrl().encodedPath().equals(path))
                .map(RecordedRequest::getBody).map(Buffer::clone).map(Buffer::readUtf8).reduce((a, b) -> b).orElse(null);
    }

    /** Runs the main looper until the condition holds (10 s of real time at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper for a moment of real time, for what must not happen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Stores the config of config() as a config request would, under a scene of its own. */
    public static void storeConfig() throws Exception {
        org.json.JSONObject reply = new org.json.JSONObject(config(200, null).replace("http://SERVER", base()));
        prefs.PreferenceStore.getInstance().putString("mapping_config_scene", "test");
        prefs.PreferenceStore.getInstance().putString("appTsOnlineConfigtest", reply.getJSONArray("data").toString());
    }

    /** A config reply with one source "demo" and its rules, as the stand-in's sample folder has it. */
    public static String config(int status, String pluginJson) {
        return "{\"status\":" + status + ",\"data\":[{\"pushId\":1,\"insiderVersion\":1,\"source\":\"demo\","
                + "\"request\":{\"requestUrl\":\"http://SERVER/list?s={mgzSession}\",\"requestType\":\"GET\","
                + "\"requestHeader\":{\"X-Token\":\"{token}\"},\"responseStr\":{\"list\":\"data.items\","
                + "\"fields\":{\"magazine_id\":\"id\",\"img_url\":\"image\",\"magazine_url\":\"link\"}}},"
                + "\"rules\":{\"source_interval\":1,\"sourceType\":0,\"totalMaxPv\":5,\"pre_cache_web\":1,"
                + "\"token\":{\"requestUrl\":\"http://SERVER/token\",\"requestType\":\"POST\",\"requestStr\":{\"g\":\"{gaid}\"},"
                + "\"responseStr\":{\"fields\":{\"token\":\"data.token\"}}},"
                + "\"channel_select\":{\"requestUrl\":\"http://SERVER/channel\",\"requestSource\":\"demo\","
                + "\"responseStr\":{\"list\":\"data\",\"fields\":{\"id\":\"id\",\"title\":\"name\"}}},"
                + "\"channel_select_post\":{\"requestUrl\":\"http://SERVER/channel/select\",\"requestType\":\"POST\","
                + "\"requestSource\":\"demo\",\"requestStr\":\"{\\\"channels\\\":{mgzSelectChannelId}}\"}}}],"
                + "\"extraParams\":{\"countryCode\":\"US\"}"
                + (pluginJson == null ? "" : ",\"plugin\":" + pluginJson) + "}";
    }
}
