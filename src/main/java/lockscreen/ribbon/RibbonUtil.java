package lockscreen.ribbon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.transsion.lockscreen.custom.LsHost;
import com.transsion.lockscreen.custom.RibbonContentView;
import com.transsion.lockscreen.custom.RibbonEventView;
import com.transsion.magazineservice.hios.R;

import receiver.ReceiverRegistrar;
import util.FeatureFlags;
import util.UserUtil;
import wps.util.IntentLauncher;

/**
 * The ribbon's place in the host's lockscreen, the device state it depends on, the ribbon state
 * that the lockscreen shares (shown, colour, tips), and the app pages a tap opens.
 */
public final class RibbonUtil {
    /** The battery level at which the system warns of a low battery. */
    static int batteryWarningLevel = readBatteryWarningLevel();
    static boolean screenFingerSupport = FeatureFlags.screenFingerSupported;
    private static volatile boolean ribbonShown;
    private static volatile String ribbonColor;
    private static volatile boolean showRibbonTips;

    private RibbonUtil() {
    }

    private static int readBatteryWarningLevel() {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier("config_lowBatteryWarningLevel", "integer", "android");
        return id == 0 ? 15 : system.getInteger(id);
    }

    /** Screen on and off, unlock, and battery changes. */
    static void registerReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ReceiverRegistrar.register(context, receiver, filter);
    }

    static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /** The host's view that holds the plug-in's views, or null. */
    static View findStackView(LsHost host) {
        ViewParent parent = host.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /** The ribbon among the stack's children, or null. */
    static View findStackChild(View stack) {
        if (stack instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) stack;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof RibbonContentView) {
                    return group.getChildAt(i);
                }
            }
        }
        return null;
    }

    static RibbonEventView createRibbonEventView(Context context, ViewGroup container) {
        return (RibbonEventView) LayoutInflater.from(context).inflate(R.layout.ribbon_event_view, container, false);
    }

    /** On top of the container's other views. */
    static void addRibbonView(ViewGroup container, RibbonEventView view) {
        container.addView(view);
    }

    static int getOrientation(Configuration configuration) {
        return configuration.orientation;
    }

    static boolean isFingerprintSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    static void setRibbonShown(boolean shown) {
        ribbonShown = shown;
    }

    public static boolean isRibbonShown() {
        return ribbonShown;
    }

    /** The ribbon's colour in ribbon-only mode: that of the system wallpaper, "#AARRGGBB". */
    static void setRibbonColor(String color) {
        ribbonColor = color;
    }

    public static String getRibbonColor() {
        return ribbonColor;
    }

    /** Whether the ribbon's tips may show: the ribbon is on while the carousel is off. */
    static void setShowRibbonTips(boolean show) {
        showRibbonTips = show;
    }

    public static boolean isShowRibbonTips() {
        return showRibbonTips;
    }

    /** A null view is left alone. */
    static void applyRibbonMargins(View view, int size, int bottomMargin) {
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = size;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottomMargin;
        }
        view.setLayoutParams(params);
    }

    static boolean isPowerSaveMode(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    /** The article of the ribbon's wallpaper. */
    static void startMagazineDetail(Context context, Bundle data, boolean twa) {
        IntentLauncher.startWebActivityFromSysUi(context, data, UserUtil.getLockState(), twa);
    }

    /** The magazine's own page, as the host's link "lock_screen_link_goto_mgz_home" says. */
    static void openWebPage(Context context) {
        IntentLauncher.startWallpaperActivity(context, UserUtil.getLockState());
    }
}
