package com.transsion.magazineservice.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;

import com.transsion.brandstyle.BaseThemeActivity;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.settings.sysuicompat.SwipeLeftSwitchMgr;
import com.transsion.magazineservice.wallpaper.view.ScreenStateLayoutView;

import java.util.function.Consumer;

import app.AppContextHolder;
import app.lockscreen.util.SwitchUtil;
import feature.FeatureManager;
import prefs.PreferenceStore;
import registry.WallpaperRegistry;
import source.WpSource;
import source.WpSourceFactory;
import sysutil.DeviceUtil;

/**
 * Where the magazine shows, one switch each: the lockscreen carousel, the lockscreen ribbon and
 * the swipe page. They are the three places whose state the settings' main switch combines and
 * writes together, read and written under the same keys. A place this device lacks has no row.
 * Opened from the magazine ("from" = MgzWallpaperActivity) it closes when the screen turns off,
 * as the settings do.
 */
public class DisplaySettingActivity extends BaseThemeActivity {
    private static final String KEY_CAROUSEL = "mgz_lockscreen_carousel_enabled";
    private static final String KEY_RIBBON = "lockscreen_ribbon_status";
    private String from;
    private ScreenStateLayoutView mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        from = getIntent().getStringExtra(MgzSettingsActivity.INTENT_FROM);
        setContentView(R.layout.activity_display_setting);
        findViewById(R.id.display_back).setOnClickListener(v -> finish());
        mLayout = findViewById(R.id.display_layout);
        mLayout.setScreenStateCallback(screenState -> {
            if (!isScreenOn() && !isFinishing() && !isDestroyed()
                    && TextUtils.equals(from, MgzSettingsActivity.TYPE_FROM_MGZ)) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Context context = AppContextHolder.getContext();
        WpSource source = WpSourceFactory.get(context);
        boolean registryOpen = WallpaperRegistry.isOpen();
        bind(R.id.display_carousel, R.id.display_carousel_switch,
                registryOpen && !FeatureManager.getInstance().isStatusFlagSet(context),
                source.getBoolean(KEY_CAROUSEL, !DeviceUtil.isLockscreenDisabled(context)),
                on -> source.putBoolean(KEY_CAROUSEL, on));
        bind(R.id.display_ribbon, R.id.display_ribbon_switch,
                registryOpen && SwitchUtil.isRibbonFunctionEnabled(context),
                SwitchUtil.isRibbonSwitchOn(context),
                on -> source.putInt(KEY_RIBBON, on ? 1 : 0));
        boolean swipeOn = SwipeLeftSwitchMgr.FEATURE_SWIPE_LEFT_SUPPORT
                ? Settings.Global.getInt(getContentResolver(), "magazine_service_swipe_enable",
                SwipeLeftSwitchMgr.MAGAZINE_SCENE_SWIPE_ENABLE_DEF) == 1
                : PreferenceStore.isMgzSceneOpen();
        bind(R.id.display_swipe, R.id.display_swipe_switch, true, swipeOn, on -> {
            PreferenceStore.getInstance().putInt("mgz_is_open_app", on ? 1 : 0);
            if (SwipeLeftSwitchMgr.FEATURE_SWIPE_LEFT_SUPPORT) {
                Intent intent = new Intent(MgzSettingsActivity.BROADCAST_MAGAZINE_SWIPE_ENABLE);
                intent.putExtra(MgzSettingsActivity.BROADCAST_MAGAZINE_SWIPE_ENABLE_VAL, on);
                sendBroadcast(intent);
            }
        });
    }

    /** Shows or hides a row; a tap on it turns its switch over and saves the new state. */
    private void bind(int rowId, int switchId, boolean visible, boolean checked, Consumer<Boolean> save) {
        View row = findViewById(rowId);
        Switch sw = findViewById(switchId);
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        sw.setChecked(checked);
        row.setOnClickListener(v -> {
            sw.setChecked(!sw.isChecked());
            save.accept(sw.isChecked());
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLayout.release();
    }
}
