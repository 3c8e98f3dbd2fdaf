/*
 * Keeps one shared instance that hands each registration to ReceiverRegistrar with the context
 * AppContextHolder keeps, so register works only after AppContextHolder.init has run.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import app.AppContextHolder;
import receiver.ReceiverRegistrar;

/** Registers the app's runtime receivers on the application context. */
public final class BroadcastDispatcher {
    private static final BroadcastDispatcher INSTANCE = new BroadcastDispatcher();

    private BroadcastDispatcher() {
    }

    public static BroadcastDispatcher getInstance() {
        return INSTANCE;
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        ReceiverRegistrar.register(AppContextHolder.getContext(), receiver, filter);
    }
}
