/*
 * Runs the settings screen of the lock-screen magazine service. onCreate reads the launch source
 * into from, builds the rows and starts a silent app-update check, and onResume then syncs the
 * main switch from global settings, the wallpaper source and preferences. Tapping the main switch
 * writes its state back to those stores and, when swipe-left is supported, broadcasts it to the
 * system UI. Dialogs are built lazily, kept in fields and dismissed in onDestroy, and tip messages
 * go through UiHandler so they show only while the screen is visible.
 */
package com.transsion.magazineservice.settings;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import opener.ClickGuard;
import util.DeviceInfo;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.transsion.brandstyle.BaseThemeActivity;
import com.transsion.magazineservice.config.ChannelUtil;
import com.transsion.magazineservice.config.bean.ChannelBean;
import com.transsion.magazineservice.creative.CreativeMgr;
import com.transsion.magazineservice.creative.WallpaperCleanManager;
import com.transsion.magazineservice.hios.R;
import com.transsion.magazineservice.settings.sysuicompat.SwipeLeftSwitchMgr;
import com.transsion.magazineservice.settings.utils.PrivacyDialogUtil;
import com.transsion.magazineservice.settings.widget.SettingsItem;
import com.transsion.magazineservice.wallpaper.ThreadPools;
import com.transsion.magazineservice.wallpaper.view.ScreenStateLayoutView;

import tracking.EventTracker;
import tracking.UserEventTracker;

import dialog.CommonDialog;
import dialog.DialogBuilder;
import dialog.MessageDialog;
import dialog.TipDialog;

import app.AppContextHolder;

import cleanup.SettingsCleaner;

import feature.FeatureManager;

import flags.AppFlags;

import log.Logger;

import net.NetManager;

import common.NetworkUtil;
import prefs.PreferenceStore;

import app.lockscreen.util.SwitchUtil;

import sysutil.DeviceUtil;
import util.UserUtil;

import source.WpSourceFactory;

import window.WindowUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import registry.WallpaperRegistry;

/**
 * Acts as the single click listener for every row and routes each tap by view id in onClick.
 */
