/*
 * Runs on the controller's worker after a watched settings key changes. It re-reads the carousel
 * value and the ribbon switches, and it writes the ribbon flags straight into RibbonController
 * fields. The key then picks what happens next: carousel keys post a CarouselWallpaperTask to the
 * main handler, and ribbon keys may hide the ribbon and refresh its color. If the query throws,
 * success stays false and any flags already written keep their new values.
 */
package lockscreen.ribbon;

import log.Logger;

import lockscreen.magazine.MagazineManager;

import app.lockscreen.util.SwitchUtil;

import util.LockscreenSettings;

class CarouselChangeTask implements Runnable {
    final String key;
    final MagazineManager magazineMgr;
    final RibbonController controller;

    CarouselChangeTask(RibbonController controller, MagazineManager magazineMgr, String key) {
        this.controller = controller;
        this.magazineMgr = magazineMgr;
        this.key = key;
    }

    private void hideRibbon() {
        controller.hideRibbonViews(false);
    }

    @Override
    public void run() {
         Logger.d(
                "ExpressionController",
                "CarouselEnabledOb carouselChanged check carousel");
        // Default for the carousel query when no value is stored; it is also handed to
        // CarouselWallpaperTask.
        boolean isMagazineEnabled = !LockscreenSettings.isGooglePlayLserviceEnabled(controller.context);
        boolean isCarouselEnabled = false;
        boolean success = false;
        try {
            isCarouselEnabled = magazineMgr.getWallpaperSource().queryBoolean("mgz_lockscreen_carousel_enabled", isMagazineEnabled);
            controller.needShowFirstArticleTips = SwitchUtil.shouldShowRibbonFirstContent(controller.context);
            controller.ribbonSwitch = SwitchUtil.isRibbonFunctionEnabled(controller.context);
            controller.twaLandPageSwitch = SwitchUtil.isTwaLandPageEnabled(controller.context);
            // Tips are flagged only when the carousel is off and the ribbon is on, the same
            // ribbon-only condition setCacheToView uses.
            RibbonUtil.setShowRibbonTips(!isCarouselEnabled && controller.ribbonSwitch);
             Logger.i("ExpressionController", "mNeedShowFirstArticleTips:"
                    + controller.needShowFirstArticleTips
                    + " mRibbonSwitch:" + controller.ribbonSwitch
                    + " isCarouselEnabled:" + isCarouselEnabled
                    + " mTwaLandPageSwitch:" + controller.twaLandPageSwitch);
            success = true;
        } catch (Exception ignored) {
        }
        // controller.carouselEnabled is not set here; CarouselWallpaperTask sets it on the main
        // thread from the queried value.
        if ("lockscreen_carousel_enabled_assist_listen".equals(key)
                || "mgz_lockscreen_carousel_enabled".equals(key)) {
            controller.mainHandler.post(
                    new CarouselWallpaperTask(this, isCarouselEnabled, success, isMagazineEnabled));
        } else if ("lockscreen_ribbon_status".equals(key)
                || "lockscreen_ribbon_function_switch".equals(key)) {
            if (!success
                    || !controller.ribbonSwitch) { // 查询失败或开关关闭时，关闭显示
                controller.mainHandler.post(
                        this::hideRibbon);
            }
            // This reads controller.carouselEnabled as last set on the main thread, not the
            // isCarouselEnabled just queried.
            if (!controller.carouselEnabled && controller.ribbonSwitch) {
                controller.initRibbonColor();
            }
        }
    }
}
