/*
 * One shared instance holds an OkHttpClient that is built lazily from HttpClients.client and
 * dropped after each addInterceptor or setCache, so the next call picks up the change. get, post
 * and postAlt return a NetRequest builder. Its execute or enqueue builds the Request, queues it on
 * that client, reads the whole reply into a string and reports through RequestCallback. A 2xx
 * reply gives onSuccess then onAfter(text, null); other replies and failures give onError then
 * onAfter(null, e). Interceptors and the cache should be set before the calls that need them,
 * because calls already queued keep the client they were made on.
 */
package net;

import android.os.Handler;
import android.os.Looper;

import callback.RequestCallback;
import http.HeaderMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import network.HttpClients;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The app's HTTP calls over OkHttp: get/post/postAlt(url) build a request, execute(callback)
 * sends it and answers on the main thread, enqueue(callback) answers on the network thread.
 * Replies other than 2xx are failures. Calls carry their tag so cancelTag can stop them.
 */
public final class NetManager {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final NetManager INSTANCE = new NetManager();

    /**
     * Guarded by the instance lock, together with cache and client.
     */
    private final List<Interceptor> interceptors = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Cache cache;
    /**
     * Null means client() must build a new client on its next call.
     */
    private volatile OkHttpClient client;

    private NetManager() {
    }

    public static NetManager getInstance() {
        return INSTANCE;
    }

    public static NetRequest get(String url) {
        return new NetRequest(url, "GET");
    }

    public static NetRequest post(String url) {
        return new NetRequest(url, "POST");
    }

    /** A POST whose JSON body goes out as form fields. */
    public static NetRequest postAlt(String url) {
        return new NetRequest(url, "POST_FORM");
    }

    public synchronized void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        // The old client is only dropped, not shut down; calls already made on it run on.
        client = null;
    }

    /** Keeps replies in an HTTP cache (NetworkInitializer). */
    public synchronized void setCache(Cache cache) {
        this.cache = cache;
        client = null;
    }

    public synchronized OkHttpClient client() {
        if (client == null) {
            // newBuilder shares the base client's connection pool and dispatcher. The dispatcher
            // scanned in cancelTag therefore also lists calls made through other clients derived
            // from HttpClients.client.
            OkHttpClient.Builder builder = HttpClients.client.newBuilder();
            for (Interceptor interceptor : interceptors) {
                // Interceptors run in the order they were added.
                builder.addInterceptor(interceptor);
            }
            if (cache != null) {
                builder.cache(cache);
            }
            client = builder.build();
        }
        return client;
    }

    /** Cancels the queued and running calls made with this tag. */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        // This may build the client if none exists yet.
        OkHttpClient c = client();
        for (Call call : c.dispatcher().queuedCalls()) {
            // The match is by equals on the caller's tag. A cancelled call still reaches
            // onFailure, so the caller's onError and onAfter run.
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : c.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public static final class NetRequest {
        private final String url;
        private final String method;
        private final HeaderMap headers = new HeaderMap();
        private Object tag;
        private String body;
        /**
         * JSON is the default, and body(String) keeps it, so a plain body also goes out as JSON.
         */
        private MediaType mediaType = JSON;

        NetRequest(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public NetRequest tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public NetRequest body(String body) {
            this.body = body;
            return this;
        }

        public NetRequest jsonBody(String json) {
            this.body = json;
            this.mediaType = JSON;
            return this;
        }

        public NetRequest jsonBody(JSONObject json) {
            // A null object is sent as "{}".
            return jsonBody(json == null ? "{}" : json.toString());
        }

        public NetRequest header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public NetRequest headers(HeaderMap map) {
            if (map != null) {
                map.asMap().forEach(headers::put);
            }
            return this;
        }

        /** Sends the request; the callback runs on the main thread. */
        public void execute(RequestCallback callback) {
            send(callback, true);
        }

        /** Sends the request; the callback runs on the network thread. */
        public void enqueue(RequestCallback callback) {
            send(callback, false);
        }

        Request build() {
            // Stored under Object.class so that call.request().tag() in cancelTag returns it.
            Request.Builder builder = new Request.Builder().url(url).tag(Object.class, tag);
            for (Map.Entry<String, String> e : headers.asMap().entrySet()) {
                // header replaces any value set earlier for the same name.
                builder.header(e.getKey(), e.getValue());
            }
            if ("GET".equals(method)) {
                // A GET ignores any body that was set.
                return builder.get().build();
            }
            // A null body posts empty content; for POST_FORM the empty text becomes "{}", giving
            // an empty form.
            String text = body == null ? "" : body;
            if ("POST_FORM".equals(method)) {
                FormBody.Builder form = new FormBody.Builder();
                try {
                    // The body {"a":1,"b":{"c":2}} becomes the fields a=1 and b={"c":2}, because
                    // optString renders nested values as their JSON text. Field order follows the
                    // JSONObject's keys.
                    JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
                    for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String key = it.next();
                        form.add(key, json.optString(key));
                    }
                } catch (org.json.JSONException e) {
                    // build runs inside send before anything is queued, so this exception reaches
                    // the caller of execute or enqueue directly, not the callback.
                    throw new IllegalArgumentException("form body is not a JSON object: " + text, e);
                }
                return builder.post(form.build()).build();
            }
            // Every method other than GET and POST_FORM ends here as a POST with the chosen media
            // type.
            return builder.post(RequestBody.create(text, mediaType)).build();
        }

        private void send(RequestCallback callback, boolean onMain) {
            Request request = build();
            NetManager manager = getInstance();
            manager.client().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    manager.deliver(onMain, () -> {
                        callback.onError(call, null, e);
                        callback.onAfter(null, e);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String text;
                    try {
                        // string() reads the entire body into memory.
                        text = response.body() == null ? "" : response.body().string();
                    } catch (IOException e) {
                        response.close();
                        // A failed read is routed through this callback's own onFailure, so it is
                        // delivered like a network error.
                        onFailure(call, e);
                        return;
                    }
                    // The response is closed before the callbacks run, so they must use the text
                    // rather than read the Response body again.
                    response.close();
                    // isSuccessful holds for codes 200 through 299.
                    if (response.isSuccessful()) {
                        manager.deliver(onMain, () -> {
                            callback.onSuccess((Object) text, call, response);
                            callback.onAfter(text, null);
                        });
                    } else {
                        // A 404 gives "HTTP 404 " followed by the request's url as the error
                        // message.
                        IOException e = new IOException("HTTP " + response.code() + " " + url);
                        manager.deliver(onMain, () -> {
                            callback.onError(call, response, e);
                            callback.onAfter(null, e);
                        });
                    }
                }
            });
        }
    }

    private void deliver(boolean onMain, Runnable task) {
        if (onMain) {
            // post returns at once, and the task runs later on the main looper in the order
            // posted.
            mainHandler.post(task);
        } else {
            // Runs straight away on the OkHttp thread that delivered the reply.
            task.run();
        }
    }
}
