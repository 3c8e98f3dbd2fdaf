/*
 * Captures every argument of one postShowBeacons call when built, so the call can wait in a queue
 * as a Runnable and then run unchanged.
 */
package beacon;

import com.transsion.lockscreen.common.bean.BeaconBean;
import com.transsion.magazineservice.wallpaper.MgzWallpaperActivity;

import java.util.List;

/** Posts a wallpaper's show-start beacons through its screen, on a later pass of the main thread. */
public class ShowBeaconTask implements Runnable {
    /**
     * Held until the task runs, so the screen stays reachable while the task waits.
     */
    private final MgzWallpaperActivity activity;
    private final String id;
    private final List<BeaconBean> beacons;
    private final String position;
    private final String groupId;

    public ShowBeaconTask(MgzWallpaperActivity activity, String id, List<BeaconBean> beacons, String position, String groupId) {
        this.activity = activity;
        this.id = id;
        this.beacons = beacons;
        this.position = position;
        this.groupId = groupId;
    }

    @Override
    public void run() {
        MgzWallpaperActivity.postShowBeacons(activity, id, beacons, position, groupId);
    }
}
