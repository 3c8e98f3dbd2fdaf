/*
 * Builds explicit intents for activities in one hard-coded external package and launches them,
 * carrying wallpaper, widget or link details as string, boolean and parcelable-list extras.
 * startWallpaperActivity and the methods ending in FromSysUi set NEW_TASK and CLEAR_TASK and
 * launch through ActivityStarter.start with a request code. startExploreActivity,
 * startWidgetActivity and startExploreWithIntent call context.startActivity directly and set no
 * flags. The same extra keys ("wpId", "wpSource", "webUrl", "fromApp") recur across methods, so
 * the target sees one set of keys whichever path launched it. All methods are static and share no
 * state.
 */
package wps.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.transsion.lockscreen.widget.WidgetBean;
import com.transsion.lockscreen.wps.online.bean.OnlineWp;

import launch.ActivityStarter;
import log.Logger;

import java.util.ArrayList;

public abstract class IntentLauncher {

    public static void startWallpaperActivity(Context context, int requestCode) {
        // CLEAR_TASK only takes effect together with NEW_TASK; the pair starts the target in a
        // fresh task, with any earlier activities of that task finished.
        Intent intent = new Intent()
                .setClassName("com.transsion.magazineservice.hios", "com.transsion.magazineservice.wallpaper.MgzWallpaperActivity")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityStarter.start(context, intent, requestCode);
    }

    /**
     * The position is sent as a string, so 3 becomes "3". When wp is null, only position and
     * fromApp are sent and no "webUrl" extra is set.
     */
    public static void startExploreActivity(Context context, int position, OnlineWp wp, String link) {
        Intent intent = new Intent().setClassName("com.transsion.magazineservice.hios"
                , "com.transsion.magazineservice.wallpaper.ExploreActivity");
        intent.putExtra("position", position + "");
        intent.putExtra("fromApp", true);
        if (wp != null) {
            intent.putExtra("wpId", wp.getMagazine_id());
            intent.putExtra("groupId", wp.getGroupId());
            intent.putExtra("wpSource", wp.getSource());
            intent.putParcelableArrayListExtra("clickStartBeacons", wp.getClickStartBeacons());
            intent.putParcelableArrayListExtra("clickEndBeacons", wp.getClickEndBeacons());
            link = UrlUtils.isHttpUrl(link) ? link : wp.getMagazine_url();
            intent.putExtra("webUrl", link);
        }

        // Unlike the FromSysUi paths, this sets no task flags and catches nothing, so a launch
        // failure reaches the caller.
        context.startActivity(intent);
    }

    /**
     * A null bundle launches nothing. Missing string keys default to "", so the target always
     * receives every string extra below.
     */
    public static void startWebActivityFromSysUi(Context context, Bundle data, int requestCode, boolean twa) {
        if (data != null) {
            ArrayList<String> deepLinks = data.getStringArrayList("deepLinks");
            // Gives the first http link, or else the first deep link that some installed activity
            // can resolve, or "" when none qualifies.
            String link = UrlUtils.firstResolvableLink(context, deepLinks);
            boolean toUnlock = twa || UrlUtils.isLocalLink(link);
            Logger.log("IntentUtil", "startWebActivityFromSysUi toUnlock: " + toUnlock);
            Intent intent = new Intent().setClassName("com.transsion.magazineservice.hios",
                            toUnlock ? "com.transsion.magazineservice.wallpaper.UnlockActivity" :
                                    "com.transsion.magazineservice.wallpaper.ExploreActivity")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.putExtra("position", "0");
            intent.putExtra("fromApp", false);

            // 从sui的跳转
            Logger.log("IntentUtil", "oldShowWpData.toString(): " + data.toString());
            final String wpId = data.getString("magazine_id", "");
            final String groupId = data.getString("groupId", "");
            final String source = data.getString("source", "");
            final String sourceReport = data.getString("sourceReport", "");
            final String fbId = data.getString(OnlineWp.key_firebaseId, "");
            // When the chosen link is not http (a deep link or ""), "webUrl" falls back to the
            // bundle's magazine_url. The deep link still travels in "deepLinks".
            link = UrlUtils.isHttpUrl(link) ? link : data.getString("magazine_url", "");
            boolean needShowFirstArticleTips = data.getBoolean("needShowFirstArticleTips", false);
            ArrayList<Parcelable> startBeacons = data.getParcelableArrayList("clickStartBeacons");
            ArrayList<Parcelable> endBeacons = data.getParcelableArrayList("clickEndBeacons");

            intent.putExtra("wpId", wpId);
            intent.putExtra("groupId", groupId);
            intent.putExtra("wpSource", source);
            intent.putExtra("wpSourceReport", sourceReport);
            intent.putExtra("wpFirebaseId", fbId);

            intent.putExtra("webUrl", link);
            intent.putExtra("twa", twa);
            // The whole deepLinks list is forwarded, not only the link chosen above.
            intent.putStringArrayListExtra("deepLinks", deepLinks);
            intent.putParcelableArrayListExtra("clickStartBeacons", startBeacons);
            intent.putParcelableArrayListExtra("clickEndBeacons", endBeacons);

            intent.putExtra("needShowFirstArticleTips", needShowFirstArticleTips);
            ActivityStarter.start(context, intent, requestCode);
        }
    }

