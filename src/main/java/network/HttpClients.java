package network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The app's one OkHttp client; others derive from it to share its connections. */
public final class HttpClients {
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private HttpClients() {
    }
}
