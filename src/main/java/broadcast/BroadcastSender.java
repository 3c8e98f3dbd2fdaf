package broadcast;

import android.content.Intent;

import app.AppContextHolder;

/**
 * Sends the app's broadcasts to the lockscreen, which listens in its own process, so they go
 * through the system rather than staying in the app.
 */
public final class BroadcastSender {
    private static final BroadcastSender INSTANCE = new BroadcastSender();

    private BroadcastSender() {
    }

    public static BroadcastSender getInstance() {
        return INSTANCE;
    }

    public void send(Intent intent) {
        AppContextHolder.getContext().sendBroadcast(intent);
    }
}
