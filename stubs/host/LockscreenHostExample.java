package host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;

import com.transsion.magazineservice.hios.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import api.MagazineHost;
import lockscreen.magazine.MagazineManager;
import log.Logger;
import receiver.ReceiverRegistrar;

/**
 * Stand-in for the lockscreen host (a system lockscreen, which cannot be had here), doing the
 * host's part and no more: it gives the plug-in a background thread, inflates its lockscreen view
 * with the plug-in's LsHost (ls_host) and RibbonContentView (ribbon_content), creates the
 * MagazineManager, binds the view, forwards taps on the lockscreen and the screen going off, and
 * logs each notify call of the plug-in (tag "Mgz.HostExample").
 */
public final class LockscreenHostExample implements MagazineHost {
    private static final String TAG = "HostExample";
    private final HandlerThread outThread = new HandlerThread("lockscreen-host-out");
    private final List<String> notifications = new CopyOnWriteArrayList<>();
    private Context context;
    private View view;
    private MagazineManager manager;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            manager.onStartGoingToSleep();
        }
    };

    private LockscreenHostExample() {
    }

    /** Shows the host's lockscreen in the activity with the plug-in bound to it. */
    public static LockscreenHostExample start(Activity activity) {
        LockscreenHostExample host = new LockscreenHostExample();
        host.outThread.start();
        host.context = activity;
        host.view = LayoutInflater.from(activity).inflate(R.layout.lockscreen_host_ribbon, null);
        host.manager = new MagazineManager(host);
        host.manager.bindView(host.view);
        activity.setContentView(host.view);
        host.view.setOnClickListener(v -> host.manager.onLockscreenClicked());
        ReceiverRegistrar.register(activity, host.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        return host;
    }

    /** The lockscreen goes away: the plug-in is unbound and the host's thread ends. */
    public void stop() {
        context.unregisterReceiver(screenOffReceiver);
        manager.unbindView();
        outThread.quitSafely();
    }

    public void setRibbonVisible(boolean visible) {
        manager.setRibbonVisible(visible);
    }

    public MagazineManager getManager() {
        return manager;
    }

    public View getView() {
        return view;
    }

    /** Each notify call so far, as "name params". */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public HandlerThread getOutHandlerThread() {
        return outThread;
    }

    @Override
    public void notifySysUiWpSwitched(Bundle params) {
        log("notifySysUiWpSwitched " + params);
    }

    @Override
    public void notifySysUiWpSwitchedOS145(Bundle params) {
        log("notifySysUiWpSwitchedOS145 " + params);
    }

    @Override
    public void notifySysUiRibbonYChangedOS15(int distanceFromBottom) {
        log("notifySysUiRibbonYChangedOS15 " + distanceFromBottom);
    }

    private void log(String notification) {
        Logger.i(TAG, notification);
        notifications.add(notification);
    }
}
