/*
 * Watches package-change broadcasts. When this app is disabled by the user, it tells the magazine
 * manager to switch to the default wallpaper and records the disable in two global settings. init
 * registers the receiver against the given context and release unregisters it, and the stored
 * context links the two calls.
 */
package lockscreen.magazine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import log.Logger;

import receiver.ReceiverRegistrar;

public class SettingsManager {
    private static final String TAG = "SettingsMgr";
    private final MagazineManager magazineMgr;
    private final BroadcastReceiver receiver = new AppDisabledReceiver();
    /**
     * Non-null only between an init with a non-null context and the next release.
     */
    private Context context = null;

    private class AppDisabledReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            Logger.debug(TAG, "AppDisabledBroadcastReceiver on Receive");
            // Any exception from the state lookup, the notify call or the settings writes is
            // printed and swallowed, so the receiver never throws.
            try {
                if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
                    String[] pkgList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                    if (pkgList != null) {
                        StringBuilder sb = new StringBuilder();
                        // Looks for this app's own package name in the changed list, and the loop
                        // stops at the first match, so the logged text holds names only up to that
                        // match.
                        for (String pkg : pkgList) {
                            sb.append(pkg);
                            if (c.getPackageName().equals(pkg)) {
                                int state = c.getPackageManager().getApplicationEnabledSetting(pkg);
                                Logger.debug(TAG, "AppDisabledBroadcastReceiver on Receive:" + state);
                                // Only the user-disabled state triggers the switch; any other
                                // state is logged and skipped.
                                if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                                    magazineMgr.notifyWpSwitchedDefault();
                                    Settings.Global.putInt(c.getContentResolver(), "mgz_user_disable", 1);
                                    Settings.Global.putInt(c.getContentResolver(), "third_wallpaper_show_enable", 0);
                                }
                                break;
                            }
                        }
                        Logger.debug(TAG, "AppDisabledBroadcastReceiver on Receive:" + sb.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public SettingsManager(MagazineManager magazineMgr) {
        this.magazineMgr = magazineMgr;
    }

    public boolean init(Context c) {
        Logger.debug(TAG, "init");
        context = c;
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: data URI, so the filter needs this scheme to
            // match them.
            filter.addDataScheme("package");
            ReceiverRegistrar.register(context, receiver, filter);
        }
        return true;
    }

    public boolean release() {
        Logger.debug(TAG, "release");
        // Skipped when init never stored a context; clearing it afterwards makes a second release
        // a no-op.
        if (context != null) {
            context.unregisterReceiver(receiver);
        }
        context = null;
        return true;
    }
}
