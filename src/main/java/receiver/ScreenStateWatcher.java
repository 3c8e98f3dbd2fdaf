package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

/**
 * Watches the screen turning on and off for a view, also while the view's window gets no
 * screen-state calls (the lockscreen and always-on display keep the window but turn it dark).
 */
public final class ScreenStateWatcher {
    private ScreenStateWatcher() {
    }

    /** Starts the watch; the callback gets View.SCREEN_STATE_ON or SCREEN_STATE_OFF. */
    public static ScreenStateReceiver start(View view, ScreenStateCallback callback) {
        ScreenStateReceiver observer = new ScreenStateReceiver(callback);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        view.getContext().registerReceiver(observer, filter);
        return observer;
    }

    public static void stop(View view, ScreenStateReceiver observer) {
        try {
            view.getContext().unregisterReceiver(observer);
        } catch (IllegalArgumentException ignored) {
            // already stopped
        }
    }

    public static final class ScreenStateReceiver extends BroadcastReceiver {
        private final ScreenStateCallback callback;

        ScreenStateReceiver(ScreenStateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            callback.onScreenState(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? View.SCREEN_STATE_OFF : View.SCREEN_STATE_ON);
        }
    }
}
