package com.transsion.magazineservice.settings.sysuicompat;

/**
 * The magazine's swipe page in the system UI (the page a swipe left on the lockscreen opens).
 * Where the system UI has it, its on/off state is Settings.Global "magazine_service_swipe_enable"
 * (1 = on), which the system UI sets when it receives the swipe-enable broadcast; elsewhere the
 * app's own preference (mgz_is_open_app) stands for it.
 */
public final class SwipeLeftSwitchMgr {
    /** Whether this build's system UI has the swipe page and its global setting. */
    public static boolean FEATURE_SWIPE_LEFT_SUPPORT = true;
    /** The value of the global setting before anything wrote it: off. */
    public static final int MAGAZINE_SCENE_SWIPE_ENABLE_DEF = 0;

    private SwipeLeftSwitchMgr() {
    }
}
