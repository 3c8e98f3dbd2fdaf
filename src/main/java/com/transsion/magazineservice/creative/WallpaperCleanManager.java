/*
 * Runs CreativeMgr cleanup after the screen has been off for a while. A screen-off broadcast
 * queues message 1, delayed by delaySeconds, when more time than the configured interval has
 * passed since the mgz_clean_wp_time value. A screen-on broadcast cancels that message. When it is
 * handled, canClean requires the screen still off, both flags set and a StateTracker count of
 * zero. init must run before any broadcast, because the receiver uses cleanHandler.
 */
package com.transsion.magazineservice.creative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import broadcast.BroadcastDispatcher;
import com.transsion.magazineservice.wallpaper.ThreadPools;
import log.Logger;
import state.StateTracker;

public abstract class WallpaperCleanManager {

    private static boolean screenOff;

    public static boolean cleanEnable = true;

    public static boolean cleanAllowed = true;

    public static long delaySeconds = 10;

    /**
     * 1 * 60 * 60 * 1000 * 10 is 36000000 ms, ten hours, which fits in int arithmetic before
     * widening.
     */
    public static long intervalMillis = 1 * 60 * 60 * 1000 * 10;

    private static Handler cleanHandler;

    private static BroadcastReceiver screenReceiver = new ScreenStateReceiver();

    public static void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        BroadcastDispatcher.getInstance().register(screenReceiver, filter);

        // Messages are handled on the named handler thread, not the main thread.
        cleanHandler = new Handler(ThreadPools.getHandlerThread("WORK_THREAD_CREATIVE").getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    boolean match = canClean();
                    if (match) {
                        Logger.debug("CleanMgr", "do clean:" + true);
                        CreativeMgr.getInstance().cleanUp();
                    } else {
                        Logger.debug("CleanMgr", "do clean:" + false);
                    }
                }
            }
        };
    }

    private static class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                Log.e("CleanMgr", "action is null:" + intent);
                return;
            }
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
                long lastCleanTimestamp = prefs.PreferenceStore.getInstance().getLong("mgz_clean_wp_time");
                long cleanInterval = prefs.PreferenceStore.getInstance().getLong("config_interval", intervalMillis);
                // Uses the config_interval preference, with a default of intervalMillis, so by
                // default a cleanup is queued only if more than ten hours have passed.
                if (System.currentTimeMillis() - lastCleanTimestamp > cleanInterval) {
                    // Waits delaySeconds (10 s by default), so a screen that comes back on quickly
                    // cancels the cleanup.
                    cleanHandler.sendEmptyMessageDelayed(1, delaySeconds * 1000);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOff = false;
                // Removing the pending message means a screen-on within the delay stops the
                // cleanup.
                if (cleanHandler.hasMessages(1)) {
                    cleanHandler.removeMessages(1);
                }
            }
        }
    }

    /**
     * screenOff is checked again when the message is handled, so a state change during the delay
     * is respected.
     */
    public static boolean canClean() {
        Logger.debug("CleanMgr", "match()");
        return screenOff && cleanEnable && cleanAllowed
                && StateTracker.getInstance().getCount() == 0;
    }
}
