/*
 * Applies a carousel switch change on the main thread. It resolves the queried value and success
 * flag into the controller's carouselEnabled and remoteProviderReady, then loads the matching
 * wallpaper on the worker. When the carousel is off, the task loads the system wallpaper, stores a
 * ribbon color taken from it and posts the bitmap back to the main handler. When the carousel is
 * on, it decodes the host's default wallpaper and posts that instead. Each apply step checks
 * carouselEnabled again on the main thread before it uses the bitmap.
 */
package lockscreen.ribbon;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.transsion.lockscreen.expression.userwp.SysWpUtil;

import log.Logger;

import carousel.CarouselStateRunnable;

import lockscreen.magazine.MagazineManager;

import palette.ColorSwatch;
import palette.PaletteExtractor;

import wps.util.ColorUtil;
import util.FeatureFlags;
import util.LockscreenSettings;

import java.util.concurrent.CompletableFuture;

class CarouselWallpaperTask extends CarouselStateRunnable {
    private final boolean isMagazineEnabled;
    private final CarouselChangeTask changeTask;

    CarouselWallpaperTask(CarouselChangeTask changeTask, Boolean isCarouselEnabled, Boolean lsConfigSuccess, boolean isMagazineEnabled) {
        super(isCarouselEnabled, lsConfigSuccess);
        this.changeTask = changeTask;
        this.isMagazineEnabled = isMagazineEnabled;
    }