    /**
     * 直接跳转 ExploreActivity
     *
     * @param intent 跳转的意图
     */
    public static void startExploreWithIntent(Context context, Intent intent) {
        // Only the component of the caller's intent is replaced; its extras and flags are kept.
        intent.setClassName("com.transsion.magazineservice.hios", "com.transsion.magazineservice.wallpaper.ExploreActivity");
        // Any Throwable from the launch is swallowed, so a failed start is silent.
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    public static void startWidgetActivity(Context context, WidgetBean widgetBean) {
        // A null bean or an empty link logs and returns without launching.
        if (widgetBean == null || TextUtils.isEmpty(widgetBean.getLink())) {
            Logger.log("IntentUtil", "startWidgetActivity: widgetBean or link is empty");
            return;
        }
        Logger.log("IntentUtil", "startWidgetActivity: link=" + widgetBean.getLink());
        Intent intent = new Intent()
                .setClassName("com.transsion.magazineservice.hios",
                        "com.transsion.magazineservice.wallpaper.ExploreActivity");
        intent.putExtra("fromApp", true);
        intent.putExtra("webUrl", widgetBean.getLink());
        // The widget's trace id travels under the wallpaper key "wpId" and its source name under
        // "wpSource". "fromWidget" marks the origin, and no "position" extra is sent.
        intent.putExtra("wpId", widgetBean.getTraceId());
        intent.putExtra("wpSource", widgetBean.getSourceName());
        intent.putExtra("fromWidget", true);
        context.startActivity(intent);
    }

    public static void startWidgetActivityFromSysUi(Context context, WidgetBean widgetBean, int requestCode) {
        if (widgetBean == null || TextUtils.isEmpty(widgetBean.getLink())) {
            Logger.log("IntentUtil", "startWidgetActivityFromSysUi: widgetBean or link is empty");
            return;
        }
        Logger.log("IntentUtil", "startWidgetActivityFromSysUi: link=" + widgetBean.getLink());
        // Carries the same extras as startWidgetActivity, but "fromApp" is false and the launch
        // adds task flags and a request code.
        Intent intent = new Intent()
                .setClassName("com.transsion.magazineservice.hios",
                        "com.transsion.magazineservice.wallpaper.ExploreActivity")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("fromApp", false);
        intent.putExtra("webUrl", widgetBean.getLink());
        intent.putExtra("wpId", widgetBean.getTraceId());
        intent.putExtra("wpSource", widgetBean.getSourceName());
        intent.putExtra("fromWidget", true);
        ActivityStarter.start(context, intent, requestCode);
    }
}
