package registry;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.function.Consumer;

/**
 * Whether this device's lockscreen takes its wallpapers from the magazine, and the watch on the
 * end of the device's first setup (Settings.Secure user_setup_complete), after which the
 * wallpapers are loaded again.
 */
public final class WallpaperRegistry {
    /** The lockscreen of this build shows the magazine's wallpapers. */
    public static boolean enabled = true;
    private static final String USER_SETUP_COMPLETE = "user_setup_complete";

    private WallpaperRegistry() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isOpen() {
        return enabled;
    }

    public static boolean isActive() {
        return enabled;
    }

    /** 1 when the magazine is the lockscreen's wallpaper provider on this device, else 0. */
    public static int getStatus(Context context) {
        return enabled ? 1 : 0;
    }

    /** Calls back on the main thread, with whether setup is now complete, each time it changes. */
    public static Registration register(Context context, Consumer<Boolean> callback) {
        Registration registration = new Registration(context, callback);
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(USER_SETUP_COMPLETE), false, registration);
        return registration;
    }

    public static void unregister(Context context, Listener listener) {
        if (listener != null) {
            context.getContentResolver().unregisterContentObserver(listener);
        }
    }

    /** A watch made by register. */
    public abstract static class Listener extends ContentObserver {
        Listener() {
            super(new Handler(Looper.getMainLooper()));
        }
    }

    public static final class Registration extends Listener {
        private final Context context;
        private final Consumer<Boolean> callback;

        Registration(Context context, Consumer<Boolean> callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            callback.accept(Settings.Secure.getInt(context.getContentResolver(), USER_SETUP_COMPLETE, 0) == 1);
        }
    }
}
