package ribbonimpl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import lockscreen.magazine.MagazineManager;
import log.Logger;
import ribbon.RibbonController;
import source.WpSourceProvider;

/**
 * Sends each event to the app as a call of its WpSourceProvider (method = the event id, extras =
 * the event's data), from the host's background thread.
 */
public class RibbonControllerImpl implements RibbonController {
    private static final String TAG = "RibbonCtrl";
    private final MagazineManager manager;
    private Handler handler;

    public RibbonControllerImpl(MagazineManager manager) {
        this.manager = manager;
    }

    @Override
    public void report(String id, Bundle data) {
        Context context = manager.getAppContext();
        handler().post(() -> {
            try {
                context.getContentResolver().call(WpSourceProvider.CONTENT_URI, id, null, data);
            } catch (RuntimeException e) {
                Logger.e(TAG, "report " + id + " failed: " + e);
            }
        });
    }

    private synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(manager.getOutHandlerThread().getLooper());
        }
        return handler;
    }
}