    @Override
    public void run() {
        // resolve() comes from CarouselStateRunnable; it turns the constructor's queried value and
        // success flag into the (enabled, ready) pair.
        Pair<Boolean, Boolean> enableAndReady = resolve();
        changeTask.controller.carouselEnabled = enableAndReady.first;
        changeTask.controller.remoteProviderReady = enableAndReady.second;
         Log.d(
                "ExpressionController",
                "CarouselEnabledOb carouselChanged check carousel ok enabled:"
                        + changeTask.controller.carouselEnabled
                        + " isMagazineEnabled:"
                        + isMagazineEnabled
                        + " mRemoteProviderReady:"
                        + changeTask.controller.remoteProviderReady);
        if (!changeTask.controller.carouselEnabled) {
            // The live-wallpaper check exists only under locationLayout with the provider ready,
            // and isLiveWP can be true only on API 34 or newer; a live lock-screen wallpaper
            // resets the carousel state and skips loading the system bitmap.
            if (FeatureFlags.locationLayout && changeTask.controller.remoteProviderReady) {
                try {
                    boolean isLiveWP = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        isLiveWP = SysWpUtil.isLockScreenLivePaper(changeTask.controller.lsHost.getContext());
                    }
                    if (isLiveWP) {
                        LockscreenSettings.initCarouselState(changeTask.controller.context);
                        return;
                    }
                } catch (Exception e) {
                    Logger.d("ExpressionController", "isLiveWallpaper: " + e.getMessage());
                }
            }
            // With the ribbon switch off there is no color to apply, so the ribbon is hidden
            // first, which also clears hasContent.
            if (!changeTask.controller.ribbonSwitch) {
                changeTask.controller.hideRibbonViews(false);
            }
            // The load runs on the controller's worker; the callback runs on whichever thread
            // completes the future, so view work inside it is posted to the main handler.
            CompletableFuture.supplyAsync(() -> loadSysWallpaper(changeTask.magazineMgr), changeTask.controller.worker)
                    .whenComplete((bitmap, throwable) -> onSysWallpaperLoaded(changeTask.magazineMgr, bitmap, throwable));
        } else {
            CompletableFuture.supplyAsync(changeTask.controller.lsHost::decodeDefaultWp, changeTask.controller.worker)
                    .whenComplete(this::onMagazineDefaultDecoded);
        }
    }

    private Bitmap loadSysWallpaper(MagazineManager magazineMgr) {
        return SysWpUtil.getSysWp(
                changeTask.controller.context,
                magazineMgr.getAppContext(),
                WallpaperManager.getInstance(magazineMgr.getAppContext()),
                changeTask.controller.lsHost.getDefaultPath());
    }

    private void setRibbonBackgroundColor(String colorStr) {
        if (changeTask.controller.ribbonContentView != null) {
            changeTask.controller.ribbonContentView.setBackgroundColor(colorStr);
        }
    }

    private void applyWallpaper(Bitmap bitmap) {
         Log.d(
                "ExpressionController",
                "CarouselEnabledOb setWp:" + bitmap + " mCarouselEnabled:" + changeTask.controller.carouselEnabled);
        // A bitmap recycled between loading and this posted call is dropped instead of being set
        // on the host.
        if (bitmap.isRecycled()) {
            return;
        }
        // Checked again on the main thread: if a later change turned the carousel on, this system
        // wallpaper is not applied.
        if (!changeTask.controller.carouselEnabled) {
            LockscreenSettings.setCarouselEnabled(changeTask.controller.context, false);
            changeTask.controller.lsHost.setWp(bitmap);
            if (FeatureFlags.locationLayout) {
                Bundle bundle = new Bundle();
                bundle.putString("to_lock_wp_type", "user_wp");
                changeTask.controller.magazineMgr.notifyWpSwitchedOS145(bundle);
            }
        }
    }

    private void onSysWallpaperLoaded(MagazineManager magazineMgr, Bitmap bitmap, Throwable throwable) {
         Log.d("ExpressionController", "CarouselEnabledOb getSysWp ok:" + bitmap);
        // A null bitmap, including the case where loading threw and throwable is set, stops here
        // without touching the color or the wallpaper.
        if (bitmap == null) {
            return;
        }
        if (changeTask.controller.ribbonSwitch) {
            ColorSwatch swatch = PaletteExtractor.extract(magazineMgr.getAppContext(), bitmap);
            String colorStr;
            // A missing swatch or an RGB of -1 falls back to a fixed color string; otherwise the
            // swatch RGB is converted to hex.
            if (swatch == null || swatch.getRgb() == -1) {
                colorStr = "#4C000000";
            } else {
                colorStr = ColorUtil.toHexColor(swatch.getRgb());
            }
             Log.d(
                    "ExpressionController",
                    "CarouselEnabledOb getSysWp color:" + colorStr);
            // The color is stored through RibbonUtil right away, while the view update waits for
            // the main thread.
            RibbonUtil.setRibbonColor(colorStr);
            changeTask.controller.mainHandler.post(
                    () -> setRibbonBackgroundColor(colorStr));
        }
        changeTask.controller.mainHandler.post(
                () -> applyWallpaper(bitmap));
    }

    private void applyMagazineWallpaper(Bitmap bitmap) {
         Log.d(
                "ExpressionController",
                "CarouselEnabledOb setWp:" + bitmap + " mCarouselEnabled:" + changeTask.controller.carouselEnabled);
        // As in applyWallpaper, carouselEnabled is checked again on the main thread, since a later
        // change may have turned the carousel off after decoding started.
        if (!changeTask.controller.carouselEnabled) {
            return;
        }
        // After the magazine wallpaper is set, hideRibbonViews(false) clears hasContent and, when
        // both ribbon views exist, reports a ribbon Y of 0.
        LockscreenSettings.setCarouselEnabled(changeTask.controller.context, true);
        changeTask.controller.lsHost.setWp(bitmap);
        changeTask.controller.hideRibbonViews(false);
        if (FeatureFlags.locationLayout) {
            Bundle bundle = new Bundle();
            bundle.putString("to_lock_wp_type", "magazine_wp");
            changeTask.controller.magazineMgr.notifyWpSwitchedOS145(bundle);
        }
    }

    private void onMagazineDefaultDecoded(Bitmap bitmap, Throwable throwable) {
         Log.d(
                "ExpressionController",
                "CarouselEnabledOb decodeMagazineDefaultWp ok:" + bitmap);
        // A decode error also arrives as a null bitmap, so nothing is posted.
        if (bitmap == null) {
            return;
        }
        changeTask.controller.mainHandler.post(
                () -> applyMagazineWallpaper(bitmap));
    }
}