public class MgzSettingsActivity extends BaseThemeActivity implements View.OnClickListener {
    public static final String TAG = "MgzSettingsActivity";
    public static final String BROADCAST_MAGAZINE_SWIPE_ENABLE = "com.transsion.magazineservice.magazine.swipe.enable";
    public static final String BROADCAST_MAGAZINE_SWIPE_ENABLE_VAL = "swipe_enable";
    public static final String TYPE_FROM_MGZ = "MgzWallpaperActivity";
    /**
     * Message arg1 carries the string resource id that UiHandler shows in mUpdatableDialog.
     */
    private static final int MSG_WHAT_DIALOG_TOAST = 30;
    /**
     * UiHandler handles this message by cancelling the network requests tagged with this activity
     * and posting the net error tip.
     */
    private static final int MSG_WHAT_CHECK_VERSION_TIMEOUT = 31;
    private static final int CHECK_VERSION_TIMEOUT_MS = 30 * 1000;
    /**
     * Extra key for the launch source. The value TYPE_FROM_MGZ marks the magazine wallpaper path,
     * and isFromLauncherSet treats any other value, including none, as the launcher path.
     */
    public static final String INTENT_FROM = "from";
    public static final String INTENT_IS_START_SETTING = "mIsStartSetting";
    private LinearLayout mLlAboutApp;
    private View mVerRedPoint;
    private SettingsItem mDisplaySetting;
    private SettingsItem mChannelSubscribe;
    private Switch mMainSwitch;
    /**
     * Created when the activity is constructed and set to null in onDestroy, so showDialogToast
     * drops any tip asked for after that.
     */
    private UiHandler mUiHandler = new UiHandler(this);
    /**
     * The three dialogs are created on first need, reused on later taps and dismissed together by
     * closeAllDialogIfNeed.
     */
    private Dialog mNetTipDialog;
    private Dialog mUpdatableDialog;
    private Dialog mPrivacyOpenDialog;
    /**
     * Decides whether a tap on the version row starts a new network check or only shows the
     * no-update tip.
     */
    private boolean hasUpdateCheck;
    private RelativeLayout mRlMainSwitch;
    /**
     * Read by the visibility rules, the back handling and the screen-off callback, and passed on
     * to the display settings screen.
     */
    private String from;
    private ScreenStateLayoutView mMainLayoutView;
    /**
     * Computed once when the instance is created and not re-read while the activity lives.
     */
    protected final boolean mIsOwnerUser = UserUtil.isOwner();
    /**
     * True from onResume until onStop. UiHandler drops tip messages that arrive while it is false
     * rather than keeping them.
     */
    private boolean mUserVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fetchIntentExtra must run before initRlMainSwitch because that method's visibility rule
        // reads from. setContentView must come before any findViewById call.
        super.onCreate(savedInstanceState);
        fetchIntentExtra();
        Logger.d(TAG, "onCreate isOwnerUser:" + mIsOwnerUser);
        // Kept false while this screen exists and set back to true in onDestroy.
        WallpaperCleanManager.cleanEnable = false;
        WindowUtils.setStatusBarColor(getWindow(),
                MgzSettingsActivity.this.getColor(R.color.mgz_setting_bg));
        setContentView(R.layout.activity_settings);
        setScreenState();
        initItems();
        initUpdate();
        initRlMainSwitch();
    }

    /**
     * The callback passes a screen state that is only logged. The decision uses isScreenOn, so the
     * screen closes on screen-off only when opened from the magazine path and not already
     * finishing.
     */
    private void setScreenState() {
        mMainLayoutView = findViewById(R.id.setting_layout);
        mMainLayoutView.setScreenStateCallback(new ScreenStateLayoutView.ScreenState() {

            @Override
            public void isScreenState(int screenState) {
                boolean isFinished = isFinishing() || isDestroyed();
                boolean isScreenOff = !isScreenOn();
                Logger.e(TAG, "setScreenState screenState = " + screenState + " isScreenOff = " + isScreenOff + " isFinished = " + isFinished);
                if (isScreenOff && !isFinished) {
                    if (TextUtils.equals(from, TYPE_FROM_MGZ)) {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Looks up the row only once, so onNewIntent can re-run it with a new from. With the registry
     * open and no compat mode, an owner with the feature enabled and from = TYPE_FROM_MGZ gets
     * GONE, while from = null gives VISIBLE. With the registry closed or in compat mode, the row
     * is always visible.
     */
    public void initRlMainSwitch() {
        if (mRlMainSwitch == null) {
            mRlMainSwitch = findViewById(R.id.rl_main_switch);
            mRlMainSwitch.setOnClickListener(this);
        }
        if (WallpaperRegistry.isOpen() && !AppFlags.isCompatMode) {
            // only the owner user gets the main switch here
            boolean featureEnabled = FeatureManager.getInstance().isFeatureEnabled();
            if (mIsOwnerUser && featureEnabled && isFromLauncherSet()) {
                mRlMainSwitch.setVisibility(View.VISIBLE);
            } else {
                mRlMainSwitch.setVisibility(View.GONE);
            }
        } else {
            mRlMainSwitch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so fetchIntentExtra reads the new extras instead of the ones
        // from the first launch.
        setIntent(intent);
        fetchIntentExtra();
        initRlMainSwitch();
    }

    private void fetchIntentExtra() {
        Intent intent = getIntent();
        from = intent.getStringExtra(INTENT_FROM);
        // report event
        ThreadPools.executor.execute(() -> {
            EventTracker.report(2508, "settingpage_ex",
                    "source", TextUtils.equals(from, TYPE_FROM_MGZ) ? "1" : "2");
        });
    }

    /**
     * With the registry open, the state is written to the wallpaper source as a boolean and as a
     * 1/0 int, and turning on also cleans up creatives. The mgz_is_open_app preference is written
     * in every case.
     */
    private void changeAllSwitch(boolean isChecked) {
        boolean open = WallpaperRegistry.isOpen();
        if (open) {
            WpSourceFactory.get(AppContextHolder.getContext()).putBoolean("mgz_lockscreen_carousel_enabled", isChecked);
            WpSourceFactory.get(AppContextHolder.getContext()).putInt("lockscreen_ribbon_status", isChecked ? 1 : 0);
            if (isChecked) CreativeMgr.getInstance().cleanUp();
            UserEventTracker.track(isChecked ? "open" : "close", "user_main_setting");
        }
        PreferenceStore.getInstance().putInt("mgz_is_open_app", isChecked ? 1 : 0);
        if (SwipeLeftSwitchMgr.FEATURE_SWIPE_LEFT_SUPPORT) {
            // getHandler returns null while the switch is not attached to a window, and then no
            // broadcast is sent.
            Handler handler = mMainSwitch.getHandler();
            if (handler != null) {
                handler.post(() -> {
                    sendSwipeSwitchBroadcastToSysUi(isChecked);
                });
            }
        }
    }

    /**
     * Sends the new swipe state as a boolean extra under BROADCAST_MAGAZINE_SWIPE_ENABLE_VAL, with
     * no target package or permission set.
     */
    private void sendSwipeSwitchBroadcastToSysUi(boolean open) {
        Logger.d(TAG, "sendSwipeSwitchBroadcastToSysUi open:" + open);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_MAGAZINE_SWIPE_ENABLE);
        intent.putExtra(BROADCAST_MAGAZINE_SWIPE_ENABLE_VAL, open);
        sendBroadcast(intent);
    }

    private void initItems() {
        mDisplaySetting = findViewById(R.id.display_setting);
        mChannelSubscribe = findViewById(R.id.channel_subscribe);
        mMainSwitch = findViewById(R.id.main_switch);
        mLlAboutApp = findViewById(R.id.ll_about_app);
        findViewById(R.id.img_back).setOnClickListener(this);
        boolean featureEnabled = FeatureManager.getInstance().isFeatureEnabled();
        // Sets only the first-frame visibility, because showOrHideView in onResume sets it again
        // using the switch state as well.
        if (mIsOwnerUser && featureEnabled) {
            mDisplaySetting.setVisibility(View.VISIBLE);
        } else {
            mDisplaySetting.setVisibility(View.GONE);
        }
        mDisplaySetting.setArrowLayoutVisibility(View.VISIBLE);
        mDisplaySetting.setTitleText(getResources().getString(R.string.mgz_display_setting));
        mDisplaySetting.setOnClickListener(this);
        SettingsItem aboutUs = findViewById(R.id.about_us);
        aboutUs.setArrowLayoutVisibility(View.VISIBLE);
        aboutUs.setTitleText(getResources().getString(R.string.mgz_about_us));
        aboutUs.setOnClickListener(this);
    }

    /**
     * Wires the version row to onClick and runs the first check with needShowToast false, so a
     * result can only light the red point and shows no tip.
     */
    private void initUpdate() {
        View v = findViewById(R.id.current_version);
        TextView tv = v.findViewById(R.id.mgz_version_title);
        mVerRedPoint = v.findViewById(R.id.mgz_version_red_point);
        v.setClickable(true);
        v.setOnClickListener(this);
        tv.setText(getString(R.string.new_version_check));

        checkVersionUpdate(false);
    }

    private boolean getSwipeSwitch() {
        boolean open;
        if (SwipeLeftSwitchMgr.FEATURE_SWIPE_LEFT_SUPPORT) {
            // The switch counts as open only when the global value equals 1. When the key is
            // missing, the MAGAZINE_SCENE_SWIPE_ENABLE_DEF default is used.
            open = Settings.Global.getInt(AppContextHolder.getContext().getContentResolver(),
                    "magazine_service_swipe_enable",
                    SwipeLeftSwitchMgr.MAGAZINE_SCENE_SWIPE_ENABLE_DEF) == 1;
        } else {
            open = PreferenceStore.isMgzSceneOpen();
        }
        return open;
    }

    /**
     * Hides the row when no channels are configured. Each selected channel must match a configured
     * one on id, title and image URL, and the first mismatch clears the saved selection and the
     * summary.
     */
    private void refreshChannelText() {
        List<ChannelBean> channelListCfg = ChannelUtil.getInstance().getChannelList();
        if (mChannelSubscribe == null || channelListCfg.isEmpty()) {
            if (mChannelSubscribe != null) mChannelSubscribe.setVisibility(View.GONE);
            return;
        }
        mChannelSubscribe.setTitleText(getResources().getString(R.string.mgz_content_preference));
        mChannelSubscribe.setArrowLayoutVisibility(View.VISIBLE);
        mChannelSubscribe.setVisibility(View.VISIBLE);
        mChannelSubscribe.setOnClickListener(this);
        List<ChannelBean> selectedChannels = ChannelUtil.getInstance().getSelectedChannels();
        // An empty selection never enters the loop, so this stays false and the selection is reset
        // with an empty summary.
        boolean isContained = false;
        for (ChannelBean bean : selectedChannels) {
            isContained = channelListCfg.stream().anyMatch(configured -> TextUtils.equals(bean.getId(), configured.getId())
                    && TextUtils.equals(bean.getTitle(), configured.getTitle())
                    && TextUtils.equals(bean.getImgUrl(), configured.getImgUrl()));
            if (!isContained) break;
        }
        Logger.d(TAG, "refreshChannel() isContained : " + isContained);
        if (!isContained) {
            ChannelUtil.getInstance().resetSelectedChannels();
            mChannelSubscribe.setSummaryText("");
            return;
        }
        // Joins the selected titles with slashes and drops the trailing slash, so "News" and
        // "Sports" become "News/Sports".
        StringBuilder stringBuilder = new StringBuilder();
        for (ChannelBean bean : selectedChannels) {
            stringBuilder.append(bean.getTitle());
            stringBuilder.append("/");
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        mChannelSubscribe.setSummaryText(stringBuilder.toString());
    }

    private boolean isFromLauncherSet() {
        // A null from counts as the launcher path, because TextUtils.equals returns false against
        // TYPE_FROM_MGZ.
        return !TextUtils.equals(from, TYPE_FROM_MGZ);
    }

    @Override
    public void onBackPressed() {
        boolean isMgzOn = PreferenceStore.isMgzSceneOpen();
        // Here only a null or empty from counts as the launcher path, unlike isFromLauncherSet. A
        // non-empty source with the magazine scene on takes the normal back step with the custom
        // animation.
        boolean isFromLauncherSet = TextUtils.isEmpty(from);
        Logger.d(TAG, "onBackPressed isFromLauncherSet： " + isFromLauncherSet + "---isMgzSceneSwitch:" + isMgzOn);
        if (isFromLauncherSet || !isMgzOn) {
            // Finishes this activity and every activity below it in the task that shares its
            // affinity.
            ActivityCompat.finishAffinity(MgzSettingsActivity.this);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While ClickGuard blocks input, returning false leaves the back key unhandled here,
            // so it does not reach the default back handling.
            if (ClickGuard.isBlocked()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume()");
        mUserVisible = true;
        // Runs on every return to the screen, because the channel selection and switch sources may
        // have changed in other screens.
        refreshChannelText();
        setMainSwitch();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop()");
        mUserVisible = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy()");
        WallpaperCleanManager.cleanEnable = true;
        // Cancels pending network requests, removes queued messages and then drops the handler so
        // a late update callback cannot post a tip. The dialogs are dismissed because they are
        // tied to this activity's window.
        NetManager.getInstance().cancelTag(this);
        mUiHandler.removeCallbacksAndMessages(null);
        mUiHandler = null;
        closeAllDialogIfNeed();
        SettingsCleaner.release();
        if (mMainLayoutView != null) mMainLayoutView.release();
    }

    private void checkVersionUpdate(boolean needShowToast) {
        // When offline, it returns without setting hasUpdateCheck, so a later tap checks again.
        // Only a user-started check shows the net error tip.
        if (!NetworkUtil.isConnected(this.getApplicationContext())) {
            if (needShowToast) showDialogToast(R.string.net_err);
            return;
        }
        AppUpdateManager manager = AppUpdateManagerFactory.create(this.getApplicationContext());
        // Only success is handled. After a failure hasUpdateCheck stays false, so the next tap on
        // the version row checks again. A successful check sets it even when no update exists,
        // and a user-started one that finds none gives the tip.
        manager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            hasUpdateCheck = true;
            Logger.d(TAG, "checkVersionUpdate update callback");
            if (UpdateAvailability.UPDATE_AVAILABLE == appUpdateInfo.updateAvailability()) {
                // The red point is shown only when an update exists and the immediate flow is
                // allowed. Nothing here hides it again, so it stays visible for the life of the
                // screen.
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    mVerRedPoint.setVisibility(View.VISIBLE);
                    if (needShowToast) unlock();
                }
            }
            if (needShowToast && mVerRedPoint.getVisibility() != View.VISIBLE) showDialogToast(R.string.no_new_version_tip);
        });
    }

    private void closeAllDialogIfNeed() {
        // Each dialog is dismissed only if it was created and is still showing.
        if (mUpdatableDialog != null && mUpdatableDialog.isShowing()) {
            mUpdatableDialog.dismiss();
        }
        if (mNetTipDialog != null && mNetTipDialog.isShowing()) {
            mNetTipDialog.dismiss();
        }
        if (mPrivacyOpenDialog != null && mPrivacyOpenDialog.isShowing()) {
            mPrivacyOpenDialog.dismiss();
        }
    }

    private void showDialogToast(int msgResourceID) {
        // Posting the message makes the dialog work run on the handler's looper, which is the
        // thread the field was initialised on, with the string id in arg1.
        if (mUiHandler != null)
            Message.obtain(mUiHandler, MSG_WHAT_DIALOG_TOAST, msgResourceID, 0).sendToTarget();
    }

    @Override
    public void onClick(View v) {
        // While ClickGuard blocks, every row tap is ignored, the back arrow included.
        if (ClickGuard.isBlocked()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.img_back) {
            onBackPressed();
        } else if (id == R.id.channel_subscribe) {
            String networkType = DeviceInfo.getNetworkType(getApplicationContext());
            // With no network, the tip dialog opens instead of the channel screen. Showing is
            // skipped if the activity is finishing or has no window, and a failed show is only
            // logged.
            if (TextUtils.equals(networkType, DeviceInfo.NETWORK_NONE)) {
                if (mNetTipDialog == null) {
                    createNetTipDialog();
                }
                if (!mNetTipDialog.isShowing() && !isFinishing() && getWindow() != null) {
                    try {
                        mNetTipDialog.show();
                    } catch (Exception e) {
                        Logger.d(TAG, "onClick Ex:" + e.getMessage());
                    }
                }
            } else {
                startActivity(new Intent(this, ChannelActivity.class));
                ThreadPools.executor.execute(() -> {
                    // report event
                    EventTracker.report(2508, "settingpage_cl",
                            "icon", "2");
                });
            }
        } else if (id == R.id.current_version) {
            // A visible red point goes straight to the store page. A finished check gives the
            // no-update tip, and otherwise the check runs with needShowToast true.
            if (mVerRedPoint.getVisibility() == View.VISIBLE) {
                unlock();
            } else if (hasUpdateCheck) {
                showDialogToast(R.string.no_new_version_tip);
            } else {
                checkVersionUpdate(true);
            }
        } else if (id == R.id.about_us) {
            goAboutUs();
        } else if (id == R.id.display_setting) {
            goDisplaySetting();
        } else if (id == R.id.rl_main_switch) {
            // Turning off applies at once. Turning on needs the privacy flag, and without it the
            // consent dialog opens and its agree button finishes the switch-on.
            if(mMainSwitch.isChecked()){
                setMainSwitchChecked(false);
                changeAllSwitch(false);
                showOrHideView(false);
            }else {
                if (PreferenceStore.isPrivacyOpen()) {
                    openMainSwitch();
                } else {
                    if (mPrivacyOpenDialog == null) {
                        createPrivacyDialog(MgzSettingsActivity.this);
                    }
                    // The exposure event is reported only when the dialog actually opens, not on
                    // taps while it is already showing.
                    if (!mPrivacyOpenDialog.isShowing()) {
                        mPrivacyOpenDialog.show();
                        EventTracker.report(2508, "policypage_ex",
                                "source", "3");
                    }
                }
            }
        }
    }

    /**
     * If the keyguard is locked, the store page opens only after a successful dismiss, while a
     * cancel or an error is only logged. An unlocked device opens it directly, and a null
     * KeyguardManager does nothing.
     */
    private void unlock(){
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km!=null) {
            boolean locked = km.isKeyguardLocked();
            Logger.d(TAG, "isKeyguardLocked:" + locked);
            if (locked) {
                km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {

                    @Override
                    public void onDismissCancelled() {
                        super.onDismissCancelled();
                        Logger.d(TAG, "onDismissCancelled");
                    }

                    @Override
                    public void onDismissError() {
                        super.onDismissError();
                        Logger.d(TAG, "onDismissError");
                    }

                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();
                        Logger.d(TAG, "onDismissSucceeded");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.transsion.magazineservice.hios"));
                        try {
                            // The try block catches the failure when no app can handle the VIEW
                            // intent, so the callback only logs it.
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.d(TAG,"unlock:"+e.getMessage());
                        }
                    }
                });
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.transsion.magazineservice.hios"));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.d(TAG,"unlock:"+e.getMessage());
                }
            }
        }
    }

    public void setMainSwitchChecked(boolean isChecked) {
        mMainSwitch.setChecked(isChecked);
    }

    private void setMainSwitch() {
        // Starts from the swipe switch. With the registry open, the main switch is on if any one
        // of three sources is on: the lock-screen carousel, the swipe switch or the ribbon switch.
        boolean isAllSwitchOpen = getSwipeSwitch();
        if (WallpaperRegistry.isOpen()) {
            boolean isManagerOpen = FeatureManager.getInstance().isStatusFlagSet(this);
            // When the key is missing, the default is true unless the device has the lock screen
            // disabled.
            boolean spValue = WpSourceFactory.get(AppContextHolder.getContext()).getBoolean("mgz_lockscreen_carousel_enabled", !DeviceUtil.isLockscreenDisabled(AppContextHolder.getContext()));
            // A set status flag forces this source off, whatever the stored value is.
            boolean isLockScreenStatusOpen = !isManagerOpen && spValue;
            boolean isRibbonOpen = SwitchUtil.isRibbonSwitchOn(AppContextHolder.getContext());
            isAllSwitchOpen = isLockScreenStatusOpen || isAllSwitchOpen || isRibbonOpen;
        }
        setMainSwitchChecked(isAllSwitchOpen);
        // In compat mode, with the registry closed, or on the launcher path, the rows follow the
        // switch. From the magazine path with the registry open, for example, showOrHideView gets
        // true and the rows stay shown even with the switch off.
        showOrHideView(AppFlags.isCompatMode || !WallpaperRegistry.isOpen() || isFromLauncherSet() ? isAllSwitchOpen : true);
    }

    private void showOrHideView(boolean isAllSwitchOpen) {
        // display setting is shown to the owner user only
        boolean featureEnabled = FeatureManager.getInstance().isFeatureEnabled();
        // The display row needs all three conditions, so a non-owner or a disabled feature hides
        // it even with the switch on.
        mDisplaySetting.setVisibility(isAllSwitchOpen && mIsOwnerUser && featureEnabled ? View.VISIBLE : View.GONE);

        // This hides the channel row every time it runs, including the onResume pass after
        // refreshChannelText.
        mChannelSubscribe.setVisibility(View.GONE);
        mLlAboutApp.setVisibility(isAllSwitchOpen ? View.VISIBLE : View.GONE);
    }

    private void openMainSwitch() {
        // Updates the switch, then the stores, then the rows, which is the same order as the
        // switch-off path in onClick.
        setMainSwitchChecked(true);
        changeAllSwitch(true);
        showOrHideView(true);
    }

    private void createNetTipDialog() {
        CommonDialog netTipDialog = DialogBuilder.createBuilder(this);
        netTipDialog.setTitle(R.string.notify_title);
        netTipDialog.setMessage(getResources().getString(R.string.net_err));
        // The tip can be closed by back, by an outside touch or by its OK button.
        netTipDialog.setCancelable(true).setCanceledOnTouchOutside(true);
        netTipDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mNetTipDialog = netTipDialog.create();
    }
    private void createPrivacyDialog(Context parent) {
        CommonDialog privacyDialog = DialogBuilder.createBuilder(parent);
        privacyDialog.setTitle(R.string.mgz_welcome).setMessage(PrivacyDialogUtil.getPrivacyMessage(this));
        privacyDialog.setPositiveButton(R.string.mgz_dialog_agree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // set privacy agree flag
                PreferenceStore.savePrivacyFlag(true);
                openMainSwitch();
                // report event
                EventTracker.report(2508, "policypage_cl",
                        "source", "3");
            }
        });
        privacyDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // Back and outside touches cannot close it, so only agree or cancel ends it, and cancel
        // leaves the switch off.
        privacyDialog.setCancelable(false).setCanceledOnTouchOutside(false);
        mPrivacyOpenDialog = privacyDialog.create();
    }

    private void goAboutUs() {
        Intent intent = new Intent(this, AboutUsActivity.class);
        startActivity(intent);
    }

    private void goDisplaySetting() {
        Intent intent = new Intent(this, DisplaySettingActivity.class);
        // Passes the launch source on so the next screen can apply the same source rules.
        intent.putExtra(INTENT_FROM, from);
        startActivity(intent);
        ThreadPools.executor.execute(() -> {
            // report event
            EventTracker.report(2508, "settingpage_cl",
                    "icon", "1");
        });
    }

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a destroyed
     * activity alive.
     */
    public static class UiHandler extends Handler {

        WeakReference<MgzSettingsActivity> activityWeakReference;

        public UiHandler(MgzSettingsActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Ui Handler.");
            MgzSettingsActivity instance = activityWeakReference.get();
            // A cleared reference means the activity is gone, and the message is dropped.
            if (instance == null) {
                Log.e(TAG, "Ui Handler activity is null.");
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_DIALOG_TOAST:
                    if (!instance.mUserVisible) {
                        Logger.d(TAG, "handleShowUpdatableDialog() this activity is invisible to user,don't show dialog.");
                        return;
                    }
                    // An existing dialog gets the new text only when it is a MessageDialog or
                    // TipDialog. Any other dialog type is shown again with its earlier text.
                    if (instance.mUpdatableDialog != null) {
                        if (instance.mUpdatableDialog instanceof MessageDialog) {
                            ((MessageDialog) instance.mUpdatableDialog)
                                    .setMessage(instance.getResources().getString(msg.arg1));
                        } else if (instance.mUpdatableDialog instanceof TipDialog) {
                            ((TipDialog) instance.mUpdatableDialog)
                                    .setMessage(instance.getResources().getString(msg.arg1));
                        }
                    } else {
                        CommonDialog upDialog = DialogBuilder.createBuilder(instance);
                        upDialog.setTitle(R.string.notify_title);
                        upDialog.setMessage(instance.getResources()
                                .getString(msg.arg1));
                        upDialog.setCancelable(true).setCanceledOnTouchOutside(true);
                        upDialog.setPositiveButton(android.R.string.ok,
                                (dialog, which) -> dialog.dismiss());
                        instance.mUpdatableDialog = upDialog.create();
                    }
                    // Showing is skipped when the dialog is already open, the activity is
                    // finishing or there is no window, and a failed show is only logged.
                    if (!instance.mUpdatableDialog.isShowing() && !instance.isFinishing()
                            && instance.getWindow() != null) {
                        try {
                            instance.mUpdatableDialog.show();
                        } catch (Exception e) {
                            Logger.d(TAG, "MSG_WHAT_DIALOG_TOAST Ex:" + e.getMessage());
                        }
                    }
                    break;
                case MSG_WHAT_CHECK_VERSION_TIMEOUT:
                    // Cancels the requests tagged with this activity before asking for the net
                    // error tip.
                    NetManager.getInstance().cancelTag(instance);
                    instance.showDialogToast(R.string.net_err);
                    break;
            }
        }
    }
}
