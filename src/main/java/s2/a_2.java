package s2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import t2.b_2;

/**
 * Watches the screen turning on and off for a view, also while the view's window gets no
 * screen-state calls (the lockscreen and always-on display keep the window but turn it dark).
 */
public final class a_2 {
    private a_2() {
    }

    /** Starts the watch; the callback gets View.SCREEN_STATE_ON or SCREEN_STATE_OFF. */
    public static a_3 a(View view, b_2 callback) {
        a_3 observer = new a_3(callback);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        view.getContext().registerReceiver(observer, filter);
        return observer;
    }

    public static void b(View view, a_3 observer) {
        try {
            view.getContext().unregisterReceiver(observer);
        } catch (IllegalArgumentException ignored) {
            // already stopped
        }
    }

    public static final class a_3 extends BroadcastReceiver {
        private final b_2 callback;

        a_3(b_2 callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            callback.a(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? View.SCREEN_STATE_OFF : View.SCREEN_STATE_ON);
        }
    }
}
