package packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import com.transsion.lockscreen.widget.LockscreenWidgetMgr;

import lockscreen.magazine.MagazineManager;
import log.Logger;
import receiver.ReceiverRegistrar;

/**
 * Watches for an update of the app whose data the plug-in shows: after one, the wallpaper and
 * widget lists are read again, on the given handler.
 */
public class PackageChangeManager {
    private static final String TAG = "PkgChangeMgr";
    private final MagazineManager manager;
    private Context context;
    private Handler handler;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            Uri data = intent.getData();
            Handler h = handler;
            if (data != null && manager.getAppContext().getPackageName().equals(data.getSchemeSpecificPart()) && h != null) {
                Logger.i(TAG, "app updated");
                h.post(PackageChangeManager.this::reload);
            }
        }
    };

    public PackageChangeManager(MagazineManager manager) {
        this.manager = manager;
    }

    /** Registers nothing without a context. */
    public void init(Context c, Handler h) {
        if (c == null) {
            return;
        }
        context = c;
        handler = h;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        ReceiverRegistrar.register(c, receiver, filter);
    }

    /** A no-op without init, and when already released. */
    public void release() {
        if (context != null) {
            context.unregisterReceiver(receiver);
        }
        context = null;
        handler = null;
    }

    private void reload() {
        manager.getWallpaperHelper().loadOnlineWps();
        LockscreenWidgetMgr widgets = manager.getLockWidget();
        if (widgets != null) {
            widgets.loadWidgetInfo();
        }
    }
}
