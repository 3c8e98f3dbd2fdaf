package launch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import log.Logger;

/**
 * Starts the app's pages from the lockscreen host, as a lockscreen starts other apps' activities:
 * through a PendingIntent sent on the host's behalf.
 */
public final class ActivityStarter {
    private static final String TAG = "ActivityStarter";

    private ActivityStarter() {
    }

    /** requestCode keeps one PendingIntent per code (the lockscreen passes its user). */
    public static void start(Context context, Intent intent, int requestCode) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Logger.e(TAG, "start " + intent.getComponent() + " failed: " + e);
        }
    }
}
