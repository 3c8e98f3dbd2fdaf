package com.transsion.magazineservice.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import receiver.ScreenStateCallback;
import receiver.ScreenStateWatcher;

public class ScreenStateLayoutView extends RelativeLayout {

    /** The screen-state callback as the screens write it. */
    public interface ScreenState extends ScreenStateCallback {
        void isScreenState(int screenState);

        @Override
        default void onScreenState(int screenState) {
            isScreenState(screenState);
        }
    }

    private ScreenStateCallback mCallback;
    private ScreenStateWatcher.ScreenStateReceiver mAodOb;

    public ScreenStateLayoutView(Context context) {
        super(context);
    }

    public ScreenStateLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenStateLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScreenStateLayoutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Forwards each screen state change to the callback; nothing happens after release
     * until a new one is set.
     */
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);

        if (mCallback != null) {
            mCallback.onScreenState(screenState);
        }
    }

    public void release() {
        mCallback = null;
        if (mAodOb != null) {
            ScreenStateWatcher.stop(this, mAodOb);
            mAodOb = null;
        }
    }

    /**
     * ScreenStateWatcher.start is called only while mAodOb is null (the first call, and the first after release);
     * later calls just replace mCallback.
     */
    public void setScreenStateCallback(ScreenStateCallback callback) {
        mCallback = callback;
        if (mAodOb == null) {
            mAodOb = ScreenStateWatcher.start(this, callback);
        }
    }

    /** Lays the content out under the status and navigation bars as well. */
    public void setImmersive(boolean immersive) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        setSystemUiVisibility(immersive ? getSystemUiVisibility() | flags : getSystemUiVisibility() & ~flags);
    }
}
