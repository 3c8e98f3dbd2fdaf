package api;

import android.view.View;

/**
 * Stand-in for the lockscreen host's plug-in contract (the host is a system lockscreen that cannot
 * be had here): what the host calls on the magazine plug-in it loaded.
 */
public interface LockscreenManager {
    /** The host hands over its view that holds the plug-in's views; false when nothing was bound. */
    boolean bindView(View view);

    /** Releases what bindView built; also called when bindView never ran. */
    boolean unbindView();

    void onLockscreenClicked();

    void onStartGoingToSleep();

    /** The host shows or hides the ribbon, for example while its own panels cover it. */
    void setRibbonVisible(boolean visible);
}
