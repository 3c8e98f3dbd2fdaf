/*
 * Picks the registerReceiver overload by platform level, so every caller's receiver hears other
 * processes on any release.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** Registers a runtime receiver that hears broadcasts from other processes too. */
public final class ReceiverRegistrar {
    private ReceiverRegistrar() {
    }

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            // Older releases have no flag, and receivers registered at runtime are exported by
            // default.
            context.registerReceiver(receiver, filter);
        }
    }
}
