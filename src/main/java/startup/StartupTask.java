package startup;

import com.transsion.magazineservice.creative.CreativeMgr;

/** The start's cache step: the saved wallpapers are loaded into the cache. */
public final class StartupTask {
    private StartupTask() {
    }

    public static void run() {
        CreativeMgr.getInstance().loadCachedWps();
    }
}
